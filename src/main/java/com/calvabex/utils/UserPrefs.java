/*
 * Every accessor fetches the default SharedPreferences of MFApp's context anew and reads or writes
 * one fixed key, so MFApp.getContext() must be ready before any call. Writes through apply reach
 * memory at once and disk later, while commit blocks until the write is done.
 */
package com.calvabex.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's values kept in the default SharedPreferences.
 */
public class UserPrefs {

    private static final String TIMELINE_LAST_UPDATED = "TIMELINE_LAST_UPDATED";
    private static final String DOWNLOAD_LIST = "DOWNLOAD_LIST";
    private static final String AUTH0_LOGGED_IN = "AUTH0_LOGGED_IN";
    private static final String TIMELINE_SECTIONS = "TIMELINE_SECTIONS";
    private static final String FREE_CONTENT_USED_COUNT = "FREE_CONTENT_USED_COUNT";

    /**
     * Package-private so that CCPAHelper can read and edit the same preferences file.
     */
    static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
    }

    public static void deletePref(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public static void setTimelineLastUpdated(long time) {
        getPrefs().edit().putLong(TIMELINE_LAST_UPDATED, time).apply();
    }

    /**
     * A copy: the set that SharedPreferences returns must not be changed.
     */
    public static Set<String> getDownloadList() {
        // When nothing is stored, the fresh empty default is what gets copied, so callers always
        // receive a set they may change.
        return new HashSet<>(getPrefs().getStringSet(DOWNLOAD_LIST, new HashSet<>()));
    }

    public static void setDownloadList(Set<String> downloads) {
        getPrefs().edit().putStringSet(DOWNLOAD_LIST, downloads).commit();
    }

    public static boolean isAuth0LoggedIn() {
        return getPrefs().getBoolean(AUTH0_LOGGED_IN, false);
    }

    /**
     * The ids of the sections chosen for the timeline.
     */
    public static Set<String> getTimelineSections() {
        // Unlike getDownloadList, this hands back the stored set itself rather than a copy;
        // TimeLineHelper only tests it for emptiness.
        return getPrefs().getStringSet(TIMELINE_SECTIONS, new HashSet<>());
    }

    public static int getFreeContentUsedCount() {
        return getPrefs().getInt(FREE_CONTENT_USED_COUNT, 0);
    }

    public static void setFreeContentUsedCount(int count) {
        getPrefs().edit().putInt(FREE_CONTENT_USED_COUNT, count).commit();
    }
}
