package com.calvabex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

public class Utils {

    private static final String TAG = "MF";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logPush(String message) {
        Log.d("MF-Push", message);
    }

    /**
     * Removes the markup and decodes the entities; null stays null.
     */
    public static String stripHTMLTags(String html) {
        if (html == null)
            return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * A button is shown only when its text is given; a null listener just closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String message, String cancelText, String okText,
                                  DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (cancelText != null)
            builder.setNegativeButton(cancelText, cancelListener);
        if (okText != null)
            builder.setPositiveButton(okText, okListener);
        builder.show();
    }

    /**
     * Opens the login page in the browser.
     */
    public static void openLoginPage(Activity activity, String url, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }
}
