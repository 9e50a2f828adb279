// Stand-in for the remote config service, which cannot be reached here: it keeps the defaults
// resource it is given, and nothing in this code reads values from it.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private int defaultsResId;

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setDefaultsAsync(int resourceId) {
        defaultsResId = resourceId;
    }
}
