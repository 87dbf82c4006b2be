/*
 * Edits the account's privacy settings: hiding the outbound caller ID, the outbound caller ID
 * number, blocking anonymous calls and how anonymous calls are treated. onResume asks the
 * account-preferences manager for the settings and for the selectable numbers, and both answers
 * come back as notifications to onNotificationReceived. That method replaces mPreferencesModel
 * from the bundle, builds the number list, redraws every widget from the model, and stops the host
 * activity's spinner once both answers have arrived or an error comes in. Each user change is
 * written into mPreferencesModel and the whole model is sent back asynchronously. Observers are
 * registered in onCreatePreferences and removed in onDestroy.
 */
package com.dortevik.mobile.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.accountprefs.PrivacyPreferencesModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;

import java.util.ArrayList;

public class PrivacyPreferencesFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceChangeListener, INotificationManager.NotificationObserver
{
    private static final String OUTGOING_NUMBER_BLOCK_KEY = "privacy_outgoing_number_block";
    private static final String NUMBER_KEY                = "privacy_number";
    private static final String TREATMENT_KEY             = "privacy_treatment";
    private static final String ANONYMOUS_BLOCK_KEY       = "privacy_anonymous_call_block";

    /**
     * Host activity, assigned in onActivityCreated; used to stop the refresh spinner and to show
     * the error dialog.
     */
    private PreferencesDetailsActivity mActivity;

    private CheckBoxPreference mOutgoingNumberBlock;
    private ListPreference     mOutgoingNumber;
    private CheckBoxPreference mAnonymousBlock;
    private ListPreference     mTreatment;

    /**
     * Starts as an empty model and is replaced by the parcel in each notification bundle. Because
     * every save sends the whole model, unchanged fields go back with the values last received.
     */
    private PrivacyPreferencesModel mPreferencesModel;

    /**
     * Both flags are cleared in getPreferences and set as the matching answer arrives; the spinner
     * stops only when both are true.
     */
    private boolean mIsNumbersReceived;
    private boolean mIsPreferencesReceived;

