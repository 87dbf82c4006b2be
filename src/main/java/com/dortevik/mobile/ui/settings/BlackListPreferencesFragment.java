/*
 * Shows and edits the account's three blacklist settings, community, expanded and personal, each
 * with an on/off checkbox and a treatment list. On resume, a premier account asks the
 * account-preferences manager for its settings asynchronously. The reply arrives as a notification
 * whose parcelable model is kept in mModelBlackList and copied into the six preferences. Each user
 * change writes one field into that same model and sends the whole model back with
 * updateBlacklistsPreferencesAsync, so the model must already hold the account's values before an
 * edit is accepted. Non-premier accounts get every control disabled and nothing loaded, and
 * observers are registered from onStart to onStop.
 */
package com.dortevik.mobile.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.AccountPreferencesManager;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.accountprefs.BlacklistsPreferencesModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;

public class BlackListPreferencesFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        INotificationManager.NotificationObserver {
    /**
     * Keys must match those in R.xml.preferences_black_list and also drive the switch in
     * onPreferenceChange; findPreference returns null for a missing key, and the casts and
     * listener calls in onCreatePreferences would then fail.
     */
    private static final String COMMUNITY_STATUS_KEY = "black_list_community_status";
    private static final String EXPANDED_STATUS_KEY = "black_list_expanded_status";
    private static final String PERSONAL_STAUS_KEY = "black_list_personal_status";

    private static final String COMMUNITY_TREATMENT_KEY = "black_list_community_treatment";
    private static final String EXPANDED_TREATMENT_KEY = "black_list_expanded_treatment";
    private static final String PERSONAL_TREATMENT_KEY = "black_list_personal_treatment";

    private CheckBoxPreference mCommunityStatus;
    private CheckBoxPreference mExpandedStatus;
    private CheckBoxPreference mPersonalStatus;

    private ListPreference mCommunityTreatment;
    private ListPreference mExpandedTreatment;
    private ListPreference mPersonalTreatment;

