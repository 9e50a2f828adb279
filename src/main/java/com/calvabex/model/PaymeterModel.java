/*
 * Builds one instance on first use from two resource booleans and an integer, then works out the
 * plays left from the used count in UserPrefs on every call, so the count lives across restarts
 * while the settings do not change until the process restarts.
 */
package com.calvabex.model;

import android.content.res.Resources;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

/**
 * The meter of free plays of paid content. Its settings are resources; the count used is kept in
 * UserPrefs.
 */
public class PaymeterModel {

    private static PaymeterModel instance;

    private final boolean enabled;
    private final boolean showDialog;
    private final int freeContentCount;

    private PaymeterModel() {
        // MFApp.getContext() must be ready before the first getInstance.
        Resources res = MFApp.getContext().getResources();
        enabled = res.getBoolean(R.bool.paymeterEnabled);
        showDialog = res.getBoolean(R.bool.paymeterShowDialog);
        freeContentCount = res.getInteger(R.integer.paymeterFreeContentCount);
    }

    public static PaymeterModel getInstance() {
        if (instance == null)
            instance = new PaymeterModel();
        return instance;
    }

    public boolean canUsePaymeter() {
        return enabled;
    }

    public boolean shallShowPaymeter() {
        return showDialog;
    }

    public int getFreeContentLeft() {
        // Clamped at 0: 5 allowed and 7 used gives 0, not -2.
        return Math.max(0, freeContentCount - UserPrefs.getFreeContentUsedCount());
    }

    public boolean canUseFreeContent() {
        return getFreeContentLeft() > 0;
    }

    public void incrementFreeContentUsedCount() {
        // Counts up without a limit; getFreeContentLeft clamps the result.
        UserPrefs.setFreeContentUsedCount(UserPrefs.getFreeContentUsedCount() + 1);
    }
}
