package com.calvabex.utils;

/**
 * The IAB US-privacy (CCPA) string that ad SDKs read from the default SharedPreferences.
 */
public class CCPAHelper {

    static final String US_PRIVACY_KEY = "IABUSPrivacy_String";
    // version 1, notice given, not opted out, not covered by the LSPA
    static final String DEFAULT_US_PRIVACY = "1YNN";

    public static void setDefaultsForAppStart() {
        if (!UserPrefs.getPrefs().contains(US_PRIVACY_KEY))
            UserPrefs.getPrefs().edit().putString(US_PRIVACY_KEY, DEFAULT_US_PRIVACY).apply();
    }
}
