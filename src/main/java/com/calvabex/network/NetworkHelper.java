package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.calvabex.mflib_common.R;

public class NetworkHelper {

    /**
     * Whether the device has a connected network; when not, the toast tells the user if asked.
     */
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected && showToast)
            Toast.makeText(context, R.string.err_no_connection, Toast.LENGTH_SHORT).show();
        return connected;
    }
}