    /**
     * Raw numbers from the last GET_NUMBERS bundle, before formatting.
     */
    private ArrayList<String> mNumbers;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences_privacy);

        mOutgoingNumberBlock = (CheckBoxPreference) findPreference(OUTGOING_NUMBER_BLOCK_KEY);
        mOutgoingNumber = (ListPreference) findPreference(NUMBER_KEY);

        mAnonymousBlock = (CheckBoxPreference) findPreference(ANONYMOUS_BLOCK_KEY);
        mTreatment = (ListPreference) findPreference(TREATMENT_KEY);

        // All four preferences share this listener; onPreferenceChange dispatches on the
        // preference key.
        mOutgoingNumber.setOnPreferenceChangeListener(this);
        mOutgoingNumberBlock.setOnPreferenceChangeListener(this);

        mTreatment.setOnPreferenceChangeListener(this);
        mAnonymousBlock.setOnPreferenceChangeListener(this);

        mNumbers = new ArrayList<>();

        mPreferencesModel = new PrivacyPreferencesModel();

        // Disabled until receive numbers.
        mOutgoingNumber.setEnabled(false);

        // For a non-premier account the anonymous-call block and treatment stay disabled.
        checkAccountLevel();
        // Registered here so that the answers to the requests made in onResume reach this
        // fragment; the same five types are removed in unregisterObservers.
        registerObservers();
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a PreferencesDetailsActivity and throws
        // ClassCastException otherwise.
        mActivity = (PreferencesDetailsActivity) getActivity();
        setOnRefreshListner();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    protected void registerObservers()
    {
        super.registerObservers();

        final INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_RECEIVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_GET_NUMBERS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_IO_ERROR, this);
    }

    @Override
    protected void unregisterObservers()
    {
        super.unregisterObservers();
        final INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_RECEIVED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_GET_NUMBERS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_IO_ERROR, this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setTitle(R.string.preferences_privacy);
        final ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Preferences Privacy");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume requests the settings and the numbers again and resets the arrival flags.
        getPreferences();
    }

    @Override
    //@formatter:off
    public boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        // Returning true lets the preference library store the new value and update the widget;
        // false keeps the old value shown.
        boolean result = false;
        
        // A model that neither the server nor the cache filled has no account ID, so it does not
        // hold the server values yet.
        if (TextUtils.isEmpty(mPreferencesModel.getAccountID()))
        {
            return false;
        }
        
        // Keys come from the preferences_privacy resource; any other key leaves result false, so
        // the change is rejected.
        switch (preference.getKey())
        {
            case OUTGOING_NUMBER_BLOCK_KEY:
                result = saveNumberBlockPreference(preference, newValue);
                break;
                
            case NUMBER_KEY:
                result = saveNumberPreference(preference, newValue);
                break;
                
            case ANONYMOUS_BLOCK_KEY:
                result = saveAnonymousBlockPreference(preference, newValue);
                break;
                
            case TREATMENT_KEY:
                result = saveTreatmentPreference(preference, newValue);
                break;
        }
        
        return result;
    }
    
    @Override
    public boolean onNotificationReceived(final int notificationType, final Bundle bundle)
    {
        // Only the two server-error types fill this message; an I/O error stops the spinner
        // without a dialog.
        String errorMessage = "";

        // The spinner stops only once both events have arrived.
        if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_GET_NUMBERS)
        {
            // setNumbers builds the list only when the current model already holds a caller ID, so
            // the list depends on the preferences having been received first.
            setNumbers(bundle);
            mIsNumbersReceived = true;

            if (mIsPreferencesReceived)
            {
                mActivity.setRefreshing(false);
            }
        }
        else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_RECEIVED)
        {
            retrievePrefs(bundle);
            mIsPreferencesReceived = true;

            if (mIsNumbersReceived)
            {
                mActivity.setRefreshing(false);
            }
        }
        else if(notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR ||
                notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_ERROR)
        {
            // When the bundle is non-null, its parcel replaces the model, and the widgets are
            // redrawn from it below.
            retrievePrefs(bundle);
            mActivity.setRefreshing(false);
            errorMessage = getString(R.string.error_dlg_unable_to_connect_to_server);
        }
        else if(notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_IO_ERROR)
        {
            retrievePrefs(bundle);
            mActivity.setRefreshing(false);
        }
        
        // The dialog needs the host's fragment manager, so it is skipped while mActivity has not
        // been assigned.
        if (!errorMessage.isEmpty() && mActivity != null)
        {
            MaterialDialogFragment.createDialog(getString(R.string.error_dlg_title_connection_error), errorMessage, 
                    getString(R.string.ok), null, null).show(mActivity.getSupportFragmentManager());
        }

        // Runs for every notification type and redraws all widgets from the model. The check
        // covers a model left null when the bundle held no "data" parcel.
        if(mPreferencesModel != null)
        {
            setPrefValues();
        }

        return false;
    }
    //@formatter:on

    private void checkAccountLevel()
    {
        final IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        if (!accountManager.getCurrentAccount().isPremier())
        {
            mAnonymousBlock.setEnabled(false);
            mTreatment.setEnabled(false);
        }
    }

    private boolean saveNumberBlockPreference(final Preference preference, final Object newValue)
    {
        final IAccountPreferencesManager accountManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager(
                "account_prefs");

        // A CheckBoxPreference delivers its new state as a Boolean.
        mPreferencesModel.setBlockOutboundCallerID((Boolean) newValue);
        accountManager.updatePrivacyPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);

        return true;
    }

    private boolean saveNumberPreference(final Preference preference, final Object newValue)
    {
        final IAccountPreferencesManager accountManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager(
                "account_prefs");

        // The list shows formatted numbers, but the model stores the number with separators
        // stripped; for example "(555) 123-4567" is stored as "5551234567".
        mPreferencesModel.setOutboundCallerIDNumber(PhoneNumberUtils.stripSeparators(newValue.toString()));
        accountManager.updatePrivacyPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);

        return true;
    }

    private boolean saveAnonymousBlockPreference(final Preference preference, final Object newValue)
    {
        final IAccountPreferencesManager accountManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager(
                "account_prefs");

        mPreferencesModel.setBlockAnonymousCall((Boolean) newValue);
        accountManager.updatePrivacyPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);

        return true;
    }

    private boolean saveTreatmentPreference(final Preference preference, final Object newValue)
    {
        final IAccountPreferencesManager accountManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager(
                "account_prefs");

        // A ListPreference delivers the selected entry value as a String.
        mPreferencesModel.setAnonymousCallTreatment(newValue.toString());
        accountManager.updatePrivacyPreferencesAsync(mPreferencesModel);
        setSummary(preference, newValue);

        return true;
    }

    @Override
    protected void getPreferences()
    {
        super.getPreferences();
        final IAccountPreferencesManager accountManager = (IAccountPreferencesManager) ServiceManager.getInstance().getManager(
                "account_prefs");
        // Both requests are sent together; their answers arrive later as separate notifications,
        // in either order.
        accountManager.getPrivacyPreferencesAsync();
        accountManager.getPrivacyNumbersAsync();
        mIsPreferencesReceived = false;
        mIsNumbersReceived = false;
    }

    private void setNumbers(final Bundle bundle)
    {
        // Without a caller ID in the model, the list is left as it was, disabled since
        // onCreatePreferences unless an earlier call enabled it.
        final String currentOutgoingCallerId = mPreferencesModel.getOutboundCallerIDNumber();
        if(currentOutgoingCallerId != null)
        {
            mOutgoingNumber.setEnabled(true);
            
            final String[] outgoingEntries;

            final String formattedCurrentId = ContactUtils.formatNumber(currentOutgoingCallerId);

            // A null list in the bundle falls through to offering only the current caller ID.
            mNumbers = bundle.getStringArrayList("data");
            if (mNumbers != null)
            {
                final ArrayList<String> formattedNumbers = new ArrayList<>();

                for (final String number : mNumbers)
                {
                    // Null or empty entries are skipped; for example ["5551234567", "", null]
                    // yields one formatted entry.
                    if (!TextUtils.isEmpty(number))
                    {
                        formattedNumbers.add(ContactUtils.formatNumber(number));
                    }
                }

                final int numbersSize = formattedNumbers.size();

                // With no usable number, only the current ID is offered. Otherwise it is not added,
                // so the current ID may be missing from the list.
                if (numbersSize > 0)
                {
                    outgoingEntries = formattedNumbers.toArray(new String[numbersSize]);
                }
                else
                {
                    outgoingEntries = new String[] { formattedCurrentId };
                }
            }
            else
            {
                outgoingEntries = new String[] { formattedCurrentId };
            }

            // Entries and entry values are the same formatted strings, so the value the user picks
            // is formatted, and saveNumberPreference strips it again before saving.
            mOutgoingNumber.setEntries(outgoingEntries);
            mOutgoingNumber.setEntryValues(outgoingEntries);
            setOutgoingNumberSummary();
        }
    }

    private void retrievePrefs(final Bundle bundle)
    {
        if (bundle != null)
        {
            mPreferencesModel = bundle.getParcelable("data");
        }
    }

    private void setPrefValues()
    {
        mOutgoingNumberBlock.setChecked(mPreferencesModel.isBlockOutboundCallerID());
        mAnonymousBlock.setChecked(mPreferencesModel.isBlockAnonymousCall());

        mTreatment.setValue(mPreferencesModel.getAnonymousCallTreatment());

        final String outgoingNumber = mPreferencesModel.getOutboundCallerIDNumber();
        if(outgoingNumber != null)
        {
            // Formatted so that it matches one of the formatted entry values set in setNumbers.
            mOutgoingNumber.setValue(ContactUtils.formatNumber(mPreferencesModel.getOutboundCallerIDNumber()));
        }

        setOutgoingNumberSummary();
        
        // The treatment summary is set only for a non-empty value, while both checkbox summaries
        // are always refreshed.
        if (!TextUtils.isEmpty(mPreferencesModel.getAnonymousCallTreatment()))
        {
            setSummary(mTreatment, mPreferencesModel.getAnonymousCallTreatment());
        }

        setSummary(mOutgoingNumberBlock, mPreferencesModel.isBlockOutboundCallerID());
        setSummary(mAnonymousBlock, mPreferencesModel.isBlockAnonymousCall());
    }

    private void setOutgoingNumberSummary()
    {
        String outgoingNumber = mPreferencesModel.getOutboundCallerIDNumber();
        // A null or empty number leaves the previous summary in place.
        if (!TextUtils.isEmpty(outgoingNumber))
        {
            outgoingNumber = ContactUtils.formatNumber(outgoingNumber);
            setSummary(mOutgoingNumber, outgoingNumber);
        }
    }
}
