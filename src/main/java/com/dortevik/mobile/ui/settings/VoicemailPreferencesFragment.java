/*
 * Edits the account's voicemail pickup time and email forwarding through a list preference and a
 * checkbox. The fragment starts with an empty model, asks for the stored preferences on every
 * resume, and replaces the model with the Parcelable found under "data" in any observed
 * notification that carries a bundle, then refreshes both preferences. Each edit changes one field
 * of that model and sends the whole model with updateVoicemailPreferencesAsync. Observers are
 * registered in onCreatePreferences and removed in onDestroy, so responses that arrive while the
 * fragment is stopped still update the model.
 */
package com.dortevik.mobile.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationObserver;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.accountprefs.VoicemailPreferencesModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;

public class VoicemailPreferencesFragment extends BasePreferenceFragment implements
        OnPreferenceChangeListener, NotificationObserver {

    /**
     * Keys must match preferences_voicemail; onPreferenceChange switches on them.
     */
    private static final String PICK_UP_KEY = "voicemail_pickup_time";
    private static final String FORWARD_TO_EMAIL_KEY = "voicemail_forward_to_my_email";

    private ListPreference mPickUpTime;
    private CheckBoxPreference mForwardToMyEmail;

    /**
     * Every save sends this whole model, so it must hold the server's values for the field that
     * was not edited.
     */
    private VoicemailPreferencesModel mPreferencesModel;

    /**
     * Set in onActivityCreated and null before then; the notification handler checks it before
     * showing dialogs or stopping the refresh indicator.
     */
    private PreferencesDetailsActivity mActivity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        addPreferencesFromResource(R.xml.preferences_voicemail);

        mPickUpTime = (ListPreference) findPreference(PICK_UP_KEY);
        mForwardToMyEmail = (CheckBoxPreference) findPreference(FORWARD_TO_EMAIL_KEY);

        mPickUpTime.setOnPreferenceChangeListener(this);
        mForwardToMyEmail.setOnPreferenceChangeListener(this);

        // This is an empty model until the first server response replaces it. Changes made before
        // then are refused, see onPreferenceChange.
        mPreferencesModel = new VoicemailPreferencesModel();
        // Forwarding is disabled for non-premier accounts only here at creation; nothing in this
        // fragment enables it again.
        checkAccountLevel();
        registerObservers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a PreferencesDetailsActivity, or this cast throws.
        mActivity = (PreferencesDetailsActivity) getActivity();
        setOnRefreshListner();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.preferences_voicemail);
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                .trackAnalyticsScreen("Preferences Voicemail");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests fresh preferences; the answer arrives through
        // onNotificationReceived.
        getPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }


    @Override
    protected void registerObservers() {
        // Calls the base implementation before adding the four voicemail types.
        super.registerObservers();
        INotificationManager notificationManager = (INotificationManager) ServiceManager
                .getInstance().getManager("notification");
        notificationManager.registerObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_RECEIVED, this);
        notificationManager.registerObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVE_ERROR, this);
        notificationManager.registerObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_ERROR, this);
        notificationManager.registerObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_IO_ERROR, this);
    }

    @Override
    protected void unregisterObservers() {
        super.unregisterObservers();
        INotificationManager notificationManager = (INotificationManager) ServiceManager
                .getInstance().getManager("notification");
        notificationManager.unregisterObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_RECEIVED, this);
        notificationManager.unregisterObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVE_ERROR, this);
        notificationManager.unregisterObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_ERROR, this);
        notificationManager.unregisterObserver(
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_IO_ERROR, this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ret = false;
        // A model that neither the server nor the cache filled has no account ID. Saving it would
        // send defaults for the field that was not touched.
        if (TextUtils.isEmpty(mPreferencesModel.getAccountID())) {
            return false;
        }
        // A key matching neither case leaves ret false, so the change is rejected.
        switch (preference.getKey()) {
            case PICK_UP_KEY:
                ret = savePickUpTimePreference(preference, newValue);
                break;
            case FORWARD_TO_EMAIL_KEY:
                ret = saveForwardToEmailPreference(preference, newValue);
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public boolean onNotificationReceived(int notificationType,
            Bundle additionalData) {
        // Only SAVE_ERROR and ERROR produce a dialog; RECEIVED and IO_ERROR show none.
        String message = "";
        if (notificationType == NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVE_ERROR
                || notificationType == NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_ERROR) {
            message = getString(R.string.error_dlg_unable_to_connect_to_server);
        }
        if (!message.isEmpty() && mActivity != null) {
            MaterialDialogFragment.createDialog(
                    getString(R.string.error_dlg_title_connection_error), message,
                    getString(R.string.ok), null, null)
                    .show(mActivity.getSupportFragmentManager());
        }

        if (mActivity != null) {
            // Stops the refresh indicator for every observed type, success or error.
            mActivity.setRefreshing(false);
        }

        // Runs for errors too: when a bundle is present, the model is replaced by whatever sits
        // under "data", and a bundle without that key sets it to null, in which case setPrefValues
        // is skipped.
        retreivePrefs(additionalData);
        if (mPreferencesModel != null) {
            setPrefValues();
        }
        return false;
    }

    @Override
    protected void getPreferences() {
        super.getPreferences();
        IAccountPreferencesManager accountPreferencesManager = (IAccountPreferencesManager) ServiceManager
                .getInstance().getManager("account_prefs");
        accountPreferencesManager.getVoicemailPreferencesAsync();
    }

    private void checkAccountLevel() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager(
                "account");
        if (!accountManager.getCurrentAccount().isPremier()) {
            mForwardToMyEmail.setEnabled(false);
        }
    }

    /**
     * The list value is set before its summary so the displayed selection matches the model.
     */
    private void setPrefValues() {
        String pickUpTime = getPickUpTime();
        mPickUpTime.setValue(pickUpTime);
        setSummary(mPickUpTime, pickUpTime);
        setSummary(mForwardToMyEmail, mPreferencesModel.isVoicemailMonitoring());
    }

    private void retreivePrefs(Bundle data) {
        if (data != null) {
            mPreferencesModel = data.getParcelable("data");
        }
    }

    /**
     * List entry values are numeric strings and are stored as integers in the model before the
     * whole model is sent.
     */
    private boolean savePickUpTimePreference(Preference preference, Object newValue) {
        IAccountPreferencesManager accountPreferencesManager = (IAccountPreferencesManager) ServiceManager
                .getInstance().getManager("account_prefs");
        mPreferencesModel.setPickupTime(Integer.parseInt((String) newValue));
        accountPreferencesManager.updateVoicemailPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);
        // Returning true lets the preference store the new value alongside the request.
        return true;
    }

    private boolean saveForwardToEmailPreference(Preference preference, Object newValue) {
        IAccountPreferencesManager accountPreferencesManager = (IAccountPreferencesManager) ServiceManager
                .getInstance().getManager("account_prefs");
        mPreferencesModel.setVoicemailMonitoring((Boolean) newValue);
        accountPreferencesManager.updateVoicemailPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);
        return true;
    }

    /**
     * Converts the stored minutes to an entry index: 18 gives 18/6-2 = 1, 12 gives 0, 6 gives -1
     * and is clamped to 0, and anything below 6 gives -2 or less and returns null; integer
     * division makes 20 give index 1.
     */
    private String getPickUpTime() {
        int pickUpTime = mPreferencesModel.getPickupTime();
        pickUpTime = pickUpTime / 6 - 2;
        if (pickUpTime == -1) {
            pickUpTime = 0;
        } else if (pickUpTime < -1) {
            return null;
        }
        return mPickUpTime.getEntryValues()[pickUpTime].toString();
    }

}
