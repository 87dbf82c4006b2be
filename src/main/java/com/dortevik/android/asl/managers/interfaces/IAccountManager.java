/*
 * Declares account operations: listing all accounts, lookup by login, update, removal, call mode
 * and password changes, and a current account.
 */
package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.AccountModel;

import java.util.List;

/**
 * Account manager interface
 *
 * @see AccountModel
 */
public interface IAccountManager {

    String LAST_ACTIVE_ACCOUNT_LOGIN = "last_active_account_login";

    List<AccountModel> getAllAccounts();

    AccountModel getAccount(String login);

    void updateCallingMode(AccountModel.CallMode callMode);

    boolean updateAccount(AccountModel accountModel);

    boolean removeAccount(AccountModel modelForRemoval);

    void setCurrentAccount(AccountModel account);

    /**
     * The voicemail converter reads this and drops every item when it returns null.
     */
    AccountModel getCurrentAccount();

    AccountModel getCurrentAccountForceRequest();

    void updatePassword(String password);

    void activateTrialPremier();

}
