// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: start-up only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "ad SDK stand-in: nothing to initialise");
    }
}
