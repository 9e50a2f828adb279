package com.calvabex.presenter;

/**
 * Told how an Auth0 login or logout ended.
 */
public interface Auth0LoginListener {
    void onLoginSuccess();

    void onLoginFailure();

    void onLogoutSuccess();

    void onLogoutFailure();
}
