/*
 * Keeps the active home account in a one-field cache backed by the model storage manager, and runs
 * server-side changes to the password, calling mode and account level as background tasks. Storage
 * lookups read the whole account collection and cast each item. Each task reads the current
 * account when it runs, calls the web API, then updates and stores that account, and posts a
 * success or error notification chosen by the exception it catches. The class also observes some
 * notifications, including the password ones its own task posts: a SIP registration answered with
 * 401 starts a silent password resend with fresh tokens, and a failed resend sets an auto-logout
 * preference and logs out. The four observers registered in the constructor are removed in
 * release, which also drops the cache.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;
import android.os.Bundle;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase1Model;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase2Model;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Provides home account access and processing.
 * </p>
 */
class HomeAccountManager extends AccountManager implements INotificationManager.NotificationObserver {

    /**
     * Distinct ids passed to performTaskAsync, one for each kind of background job below.
     */
    private static final int PASSWORD_UPD_TASK_ID = 1;
    private static final int CALLING_MODE_UPD_TASK_ID = 2;
    private static final int TRIAL_ACTIVATE_TASK_ID = 3;

    /**
     * Null means the next getCurrentAccount scans storage; it is set by addAccount,
     * setCurrentAccount and getCurrentAccountForceRequest, and cleared by removeAccount and
     * release.
     */
    private AccountModel mCurrentAccount;

    /**
     * Set only when a 401 SIP registration starts a silent password resend; password-update
     * notifications are acted on only while it is true, and either outcome clears it.
     */
    private boolean isPasswordUpdateRequested;

