/*
 * Checks a dialled number and routes it to a VoIP call, an anonymous call, or a prompt. makeCall
 * runs its checks in a fixed order and stops at the first that fails: network, minimum length, an
 * active cellular call, then the literal "Restricted". After that it strips separators and sends
 * 911 to the device dialer. It blocks accounts whose calling mode is INBOUND, and picks anonymous
 * or normal calling from a *67 or *82 prefix or from the stored privacy setting. Managers come
 * from ServiceManager by key; every outcome other than a call is a MaterialDialogFragment or a
 * notification.
 */
package com.dortevik.mobile.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.settings.SettingsActivity;

/**
 * A helper for call actions
 */
public class CallHelper {

    /**
     * Compared against the formatted length with separators included; for example, "1-2" has
     * length 3 and passes although it holds only two digits.
     */
    private static final int CALL_NUMBER_MIN_LENGTH = 3;
    private static final String EMERGENCY_NUMBER = "911";
    /**
     * Dial prefixes that force caller ID off (*67) or on (*82) for one call, overriding the saved
     * privacy setting.
     */
    private static final String ANONYMOUS_BLOCK_PREFIX = "*67";
    private static final String ANONYMOUS_UNBLOCK_PREFIX = "*82";

    /**
     * Make normal or anonymous call to parameter number
     *
     * @param formatedNumber 'To' phone number for call
     */
    public static void makeCall(final AppCompatActivity activity, String formatedNumber) {
        // The network is checked first, so with no connection the user gets only the notification,
        // even for 911.
        if (!SystemUtils.isNetworkAvailable(activity.getApplicationContext())) {
            INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
            // Airplane mode gets its own notification type, separate from a plain loss of network.
            if (SystemUtils.isAirplaneModeEnabled(activity.getContentResolver())) {
                notificationManager.postNotification(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR, null);
            } else {
                notificationManager.postNotification(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR, null);
            }
            return;
        }

        // Fewer than 3 characters shows a one-button dialog with no listener.
        if (formatedNumber.length() < CALL_NUMBER_MIN_LENGTH) {
            String title = activity.getString(R.string.dlg_unable_make_call_title);
            String message = activity.getString(R.string.dlg_short_number_msg);
            String positiveBtn = activity.getString(R.string.close);
            MaterialDialogFragment
                    .createDialog(title, message, positiveBtn, null, null)
                    .show(activity.getSupportFragmentManager());
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) activity.
                getSystemService(Context.TELEPHONY_SERVICE);
        // Any non-idle state, ringing or off-hook, stops the VoIP call from starting during a
        // cellular call.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showOngoingCellularDialog(activity);
            return;
        }

        // An exact, case-sensitive match on the whole string; it gets a dialog instead of a call.
        if ("Restricted".equals(formatedNumber)) {
            showAnonymousCallUnavailableDialog(activity);
            return;
        }

        // Separators are removed for dialling and for the 911 check below.
        String plainNumber = PhoneNumberUtils.stripSeparators(formatedNumber);

