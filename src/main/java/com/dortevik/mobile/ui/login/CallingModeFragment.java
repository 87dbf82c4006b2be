/*
 * Lets the user pick a calling mode with a radio group, offers non-premier accounts a premier
 * trial for modes that receive calls, and then opens the terms screen for the chosen mode. A
 * selection is handled in onCheckedChanged, which either goes straight to showTermsScreen or shows
 * a trial dialog. If the user accepts, the trial is activated and a progress dialog waits until
 * account-level notifications arrive through onNotificationReceived. Observers are registered in
 * onStart and removed in onStop, so those notifications only arrive while the fragment is started.
 * The chosen mode is kept in mCheckedCallMode across that asynchronous round trip.
 */
package com.dortevik.mobile.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.TermsActivity;

public class CallingModeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        INotificationManager.NotificationObserver {
    /**
     * The terms activity is launched through getActivity(), so the result carrying this code is
     * delivered to the hosting activity's onActivityResult, not to this fragment.
     */
    public static final int TERMS_REQUEST_CODE = 10;

    /**
     * RadioGroup reports -1 as the checked id when its selection is cleared.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * Stays null until the user accepts the trial offer; onNotificationReceived dismisses it when
     * the activation outcome arrives.
     */
    private MaterialDialogFragment mProgressDialog;
    /**
     * Set on every real selection and read later by showTermsScreen, including after the
     * asynchronous trial activation succeeds.
     */
    private AccountModel.CallMode mCheckedCallMode;
    /**
     * Maps each radio button id to the call mode it stands for; the constructor fills it before
     * any view exists.
     */
    private final SparseArray<AccountModel.CallMode> mRadioModes = new SparseArray<>();

    private RadioGroup mCallingGroup;

