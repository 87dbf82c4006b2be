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
     * Takes the login and the e-mail address of the account.
     */
    void resetPassword(String login, String email);

}