        IAccountManager iAccountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        // getCurrentAccount must return non-null here, since getCallingMode is called on it for
        // every number that is not 911.
        AccountModel accountModel = iAccountManager.getCurrentAccount();
        // 911 is checked before the calling mode, so accounts in INBOUND mode still get the dialer
        // prompt.
        if (EMERGENCY_NUMBER.equals(plainNumber)) {
            showCellularCallDialog(activity, plainNumber);
        } else if (accountModel.getCallingMode() == AccountModel.CallMode.INBOUND) {
            showInvalidCallingModeDialog(activity);
        } else {
            boolean isAnonymous;
            // For example, "*67 555 1234" strips to "*675551234", becomes "5551234" and is dialled
            // anonymously, while "*825551234" dials "5551234" with caller ID shown.
            if (plainNumber.startsWith(ANONYMOUS_BLOCK_PREFIX)) {
                plainNumber = plainNumber.substring(ANONYMOUS_BLOCK_PREFIX.length());
                isAnonymous = true;
            } else if (plainNumber.startsWith(ANONYMOUS_UNBLOCK_PREFIX)) {
                plainNumber = plainNumber.substring(ANONYMOUS_UNBLOCK_PREFIX.length());
                isAnonymous = false;
            } else {
                // With no prefix, the locally stored privacy preference decides.
                IAccountPreferencesManager iAccountPreferencesManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager("account_prefs");
                isAnonymous = iAccountPreferencesManager.getPrivacyPreferencesLocal().isBlockOutboundCallerID();
            }

            // Only the stripped number, with any prefix removed, reaches the call manager.
            ICallManager iCallManager = (ICallManager) ServiceManager.getInstance().getManager("call");
            if (isAnonymous) {
                iCallManager.makeAnonymousCall(plainNumber);
            } else {
                iCallManager.makeCall(plainNumber);
            }

        }
    }

    private static void showCellularCallDialog(final AppCompatActivity activity, final String number) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.
                getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        // PHONE_TYPE_NONE means the device has no cellular radio, so the dialer is not offered and
        // a one-button notice is shown instead.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            showCellularUnavailableDialog(activity, number);
        } else {
            String title = activity.getString(R.string.dlg_cellular_call_title);
            String message = activity.getString(R.string.dlg_cellular_call_msg, number);
            String btnText1 = activity.getString(R.string.allow);
            String btnText2 = activity.getString(R.string.cancel);

            MaterialDialogFragment.OnClickDialogListener listener = new MaterialDialogFragment.OnClickDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // presses call there, and no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + number));
                    activity.startActivity(intent);
                    dialog.dismiss();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    dialog.dismiss();
                }
            };

            // Allow is the positive button and Cancel the negative; both dismiss the dialog.
            MaterialDialogFragment cellularCallDialog = MaterialDialogFragment.createDialog(title, message, btnText1, btnText2, listener);
            cellularCallDialog.show(activity.getSupportFragmentManager());
        }
    }

    private static void showCellularUnavailableDialog(AppCompatActivity activity, String number) {
        String title = activity.getString(R.string.dlg_unable_make_call_title);
        String message = activity.getString(R.string.dlg_cellular_unavailable_msg, number);
        String positiveBtn = activity.getString(R.string.ok);
        MaterialDialogFragment cellularUnavailableDialog =  MaterialDialogFragment.createDialog(title, message, positiveBtn, null, null);
        cellularUnavailableDialog.show(activity.getSupportFragmentManager());
    }

    private static void showInvalidCallingModeDialog(final AppCompatActivity activity) {
        String title = activity.getString(R.string.dlg_invalid_calling_mode_title);
        String message = activity.getString(R.string.dlg_invalid_calling_mode_message);
        String btnText1 = activity.getString(R.string.change);
        String btnText2 = activity.getString(R.string.close);

        MaterialDialogFragment.OnClickDialogListener onClickDialogListener = new MaterialDialogFragment.OnClickDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // Change opens SettingsActivity, then dismisses the dialog.
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        };

        MaterialDialogFragment invalidCallingModeDialog = MaterialDialogFragment.createDialog(title, message, btnText1, btnText2, onClickDialogListener);
        invalidCallingModeDialog.show(activity.getSupportFragmentManager());
    }

    private static void showOngoingCellularDialog(AppCompatActivity activity) {
        String title = activity.getString(R.string.dlg_unable_make_call_title);
        // Shown when the telephony call state is not idle.
        String message = activity.getString(R.string.dlg_gsm_call_in_progress);
        String okBtnText = activity.getString(R.string.ok);
        MaterialDialogFragment ongoingCellularDialog = MaterialDialogFragment.createDialog(title, message, okBtnText, null, null);
        ongoingCellularDialog.show(activity.getSupportFragmentManager());
    }

    private static void showAnonymousCallUnavailableDialog(AppCompatActivity activity) {
        String title = activity.getString(R.string.dlg_unable_make_call_title);
        // Shown for the "Restricted" number, with only a close button.
        String message = activity.getString(R.string.dlg_anonymous_call_msg);
        String okBtnText = activity.getString(R.string.close);
        MaterialDialogFragment ongoingAnonymousDialog = MaterialDialogFragment.createDialog(title, message, okBtnText, null, null);
        ongoingAnonymousDialog.show(activity.getSupportFragmentManager());
    }
}