    public CallingModeFragment() {
        mRadioModes.put(R.id.calling_mode_radio_inbound_only, AccountModel.CallMode.INBOUND);
        mRadioModes.put(R.id.calling_mode_radio_outbound_only, AccountModel.CallMode.OUTBOUND);
        mRadioModes.put(R.id.calling_mode_radio_inbound_and_outbound, AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterObservers in onStop, so each start registers once and a stopped
        // fragment receives no account-level updates.
        registerObservers();
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                .trackAnalyticsScreen("Calling Mode");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the selection on stop means the user sees no mode selected on return and must
        // choose again, which restarts the flow.
        clearCheck();
        unregisterObservers();
    }

    private void registerObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_LVL_UPD_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_LVL_UPD_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_LVL_UPD_CONNECTION_ERROR, this);
    }

    private void unregisterObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_LVL_UPD_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_LVL_UPD_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_LVL_UPD_CONNECTION_ERROR, this);
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle params) {
        // Any of the three registered notifications ends the trial activation, so the progress
        // dialog is closed before branching; state-loss dismissal tolerates arriving after the
        // state has been saved.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }

        if (notificationType == INotificationManager.NotificationType.ACC_LVL_UPD_SUCCESS) {
            onAccLevelUpdateSuccess();
        } else if (notificationType == INotificationManager.NotificationType.ACC_LVL_UPD_ERROR
                || notificationType == INotificationManager.NotificationType.ACC_LVL_UPD_CONNECTION_ERROR) {
            onAccLevelUpdateError(notificationType);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calling_mode, container, false);
        mCallingGroup = (RadioGroup) view.findViewById(R.id.calling_mode_radio_group);
        // This fragment handles its own selection changes; clearCheck detaches and reattaches this
        // same listener.
        mCallingGroup.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Guards against the cleared-selection callback, which carries no mode to act on.
        if (checkedId != INVALID_POSITION) {
            mCheckedCallMode = mRadioModes.get(checkedId);
            AnalyticsHelper.trackCallModeByEnum(mCheckedCallMode);

            ServiceManager serviceManager = ServiceManager.getInstance();
            final IAccountManager accountManager = (IAccountManager) serviceManager.getManager("account");
            AccountModel account = accountManager.getCurrentAccount();

            // Non-premier accounts need a premier trial for any mode that receives calls
            if (!(mCheckedCallMode == AccountModel.CallMode.OUTBOUND || account.isPremier())) {
                final ILoggerManager loggerManager = (ILoggerManager) serviceManager.getManager("logger");
                MaterialDialogFragment.OnClickDialogListener dialogClickListener =
                        new MaterialDialogFragment.OnClickDialogListener() {
                            @Override
                            public void onDialogPositiveClick(DialogFragment dialog) {
                                dialog.dismiss();

                                // The activation result comes back asynchronously as one of the
                                // ACC_LVL_UPD notifications registered in onStart.
                                accountManager.activateTrialPremier();
                                // Stored in the field so onNotificationReceived can close it when
                                // the outcome arrives.
                                mProgressDialog = MaterialDialogFragment.createProgressDialog(getActivity(),
                                        getString(R.string.dlg_premier_trial_title),
                                        getString(R.string.dlg_premier_trial_applying));
                                mProgressDialog.show(getActivity().getSupportFragmentManager());
                                loggerManager.trackAnalyticsEvent(new Event.Builder()
                                        .withCategory("User Login")
                                        .withAction("Premiere Trial Offer")
                                        .withLabel("Accepted")
                                        .create());
                            }

                            @Override
                            public void onDialogNegativeClick(DialogFragment dialog) {
                                dialog.dismiss();
                                // Declining undoes the selection without triggering
                                // onCheckedChanged again, leaving the user to choose another mode.
                                clearCheck();

                                loggerManager.trackAnalyticsEvent(new Event.Builder()
                                        .withCategory("User Login")
                                        .withAction("Premiere Trial Offer")
                                        .withLabel("Declined")
                                        .create());
                            }
                        };
                MaterialDialogFragment trialDialog = MaterialDialogFragment.createDialog(
                        getString(R.string.dlg_premier_trial_title),
                        getString(R.string.dlg_premier_trial_text),
                        getString(R.string.yes), getString(R.string.no), dialogClickListener);
                // Not cancelable, so the dialog closes only through Yes or No, and one of the two
                // listener paths always runs.
                trialDialog.setCancelable(false);
                trialDialog.show(getActivity().getSupportFragmentManager());
                loggerManager.trackAnalyticsScreen("Premiere Trial Offer");
            } else {
                showTermsScreen();
            }
        }
    }

    /**
     * After a successful activation, OK on this dialog continues to the terms screen using the
     * mode kept in mCheckedCallMode.
     */
    private void onAccLevelUpdateSuccess() {
        MaterialDialogFragment.OnClickDialogListener dialogOnClickListener =
                new MaterialDialogFragment.OnClickDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();
                        showTermsScreen();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                };
        MaterialDialogFragment successDialog = MaterialDialogFragment.createDialog(null,
                getString(R.string.dlg_premier_trial_success),
                getString(R.string.ok), null, dialogOnClickListener);
        successDialog.show(getActivity().getSupportFragmentManager());
    }

    private void onAccLevelUpdateError(int notificationType) {
        if (notificationType == INotificationManager.NotificationType.ACC_LVL_UPD_ERROR) {
            MaterialDialogFragment errorDialog = MaterialDialogFragment.createDialog(
                    getString(R.string.dlg_premier_trial_error),
                    getString(R.string.ok), null);
            errorDialog.show(getActivity().getSupportFragmentManager());
        }
    }

    private void showTermsScreen() {
        IPreferenceManager preferenceManager =
                (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
        // The check_ring_app flag is stored as true each time before the terms screen is opened.
        preferenceManager.putBoolean("check_ring_app", true);

        Intent intent = new Intent(getActivity(), TermsActivity.class);
        // The mode travels as its enum ordinal, so reordering the CallMode constants changes the
        // value TermsActivity receives under "terms".
        intent.putExtra("terms", mCheckedCallMode.ordinal());

        getActivity().startActivityForResult(intent, TERMS_REQUEST_CODE);
    }

    private void clearCheck() {
        // The listener is detached so that the -1 callback from clearCheck never reaches
        // onCheckedChanged, and it is reattached afterwards so later taps are still handled.
        mCallingGroup.setOnCheckedChangeListener(null);
        mCallingGroup.clearCheck();
        mCallingGroup.setOnCheckedChangeListener(this);
    }
}
