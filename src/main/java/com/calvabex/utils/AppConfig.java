package com.calvabex.utils;

import android.content.res.Resources;

import com.calvabex.mflib_common.R;

/**
 * The app's settings, read from resources that an embedding app overrides.
 */
public class AppConfig {

    private static int appColorScheme;
    private static String loginType;
    private static String authenticationUrl;

    public static void init() {
        Resources res = MFApp.getContext().getResources();
        appColorScheme = res.getColor(R.color.appColor, null);
        loginType = res.getString(R.string.loginType);
        authenticationUrl = res.getString(R.string.authenticationUrl);
    }

    public static int getAppColorScheme() {
        return appColorScheme;
    }

    /**
     * "piano", "auth0" or any other value for the app's own login dialog.
     */
    public static String getLoginType() {
        return loginType;
    }

    public static String getAuthenticationUrl() {
        return authenticationUrl;
    }
}
