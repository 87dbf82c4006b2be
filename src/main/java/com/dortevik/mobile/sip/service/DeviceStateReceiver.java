/*
 * Reacts to device boot and connectivity-change broadcasts by deciding whether to start the call
 * manager. It reads login, account and stored preference state through the shared ServiceManager
 * registry. On boot it first starts syncing for a logged-in user, then falls through to the
 * connectivity handling, so both actions reach startService with a computed connection flag.
 * startService is the single gate: a stored "has_been_quit" flag blocks any start, boot needs a
 * suitable connection and an inbound-capable calling mode, and a connectivity change needs only a
 * connected network.
 */
package com.dortevik.mobile.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.ISyncManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;

public class DeviceStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only when neither extra says otherwise, for example when a connectivity
        // intent carries network info in state CONNECTED.
        boolean isConnected = true;
        String intentAction = intent.getAction();
        switch (intentAction) {
            case Intent.ACTION_BOOT_COMPLETED: {
                ASLog.d("DeviceStateReceiver:: Intent.ACTION_BOOT_COMPLETED");
                ServiceManager manager = ServiceManager.getInstance();
                ILoginManager loginManager = (ILoginManager) manager.getManager("login");
                boolean isLoggedIn = loginManager.isLoggedIn();
                if (isLoggedIn) {
                    ISyncManager syncManager = (ISyncManager) manager.getManager("sync");
                    syncManager.start();
                }
            }
            // falls through: after boot the connectivity is checked and the SIP service may be started
            case ConnectivityManager.CONNECTIVITY_ACTION: {
                ASLog.d("DeviceStateReceiver:: Intent.CONNECTIVITY_ACTION");
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    isConnected = info.getState().equals(NetworkInfo.State.CONNECTED);
                } else {
                    // The default of true means an intent with neither extra, such as the boot
                    // intent, counts as disconnected; startService ignores this value for boot.
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                        isConnected = false;
                    }
                }
                // The action is checked because boot also reaches this block, and the
                // lost-connection notification should follow only a real connectivity change.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction) && !isConnected) {
                    ServiceManager serviceManager = ServiceManager.getInstance();
                    INotificationManager notificationManager = (INotificationManager) serviceManager.getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.NETWORK_CONNECTION_LOST, null);
                }
                ASLog.d("SIP_State: DeviceStateReceiver: connected = " + isConnected);
                // Runs for both actions; the action string tells startService which rule applies.
                startService(context.getApplicationContext(), intentAction, isConnected);

            }
        }
    }

    private void startService(Context ctx, String intentAction, boolean isConnected) {
        boolean canStart = false;
        PreferencesProviderWrapper wrapper = new PreferencesProviderWrapper(ctx);
        // Defaults to false, so the service may start when the preference has never been written.
        boolean hasBeenQuit = wrapper.getPreferenceBooleanValue("has_been_quit", false);
        ASLog.d("SIP_State: DeviceStateReceiver: hasBeenQuit: " + hasBeenQuit);
        if (!hasBeenQuit) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
                ASLog.d("SIP_State: DeviceStateReceiver: Intent.ACTION_BOOT_COMPLETED");
                // If the connection is not valid for incoming calls, nothing starts and the flag
                // is left untouched, so a later connectivity change can still start the service.
                if (wrapper.isValidConnectionForIncoming()) {
                    AccountModel.CallMode callMode = AccountModel.CallMode.DISABLED;
                    ServiceManager serviceManager = ServiceManager.getInstance();
                    IAccountManager accountManager = (IAccountManager) serviceManager.getManager("account");
                    AccountModel account = accountManager.getCurrentAccount();
                    if (account != null) {
                        callMode = account.getCallingMode();
                    }
                    ASLog.d("SIP_State: DeviceStateReceiver: Intent.ACTION_BOOT_COMPLETED callMode: " + callMode);
                    // INBOUND_AND_OUTBOUND or INBOUND starts on boot; any other mode, including
                    // the DISABLED default used when there is no current account, sets
                    // has_been_quit, which also blocks later connectivity starts.
                    if (callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND || callMode == AccountModel.CallMode.INBOUND) {
                        canStart = true;
                    } else {
                        PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(ctx);
                        preferencesProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
                ASLog.d("SIP_State: DeviceStateReceiver: ConnectivityManager.CONNECTIVITY_ACTION");
                // Only connection state matters here; the account's calling mode is not checked.
                canStart = isConnected;
            }
        }
        if (canStart) {
            ASLog.d("SIP_State: DeviceStateReceiver: start SIP service");
            ServiceManager serviceManager = ServiceManager.getInstance();
            ICallManager callManager = (ICallManager) serviceManager.getManager("call");
            callManager.start();
            INotificationManager notificationManager = (INotificationManager) serviceManager.getManager("notification");
            // Every successful start, from either action, also posts a network-connected
            // notification.
            notificationManager.postNotification(INotificationManager.NotificationType.NETWORK_CONNECTED, null);
        }
    }

}
