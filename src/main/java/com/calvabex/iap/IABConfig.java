package com.calvabex.iap;

import android.content.Context;

import com.calvabex.mflib_common.R;

public class IABConfig {

    /**
     * Whether subscriptions are sold in the app (SubscriptionActivity) rather than through a login.
     */
    public static boolean useIAP(Context context) {
        return context.getResources().getBoolean(R.bool.useIAP);
    }
}
