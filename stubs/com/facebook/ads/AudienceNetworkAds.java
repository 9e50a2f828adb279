// Stand-in for the Audience Network ad SDK, which is not rebuilt here: start-up only logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "ad SDK stand-in: nothing to initialise");
    }
}
