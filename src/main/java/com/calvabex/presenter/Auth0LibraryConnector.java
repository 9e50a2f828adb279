package com.calvabex.presenter;

import android.app.Activity;

/**
 * Handed in by the app that embeds this code (MFApp.setAuth0LibraryConnector) to sign in with
 * Auth0.
 */
public interface Auth0LibraryConnector {
    void doAuth0Login(Activity activity, Auth0LoginListener auth0LoginListener, boolean promptLogin);

    void doAuth0Logout(Activity activity, Auth0LoginListener auth0LoginListener);

    void doWhizBackendAuthorization(String userName, String accessToken, boolean showToast, String refreshToken, String idToken);

    void validateAuth0Credentials(Activity activity, Auth0LoginListener auth0LoginListener, boolean showToast);
}
