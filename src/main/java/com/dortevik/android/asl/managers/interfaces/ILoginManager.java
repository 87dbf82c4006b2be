package com.dortevik.android.asl.managers.interfaces;

/**
 * Login manager interface
 */
public interface ILoginManager {

    /**
     * Signs in with the given login and password.
     */
    void login(String login, String password);

    void logout();

    boolean isLoggedIn();

    /**
     * Takes the login and the current password, not a new one.
     */
    void resetPassword(String login, String currentPassword);

}
