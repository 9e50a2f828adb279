package com.calvabex.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: counts those that are started.
 */
public class MFFragmentActivity extends AppCompatActivity {

    private static int visibilityCount = 0;
    /**
     * Set when the app hands the user to another app (a login page), which stops this activity.
     */
    public static boolean leaveCalled = false;

    public static int getVisibilityCount() {
        return visibilityCount;
    }

    @Override
    protected void onStart() {
        super.onStart();
        visibilityCount++;
    }

    @Override
    protected void onStop() {
        visibilityCount--;
        super.onStop();
    }
}