    /**
     * This is the model sent on every save. It starts empty and is only replaced when a
     * notification carries a parcelable model; onPreferenceChange refuses changes while it holds
     * no account's values.
     */
    private BlacklistsPreferencesModel mModelBlackList;
    /**
     * Set in onActivityCreated; the cast throws unless the host is a PreferencesDetailsActivity,
     * and notification handling checks it for null before use.
     */
    private PreferencesDetailsActivity mActivity;
    /**
     * Set once in onCreatePreferences from the current account's premier flag, so a change of
     * account level is not picked up until the preference hierarchy is created again.
     */
    private boolean mIsBasicLevel;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_black_list);

        mCommunityStatus = (CheckBoxPreference) findPreference(COMMUNITY_STATUS_KEY);
        mExpandedStatus = (CheckBoxPreference) findPreference(EXPANDED_STATUS_KEY);
        mPersonalStatus = (CheckBoxPreference) findPreference(PERSONAL_STAUS_KEY);

        mCommunityTreatment = (ListPreference) findPreference(COMMUNITY_TREATMENT_KEY);
        mExpandedTreatment = (ListPreference) findPreference(EXPANDED_TREATMENT_KEY);
        mPersonalTreatment = (ListPreference) findPreference(PERSONAL_TREATMENT_KEY);

        mCommunityStatus.setOnPreferenceChangeListener(this);
        mExpandedStatus.setOnPreferenceChangeListener(this);
        mPersonalStatus.setOnPreferenceChangeListener(this);

        mCommunityTreatment.setOnPreferenceChangeListener(this);
        mExpandedTreatment.setOnPreferenceChangeListener(this);
        mPersonalTreatment.setOnPreferenceChangeListener(this);

        // A fresh object each time the hierarchy is built, so any model loaded earlier is dropped
        // here.
        mModelBlackList = new BlacklistsPreferencesModel();

        // Must run before onResume, which branches on the flag.
        checkBasicLevel();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.preferences_black_list);
        // Registered in onStart, which precedes onResume, so a reply to the request made in
        // onResume already has a listener.
        registerObservers();
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager
                .getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Preferences Blacklists");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Basic accounts get all six controls disabled and the three checkboxes forced off.
        // setChecked does not go through onPreferenceChange, so nothing is sent to the server.
        if (mIsBasicLevel) {
            mCommunityTreatment.setEnabled(false);
            mPersonalStatus.setEnabled(false);
            mExpandedStatus.setEnabled(false);
            mCommunityStatus.setEnabled(false);
            mExpandedTreatment.setEnabled(false);
            mPersonalTreatment.setEnabled(false);

            mCommunityStatus.setChecked(false);
            mExpandedStatus.setChecked(false);
            mPersonalStatus.setChecked(false);
        }
        else getPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterObservers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (PreferencesDetailsActivity) getActivity();
        setOnRefreshListner();
    }

    @Override
    protected void getPreferences() {
        // Nothing is returned here; the fragment sees results only through the notification types
        // it registered for in registerObservers. For basic accounts nothing is requested, and the
        // activity's refreshing state is just turned off.
        if (!mIsBasicLevel) {
            super.getPreferences();
            AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager)
                    ServiceManager.getInstance().getManager("account_prefs");
            accountPreferencesManager.getBlacklistsPreferencesAsync();
        } else {
            mActivity.setRefreshing(false);
        }
    }

    /**
     * Called before a preference stores a new value: returning true lets it store the value, and
     * false keeps the old one. It dispatches on the key to one save method per control, and each
     * of those returns true. Example: ticking the personal checkbox with a loaded model gives
     * newValue Boolean.TRUE, which sets personal enabled in the model and sends the model with the
     * other five values unchanged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        // A model that neither the server nor the cache filled has no account ID. Saving it would
        // send defaults for the five fields that were not touched.
        if (TextUtils.isEmpty(mModelBlackList.getAccountID())) {
            return false;
        }
        switch (preference.getKey()) {
            case COMMUNITY_STATUS_KEY:
                result = saveCommunityStatusPreference(preference, newValue);
                break;
            case EXPANDED_STATUS_KEY:
                result = saveExpandedStatusPreference(preference, newValue);
                break;
            case PERSONAL_STAUS_KEY:
                result = savePersonalStatusPreference(preference, newValue);
                break;

            case COMMUNITY_TREATMENT_KEY:
                result = saveCommunityTreatment(preference, newValue);
                break;
            case EXPANDED_TREATMENT_KEY:
                result = saveExpandedTreatment(preference, newValue);
                break;
            case PERSONAL_TREATMENT_KEY:
                result = savePersonalTreatment(preference, newValue);
                break;
                // Keys not listed here are rejected.
                default:
                    break;
        }
        return result;
    }

    private void checkBasicLevel() {
        IAccountManager accountManager = (IAccountManager) ServiceManager
                .getInstance().getManager("account");
        // getCurrentAccount is used without a null check, so this screen needs a current account.
        mIsBasicLevel = !accountManager.getCurrentAccount().isPremier();
    }

    /**
     * Every save method has the same shape: write one field into the shared model, send the full
     * model, update the summary and accept the change. The send is asynchronous and is not
     * awaited, so the control already shows the new value whatever the outcome.
     */
    private boolean saveCommunityStatusPreference(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        // CheckBoxPreference passes its new state as a Boolean, which is unboxed here.
        mModelBlackList.setCommunityBlacklistEnabled((boolean) newValue);
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    private boolean saveExpandedStatusPreference(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        mModelBlackList.setExpandedBlacklistEnabled((boolean) newValue);
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    private boolean savePersonalStatusPreference(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        mModelBlackList.setPersonalBlacklistEnabled((boolean) newValue);
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    /**
     * ListPreference passes the selected entry value as a String, not its label, and the model
     * stores that value.
     */
    private boolean saveCommunityTreatment(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        mModelBlackList.setCommunityBlacklistTreatment(newValue.toString());
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    private boolean saveExpandedTreatment(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        mModelBlackList.setExpandedBlacklistTreatment(newValue.toString());
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    private boolean savePersonalTreatment(Preference preference, Object newValue) {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        mModelBlackList.setPersonalBlacklistTreatment(newValue.toString());
        accountPreferencesManager.updateBlacklistsPreferencesAsync(mModelBlackList);

        setSummary(preference, newValue);
        return true;
    }

    /**
     * Registers for four notification types; unregisterObservers must list the same four so that
     * no registration outlives onStop.
     */
    @Override
    protected void registerObservers() {
        super.registerObservers();

        INotificationManager notificationManager = (INotificationManager)ServiceManager.getInstance().
                getManager("notification");

        notificationManager.registerObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_SAVE_ERROR, this);

        // IO errors are observed, but onNotificationReceived shows no dialog for them and only
        // ends the refresh.
        notificationManager.registerObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_IO_ERROR, this);
    }

    @Override
    protected void unregisterObservers() {
        super.unregisterObservers();

        INotificationManager notificationManager = (INotificationManager)ServiceManager.getInstance().
                getManager("notification");

        notificationManager.unregisterObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED, this);

        notificationManager.unregisterObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_SAVE_ERROR, this);

        notificationManager.unregisterObserver(INotificationManager.NotificationType.
                ACCOUNT_PREFERENCES_BLACKLISTS_IO_ERROR, this);
    }

    /**
     * For each list, setValue must come before getEntry, which looks up the label for the current
     * value. A value that is not among the list's entry values makes getEntry return null and
     * leaves the summary empty.
     */
    private void loadFromModel(BlacklistsPreferencesModel model) {
        setSummary(mCommunityStatus, model.isCommunityBlacklistEnabled());
        setSummary(mExpandedStatus, model.isExpandedBlacklistEnabled());
        setSummary(mPersonalStatus, model.isPersonalBlacklistEnabled());

        mCommunityTreatment.setValue(model.getCommunityBlacklistTreatment());
        mCommunityTreatment.setSummary(mCommunityTreatment.getEntry());

        mExpandedTreatment.setValue(model.getExpandedBlacklistTreatment());
        mExpandedTreatment.setSummary(mExpandedTreatment.getEntry());

        mPersonalTreatment.setValue(model.getPersonalBlacklistTreatment());
        mPersonalTreatment.setSummary(mPersonalTreatment.getEntry());

    }

    /**
     * Only the generic error and the save error set a message, which is then shown as a
     * connection-error dialog.
     */
    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        String errorMessage = "";
        if ((notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_ERROR) ||
                (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_SAVE_ERROR))
            errorMessage = getString(R.string.error_dlg_unable_to_connect_to_server);

        // Any non-null bundle replaces the model with whatever getParcelable returns for "data",
        // which is null when that key is absent; only a non-null model is loaded into the screen.
        if (data != null) {

            mModelBlackList = data.getParcelable("data");
            if (mModelBlackList != null) loadFromModel(mModelBlackList);
        }

        if (!errorMessage.isEmpty() && mActivity != null) {
            MaterialDialogFragment.createDialog(getString(R.string.error_dlg_title_connection_error), errorMessage,
                    getString(R.string.ok), null, null).show(mActivity.getSupportFragmentManager());
        }

        // Runs for every notification type, including IO errors and successful loads, so a pending
        // refresh ends whenever the activity is set.
        if (mActivity != null)
            mActivity.setRefreshing(false);

        return false;
    }
}
