package com.calvabex.utils;

import android.content.Context;

import com.calvabex.activity.MFFragmentActivity;

/**
 * Handed in by the app that embeds this code (MFApp.setBaronWeatherSdkEventListener) to run the
 * weather SDK.
 */
public interface BaronWeatherSdkEventListener {
    boolean onInitialize();

    void onBeginStartup(MFFragmentActivity activity);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onLaunchForecastActivity(Context context, String adUnitIdForecastPage);

    void onLaunchAlertsActivity(Context context);

    void onLaunchMapActivity(Context context, String adUnitIdRadarPage);
}
