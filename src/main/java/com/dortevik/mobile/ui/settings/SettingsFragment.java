/*
 * Shows and changes the current account's calling mode and transport through two list preferences,
 * using display strings loaded in onCreate whose positions line up with the CallMode integer
 * values and the TRANSPORT_IDX_* constants. A transport change is written to the account at once
 * and the call manager is restarted. A calling mode change passes several gates: picking the
 * current mode does nothing, a non-outbound mode on a non-premier account first offers a trial,
 * and a mode whose terms are already accepted is applied directly, while any other mode opens
 * TermsActivity. mCheckedCallMode and mCurrentlySavedCallModeValue carry the pending choice
 * through the trial dialogs and the terms screen. Between onStart and onStop the fragment observes
 * the account level and terms notifications that end the trial progress dialog.
 */
package com.dortevik.mobile.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationObserver;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.AccountModel.CallMode;
import com.dortevik.android.asl.models.AccountModel.TRANSPORT;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment.OnClickDialogListener;
import com.dortevik.mobile.ui.TermsActivity;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends BasePreferenceFragment implements NotificationObserver {

    /**
     * Request code given to startActivityForResult in showTermsScreen and matched in
     * onActivityResult.
     */
    private static final int TERMS_REQUEST_CODE = 10;

    /**
     * Positions in the settings_transport_entries array; getSummaryFromTransport and
     * getTransportBySummaryId both rely on them, so the array order must stay auto, TLS, TCP.
     */
    private static final int TRANSPORT_IDX_AUTO = 0;
    private static final int TRANSPORT_IDX_TLS = 1;
    private static final int TRANSPORT_IDX_TCP = 2;

    private ListPreference mCallingModePreference;
    private ListPreference mTransportPreference;

    /**
     * Filled once in onCreate; position i holds the display string for CallMode integer value i,
     * because updateCallingMode indexes by getValue and the mode listener turns a position back
     * through CallMode.fromInteger.
     */
    private ArrayList<String> mModesStrings = new ArrayList<>();
    private ArrayList<String> mTransportStrings = new ArrayList<>();

    /**
     * Mode last picked in the calling mode list, read later by showTermsScreen and
     * onActivityResult after the dialogs or the terms screen return.
     */
    private CallMode mCheckedCallMode;
    /**
     * Display string of the mode to show once it is applied; set by updateCallingMode and by the
     * mode listener, and cleared to null after a terms result.
     */
    private String mCurrentlySavedCallModeValue;

    /**
     * Null until the user accepts the trial; any of the observed notifications dismisses it.
     */
    private MaterialDialogFragment mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arrays must be filled before updateCallingMode and updateTransportType run, since
        // both index into them.
        mTransportStrings.addAll(Arrays.asList(getResources().getStringArray(R.array.settings_transport_entries)));
        mModesStrings.addAll(Arrays.asList(getResources().getStringArray(R.array.settings_calling_mode_entries)));

        updateCallingMode();
        updateTransportType();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        addPreferencesFromResource(R.xml.preferences_settings);
        setTitle(R.string.preferences_device_settings);
        // These keys must match the ones declared in preferences_settings.
        mCallingModePreference = (ListPreference) findPreference("settings_calling_mode");
        mTransportPreference = (ListPreference) findPreference("settings_transport");
        mCallingModePreference.setOnPreferenceChangeListener(mModeChangeListener);
        mTransportPreference.setOnPreferenceChangeListener(mTransportChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterObservers in onStop, so notifications are handled only while the
        // fragment is started.
        registerObservers();
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger")).trackAnalyticsScreen("Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterObservers();
    }

    @Override
    protected void registerObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");
        // The five types registered here are exactly the ones onNotificationReceived branches on.
        notificationManager.registerObserver(NotificationType.ACC_LVL_UPD_SUCCESS, this);
        notificationManager.registerObserver(NotificationType.ACC_LVL_UPD_ERROR, this);
        notificationManager.registerObserver(NotificationType.ACC_LVL_UPD_CONNECTION_ERROR, this);
        notificationManager.registerObserver(NotificationType.ACC_TERMS_UPD_ERROR, this);
        notificationManager.registerObserver(NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR, this);
    }


    @Override
    protected void unregisterObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");
        notificationManager.unregisterObserver(NotificationType.ACC_LVL_UPD_SUCCESS, this);
        notificationManager.unregisterObserver(NotificationType.ACC_LVL_UPD_ERROR, this);
        notificationManager.unregisterObserver(NotificationType.ACC_LVL_UPD_CONNECTION_ERROR, this);
        notificationManager.unregisterObserver(NotificationType.ACC_TERMS_UPD_ERROR, this);
        notificationManager.unregisterObserver(NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR, this);
    }

    @Override
    public boolean onNotificationReceived(int notificationType,
                                          Bundle additionalData) {
        // Dismissed before branching so that success or any error closes the trial progress
        // dialog; dismissAllowingStateLoss lets this happen even after the activity has saved its
        // state.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }
        if (notificationType == NotificationType.ACC_LVL_UPD_SUCCESS) {
            onAccountLevelUpdateSuccess();
        } else if (notificationType == NotificationType.ACC_LVL_UPD_ERROR
                || notificationType == NotificationType.ACC_LVL_UPD_CONNECTION_ERROR) {
            onAccountLevelUpdateError(notificationType);
        } else if (notificationType == NotificationType.ACC_TERMS_UPD_ERROR
                || notificationType == NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR) {
            onAccountTermsUpdateError(notificationType);
        }
        return false;
    }

    /**
     * Once the trial is active, OK on the success dialog opens the terms screen for
     * mCheckedCallMode, so the mode choice that led to the trial carries on.
     */
    private void onAccountLevelUpdateSuccess() {
        OnClickDialogListener listener = new OnClickDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                dialog.dismiss();
                showTermsScreen();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                // Do nothing
            }
        };

        MaterialDialogFragment successTrialDialog =
                MaterialDialogFragment.createDialog(null,
                        getString(
                                R.string.dlg_premier_trial_success),
                        getString(R.string.ok),
                        null, listener);
        successTrialDialog.show(getActivity().getSupportFragmentManager());
    }

    /**
     * A connection error only closes the progress dialog; a dialog is shown only for
     * ACC_LVL_UPD_ERROR.
     */
    private void onAccountLevelUpdateError(int notificationType) {
        if (notificationType == NotificationType.ACC_LVL_UPD_ERROR) {
            MaterialDialogFragment errorTrialDialog =
                    MaterialDialogFragment.createDialog(
                            getString(R.string.dlg_premier_trial_error),
                            getString(R.string.ok),
                            null);
            errorTrialDialog.show(getActivity().getSupportFragmentManager());
        }
    }

    /**
     * For both error types the summary is rebuilt from the account, which also overwrites
     * mCurrentlySavedCallModeValue with the saved mode.
     */
    private void onAccountTermsUpdateError(int notificationType) {
        if (notificationType == NotificationType.ACC_TERMS_UPD_ERROR) {
            MaterialDialogFragment errorTermsDialog =
                    MaterialDialogFragment.createDialog(
                            getString(R.string.calling_mode_set_error),
                            getString(R.string.ok),
                            null);
            errorTermsDialog.show(getActivity().getSupportFragmentManager());
        }
        updateCallingMode();
    }

    private void updateCallingMode() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance()
                .getManager("account");
        AccountModel currentAccount = accountManager.getCurrentAccount();
        // The mode's integer value is the array index: a mode whose getValue is 2 shows
        // mModesStrings.get(2).
        final String mode = mModesStrings.get(currentAccount.getCallingMode().getValue());
        mCurrentlySavedCallModeValue = mode;
        setSummary(mCallingModePreference, mode);
    }

    private void updateTransportType() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance()
                .getManager("account");
        AccountModel currentAccount = accountManager.getCurrentAccount();
        TRANSPORT transport = currentAccount.getTransport();
        String summary = getSummaryFromTransport(transport);
        setSummary(mTransportPreference, summary);
    }

    /**
     * Maps a transport to its entry string; a constant outside the three cases returns null.
     */
    private String getSummaryFromTransport(TRANSPORT transport) {
        String summary = null;
        switch (transport) {
            case AUTO:
                summary = mTransportStrings.get(TRANSPORT_IDX_AUTO);
                break;
            case TLS:
                summary = mTransportStrings.get(TRANSPORT_IDX_TLS);
                break;
            case TCP:
                summary = mTransportStrings.get(TRANSPORT_IDX_TCP);
                break;
            default:
                break;
        }
        return summary;
    }

    /**
     * Inverse of getSummaryFromTransport; any other index, including the -1 from a failed lookup,
     * gives null.
     */
    private TRANSPORT getTransportBySummaryId(int transportId) {
        TRANSPORT transport = null;
        switch (transportId) {
            case TRANSPORT_IDX_AUTO:
                transport = TRANSPORT.AUTO;
                break;
            case TRANSPORT_IDX_TLS:
                transport = TRANSPORT.TLS;
                break;
            case TRANSPORT_IDX_TCP:
                transport = TRANSPORT.TCP;
                break;
            default:
                break;
        }
        return transport;
    }

    /**
     * newValue is the selected entry string; for example the string at position 1 maps through
     * getTransportBySummaryId to TLS.
     */
    private void saveTransportType(Object newValue) {
        // Determine the selected mode
        String value = (String) newValue;
        int transportMode = getIndexFromTransportString(value);

        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoggerManager loggerManager =
                (ILoggerManager) serviceManager.getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("Preferences").withAction("Settings Saved").create());

        IAccountManager accountManager =
                (IAccountManager) serviceManager.getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();

        // If the string is not found, the index is -1 and setTransport receives null.
        accountModel.setTransport(getTransportBySummaryId(transportMode));

        accountManager.updateAccount(accountModel);

        ICallManager callManager = (ICallManager) serviceManager.getManager("call");
        // The call manager is restarted only after the account update has been issued.
        callManager.restart();

        setSummary(mTransportPreference, value);
    }

    /**
     * Returns false on every path, so ListPreference never stores the value itself; the summary is
     * changed by hand only when a mode is actually applied.
     */
    private OnPreferenceChangeListener mModeChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String newValueStr = (String) newValue;

            ServiceManager serviceManager = ServiceManager.getInstance();
            final IAccountManager accountManager =
                    (IAccountManager) serviceManager.getManager("account");
            final AccountModel accountModel = accountManager.getCurrentAccount();
            final CallMode oldCallMode = accountModel.getCallingMode();

            // Stored before any check so that the string is still at hand when the terms screen or
            // the trial flow finishes.
            mCurrentlySavedCallModeValue = newValueStr;
            int callModeValue = getIndexFromModesString(newValueStr);
            // Entry position becomes the mode value; for example the third entry gives
            // CallMode.fromInteger(2).
            mCheckedCallMode = CallMode.fromInteger(callModeValue);

            // Check whether the active mode was selected
            if (mCheckedCallMode.equals(oldCallMode)) {
                return false;
            }

            // Non-premier accounts must take the trial before any mode other than OUTBOUND;
            // otherwise the mode is applied if its terms are accepted, and if not the terms screen
            // opens.
            if (mCheckedCallMode != CallMode.OUTBOUND && !accountModel.isPremier()) {

                final ILoggerManager loggerManager = (ILoggerManager) serviceManager
                        .getManager("logger");
                OnClickDialogListener listener = new OnClickDialogListener() {

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();

                        // The trial outcome arrives later as an ACC_LVL_UPD_* notification, which
                        // onNotificationReceived handles by dismissing this progress dialog.
                        accountManager.activateTrialPremier();
                        mProgressDialog = MaterialDialogFragment.createProgressDialog(
                                getActivity(),
                                getString(R.string.dlg_premier_trial_title),
                                getString(R.string.dlg_premier_trial_applying));
                        mProgressDialog.show(getActivity().getSupportFragmentManager());

                        loggerManager.trackAnalyticsEvent(
                                new Event.Builder()
                                        .withCategory("User Login")
                                        .withAction("Premiere Trial Offer")
                                        .withLabel("Accepted")
                                        .create());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialog.dismiss();
                        loggerManager.trackAnalyticsEvent(
                                new Event.Builder()
                                        .withCategory("User Login")
                                        .withAction("Premiere Trial Offer")
                                        .withLabel("Declined")
                                        .create());
                    }
                };


                MaterialDialogFragment trialDialog = MaterialDialogFragment.createDialog(
                        getString(R.string.dlg_premier_trial_title),
                        getString(R.string.dlg_premier_trial_text),
                        getString(R.string.yes),
                        getString(R.string.no),
                        listener);
                // Not cancelable, so the user must press yes or no and each choice is logged.
                trialDialog.setCancelable(false);
                trialDialog.show(getActivity().getSupportFragmentManager());
                loggerManager.trackAnalyticsScreen("Premiere Trial Offer");
            } else if (isCallModeAccepted(mCheckedCallMode)) {
                // Terms already accepted for this mode, so it is saved without showing the terms
                // screen.
                accountManager.updateCallingMode(mCheckedCallMode);
                setSummary(mCallingModePreference, mCurrentlySavedCallModeValue);
                checkRingApp(mCheckedCallMode);
            } else {
                // The outcome is handled in onActivityResult under TERMS_REQUEST_CODE.
                showTermsScreen();
            }
            return false;
        }
    };

    /**
     * Returns true only when the picked entry differs from the account's current transport,
     * letting ListPreference store it; picking the same entry saves nothing.
     */
    private OnPreferenceChangeListener mTransportChangeListener =
            new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isSaved = false;

                    String value = (String) newValue;
                    IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance()
                            .getManager("account");
                    AccountModel account = accountManager.getCurrentAccount();
                    String summaryFromTransport = getSummaryFromTransport(account.getTransport());
                    // Compares display strings, so the current transport is first converted with
                    // getSummaryFromTransport.
                    if (!summaryFromTransport.equals(value)) {
                        isSaved = true;
                        saveTransportType(newValue);
                    }

                    return isSaved;
                }
            };

    /**
     * Linear search over the loaded entries; returns -1 when the string is absent.
     */
    private int getIndexFromTransportString(String transportString) {
        for (int i = 0; i < mTransportStrings.size(); i++) {
            if (transportString.equals(mTransportStrings.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the mode entries; the position it returns is used as a CallMode integer
     * value.
     */
    private int getIndexFromModesString(String modeStr) {
        for (int i = 0; i < mModesStrings.size(); i++) {
            if (modeStr.equals(mModesStrings.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the pending mode's string becomes the summary; any other result keeps the
        // old summary, and in both cases the pending string is cleared.
        if (requestCode == TERMS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setSummary(mCallingModePreference, mCurrentlySavedCallModeValue);
                checkRingApp(mCheckedCallMode);
            }
            mCurrentlySavedCallModeValue = null;
        }
    }

    /**
     * INBOUND needs inbound terms, OUTBOUND needs outbound and 911 terms, and INBOUND_AND_OUTBOUND
     * needs all three; any other mode returns false.
     */
    private boolean isCallModeAccepted(CallMode callMode) {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance()
                .getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();
        boolean isInboundAccepted = accountModel.isInboundAccepted();
        boolean isOutboundAccepted = accountModel.isOutboundAccepted();
        boolean is911Accepted = accountModel.is911Accepted();

        return (callMode == CallMode.INBOUND && isInboundAccepted) || (callMode
                == CallMode.OUTBOUND && isOutboundAccepted && is911Accepted) || (callMode
                == CallMode.INBOUND_AND_OUTBOUND && is911Accepted && isInboundAccepted
                && isOutboundAccepted);
    }

    private void checkRingApp(CallMode mode) {
        FragmentActivity activity = getActivity();
        // Returns early when the fragment has no activity, for example when this runs after a
        // terms result once the fragment has detached.
        if (activity == null) {
            return;
        }
        // Only modes that take incoming calls may prompt; SystemUtils can return null, in which
        // case nothing is shown or logged.
        if (mode == CallMode.INBOUND || mode == CallMode.INBOUND_AND_OUTBOUND) {
            MaterialDialogFragment dialog = SystemUtils.getRingAppDialog(activity, mode);
            if (dialog != null) {
                dialog.show(activity.getSupportFragmentManager());
                // Track event about Enable Multi-Ring screen presented to a user
                ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                        .trackAnalyticsScreen("Enable Multi-Ring");
            }
        }
    }

    private void showTermsScreen() {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        // Passes the enum ordinal under the "terms" extra so TermsActivity knows which mode's
        // terms to show.
        intent.putExtra("terms", mCheckedCallMode.ordinal());
        startActivityForResult(intent, TERMS_REQUEST_CODE);
    }
}
