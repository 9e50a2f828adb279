package com.calvabex.ui;

import android.content.res.ColorStateList;
import android.view.View;

import com.calvabex.utils.AppConfig;

public class UIUtils {

    /**
     * Tints the view's background with the app colour.
     */
    public static void setAppColor(View view) {
        view.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
    }
}