    HomeAccountManager(Context context) {
        super(context);

        // The same four notification types must be unregistered in release, or this instance keeps
        // receiving them after it is released.
        NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.SIP_REGISTERED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_PWD_UPD_CONNECTION_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_PWD_UPD_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS, this);
    }

    @Override
    public AccountModel getAccount(String phoneNumber) {
        AccountModel foundAccount = null;

        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        ArrayList<ModelInterface> data = modelStorageManager.getCollection(new AccountModel());
        for(ModelInterface model : data) {
            AccountModel account = (AccountModel) model;
            // Exact, case-sensitive match on the login; the first match in storage order wins, and
            // null is returned when nothing matches.
            if (account.getLogin().equals(phoneNumber)) {
                foundAccount = account;
                break;
            }
        }

        return foundAccount;
    }


    @Override
    public AccountModel getCurrentAccount() {
        // The cached account is returned without checking that it is still active in storage.
        return (mCurrentAccount != null) ? mCurrentAccount : getCurrentAccountForceRequest();
    }

    @Override
    public AccountModel getCurrentAccountForceRequest() {
        // Returns the first active account in storage order and caches it. When none is active it
        // returns null but leaves the cache as it was.
        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        ArrayList<ModelInterface> arrayList = modelStorageManager.getCollection(
                new AccountModel());
        for(ModelInterface item : arrayList) {
            AccountModel model = (AccountModel) item;
            if(model.isActive()) {
                mCurrentAccount = model;
                return mCurrentAccount;
            }
        }
        return null;
    }

    @Override
    public void setCurrentAccount(AccountModel account) {
        // Only the cache changes; nothing is stored and the active flag is untouched, so a later
        // force request may replace it with whichever stored account is active.
        this.mCurrentAccount = account;
    }

    @Override
    public boolean updateAccount(AccountModel account) {
        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        // Returns the storage manager's result directly.
        return modelStorageManager.storeData(account);
    }

    @Override
    boolean addAccount(AccountModel account) {
        boolean isSuccess = false;

        // A null account returns false without touching storage.
        if(account == null) {
            return isSuccess;
        }

        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        // Every stored account is set inactive first and the account is marked active before it is
        // stored, so later lookups through getCurrentAccountForceRequest find it and no earlier
        // one. The cache is set only when storing succeeds.
        for (AccountModel storedAccount : getAllAccounts()) {
            storedAccount.setActive(false);
            updateAccount(storedAccount);
        }
        account.setActive(true);
        if((isSuccess = modelStorageManager.storeData(account))) {
            mCurrentAccount = account;
        }

        return isSuccess;
    }

    @Override
    public boolean removeAccount(AccountModel account) {
        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        boolean isRemoved = modelStorageManager.deleteData(account);
        // Removing the current account clears the cache, so the next getCurrentAccount reads from
        // storage again.
        if (isRemoved && mCurrentAccount != null && mCurrentAccount.getId() == account.getId()) {
            mCurrentAccount = null;
        }
        return isRemoved;
    }

    @Override
    public void updatePassword(String newPassword) {
        // User-started updates reuse the existing tokens; only onSipRegistrationResult asks for a
        // token refresh first.
        updatePassword(newPassword, false);
    }

    private void updatePassword(final String newPassword, final boolean forceTokenUpdate) {
        performTaskAsync(PASSWORD_UPD_TASK_ID, new Runnable() {

            @Override
            public void run() {
                HomeWebAPIManager webAPIManager =
                        (HomeWebAPIManager)ServiceManager.getInstance().getManager("web_api");
                // The account is read when the task runs, not when it is queued; if none is found,
                // nothing is sent and no notification is posted.
                AccountModel currentAccount = getCurrentAccount();

                if (currentAccount != null) {
                    // Starts as success and is replaced only in the catch blocks.
                    int notificationType = INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS;

                    try {
                        // Phase 1 must succeed before phase 2 is tried; a null from either is
                        // thrown as a NetworkException and ends as ACC_PWD_UPD_ERROR.
                        if (forceTokenUpdate) {
                            HomeAuthPhase1Model phase1Model = webAPIManager.authPhase1();
                            if (phase1Model == null) {
                                throw new NetworkException("Unable to update request token...");
                            }

                            HomeAuthPhase2Model phase2Model = webAPIManager.authPhase2();
                            if (phase2Model == null) {
                                throw new NetworkException("Unable to update access token...");
                            }
                        }

                        // The server is updated first; the local password is changed and stored
                        // only when this call returns without an exception, so a failure keeps the
                        // old password locally.
                        webAPIManager.updatePassword(newPassword);

                        currentAccount.setPassword(newPassword);
                        updateAccount(currentAccount);

                        CallManager callManager =
                                (CallManager) ServiceManager.getInstance().getManager("call");
                        // The restart runs only after both the server and the stored account hold
                        // the new password.
                        callManager.restart();
                    } catch (NetworkException e) {
                        ASLog.e("Network error occurred during password update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_PWD_UPD_ERROR;
                    } catch (IOException e) {
                        ASLog.e("Connection error occurred during password update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_PWD_UPD_CONNECTION_ERROR;
                    }
                    NotificationManager notificationManager =
                            (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    // This instance observes these password types, so the notification is also
                    // delivered to onNotificationReceived.
                    notificationManager.postNotification(notificationType);
                }
            }

        });
    }

    @Override
    public void updateCallingMode(final AccountModel.CallMode callMode) {
        performTaskAsync(CALLING_MODE_UPD_TASK_ID, new Runnable() {

            @Override
            public void run() {
                HomeWebAPIManager webAPIManager =
                        (HomeWebAPIManager)ServiceManager.getInstance().getManager("web_api");
                AccountModel currentAccount = getCurrentAccount();
                if (currentAccount != null) {
                    int notificationType = INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS;

                    // INBOUND_AND_OUTBOUND gives inbound and outbound true; OUTBOUND gives only
                    // outbound; INBOUND gives only inbound; any other mode turns both off.
                    boolean isOutboundEnabled = (callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND ||
                            callMode == AccountModel.CallMode.OUTBOUND);
                    boolean isInboundEnabled = (callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND ||
                            callMode == AccountModel.CallMode.INBOUND);
                    try {
                        webAPIManager.setCallingModeAndTCAcceptance(isInboundEnabled, isOutboundEnabled);

                        currentAccount.setCallingMode(callMode);
                        // The acceptance flags are only ever set to true here; turning a direction
                        // off leaves its earlier acceptance in place.
                        if (isOutboundEnabled) {
                            currentAccount.setOutboundAccepted(true);
                            currentAccount.set911Accepted(true);
                        }
                        if (isInboundEnabled) {
                            currentAccount.setInboundAccepted(true);
                        }
                        updateAccount(currentAccount);
                    } catch (NetworkException e) {
                        ASLog.e("Network error occurred during T&C update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_TERMS_UPD_ERROR;
                    } catch (IOException e) {
                        ASLog.e("Connection error occurred during T&C update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR;
                    }
                    NotificationManager notificationManager =
                            (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    notificationManager.postNotification(notificationType);
                }
            }

        });
    }

    @Override
    public void activateTrialPremier() {
        performTaskAsync(TRIAL_ACTIVATE_TASK_ID, new Runnable() {

            @Override
            public void run() {
                HomeWebAPIManager webAPIManager =
                        (HomeWebAPIManager)ServiceManager.getInstance().getManager("web_api");

                // Unlike the other tasks, the default is set before the null check, but nothing is
                // posted when there is no current account.
                int notificationType = INotificationManager.NotificationType.ACC_LVL_UPD_SUCCESS;

                AccountModel currentAccount = getCurrentAccount();
                if (currentAccount != null) {
                    try {
                        // The level the account has now is sent, and the literal "Premier"
                        // replaces it locally only after the call returns without an exception.
                        webAPIManager.setTrialPremierLevel(currentAccount.getLevel());

                        currentAccount.setLevel("Premier");
                        updateAccount(currentAccount);
                    } catch (NetworkException e) {
                        ASLog.e("Network error occurred during account level update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_LVL_UPD_ERROR;
                    } catch (IOException e) {
                        ASLog.e("Connection error occurred during account level update procedure.", e);
                        notificationType = INotificationManager.NotificationType.ACC_LVL_UPD_CONNECTION_ERROR;
                    }
                    NotificationManager notificationManager =
                            (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    notificationManager.postNotification(notificationType);
                }
            }

        });
    }

    @Override
    public List<AccountModel> getAllAccounts() {
        // A new list is built on each call, holding the objects that storage returned.
        List<AccountModel> accountList = new ArrayList<>();

        ModelStorageManager modelStorageManager =
                (ModelStorageManager)ServiceManager.getInstance().getManager("model_storage");
        ArrayList<ModelInterface> arrayList = modelStorageManager.getCollection(new AccountModel());
        for(ModelInterface item : arrayList) {
            AccountModel model = (AccountModel) item;
            accountList.add(model);
        }

        return accountList;
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        // SIP_REGISTERED is handled whatever the flag; password results are ignored unless a
        // silent resend is pending. The method always returns false.
        if (notificationType == INotificationManager.NotificationType.SIP_REGISTERED) {
            // The registration result is read from the bundle key "data".
            LoginResult loginResult = data.getParcelable("data");
            onSipRegistrationResult(loginResult);
        } else if (isPasswordUpdateRequested &&
                (notificationType == INotificationManager.NotificationType.ACC_PWD_UPD_ERROR ||
                        notificationType == INotificationManager.NotificationType.ACC_PWD_UPD_CONNECTION_ERROR)) {
            onSilentPasswordUpdateFailed();
        } else if (isPasswordUpdateRequested &&
                notificationType == INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS) {
            // Success only clears the flag; the password and tokens were already stored by the
            // task.
            isPasswordUpdateRequested = false;
        }
        return false;
    }

    @Override
    void release() {
        // The base class is released first, then the observers added in the constructor are
        // removed.
        super.release();
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.SIP_REGISTERED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_PWD_UPD_CONNECTION_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_PWD_UPD_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS, this);

        mCurrentAccount = null;
    }

    private void onSipRegistrationResult(LoginResult result) {
        // Only a 401 auth code reacts; other codes are ignored.
        if (result.getSipAuthCode() == 401) {
            AccountModel account = getCurrentAccount();
            if (account != null) {
                // The flag is set before the task is queued, so the result notification that task
                // posts is seen with the flag on.
                isPasswordUpdateRequested = true;
                // The stored password is sent unchanged with forced token refresh; for a stored
                // password "abc" this calls authPhase1, then authPhase2, then sends "abc" to the
                // server again.
                updatePassword(account.getPassword(), true);
            }
        }
    }

    private void onSilentPasswordUpdateFailed() {
        // The flag is cleared first, so a later password notification does not trigger a second
        // logout.
        isPasswordUpdateRequested = false;
        ServiceManager serviceManager = ServiceManager.getInstance();
        LoginManager loginManager = (LoginManager)serviceManager.getManager("login");
        IPreferenceManager preferenceManager = (IPreferenceManager) serviceManager.getManager("preference");
        // The auto-logout preference is written before logout is called.
        preferenceManager.putBoolean("is_auto_logout", true);
        loginManager.logout();
    }

}
