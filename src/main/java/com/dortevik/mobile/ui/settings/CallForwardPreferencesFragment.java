/*
 * Shows and edits the call forwarding settings for each direct number of the account, with a
 * toolbar spinner to choose the number. On resume, basic accounts get a fixed, disabled view built
 * from the login number. Other accounts request all settings asynchronously; the result comes back
 * as a notification, is kept as one model per number and is loaded into the preferences. Each edit
 * is either checked on a copy or applied to the current model, then written into the selected
 * number's list slot and, unless a rule blocks it, sent to the account preferences manager for
 * saving. The model list, the number list, the spinner and the selected position share one index,
 * and position 0 is the main number.
 */
package com.dortevik.mobile.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dortevik.android.asl.managers.AccountPreferencesManager;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.accountprefs.CallForwardingPreferencesModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.ToolbarHolder;
import com.dortevik.mobile.utilities.PhoneNumberFormattingTextWatcher;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.ArrayList;

public class CallForwardPreferencesFragment extends BasePreferenceFragment implements Preference
        .OnPreferenceClickListener, Preference.OnPreferenceChangeListener, MaterialDialogFragment.OnClickDialogListener,
        AdapterView.OnItemSelectedListener, INotificationManager.NotificationObserver {
    /**
     * Dialog tag for the external number editor; onDialogPositiveClick uses it to recognise that
     * dialog's confirm button.
     */
    private static final String CHANGE_EXT_NUMBER_TAG = "change_ext_number";

    /**
     * Numbers taken from each received model in list order, so entry i is the number of
     * mModelCallForwardList entry i. It stays null until the first data arrives, which is how
     * handleCallForwardingData tells a first load from a reload.
     */
    private ArrayList<String> mDirectNumbers;
    /**
     * One settings model per direct number, as received in the notification bundle;
     * updateCallForwardingPreferences replaces the slot of the selected number on every edit.
     */
    private ArrayList<CallForwardingPreferencesModel> mModelCallForwardList;
    /**
     * Index of the selected number in the spinner and in both lists; it is kept across stop and
     * start so the spinner reopens on the same number.
     */
    private int mCurrentNumberPosition;

    private static final int MAIN_NUMBER_POSITION = 0;

    // Keys
    private static final String SCREEN_KEY = "pref_callforward_screen";
    private static final String CATEGORY_KEY = "pref_callforward_category";
    private static final String RING_HOME_KEY = "pref_ring_home";
    private static final String RING_APP_KEY = "pref_ring_app";
    private static final String RING_EXTERNAL_KEY = "pref_ring_external";

    private static final String EXT_CATEGORY_KEY = "pref_external_category";
    private static final String EXTERNAL_NUMBER_KEY = "pref_external_number";
    private static final String EXTERNAL_PROMPT_KEY = "pref_external_prompt";
    private static final String COND_FORWARD_KEY = "pref_cond_forward";

    private PreferenceScreen mPrefScreen;
    private PreferenceCategory mPrefMainCategory;
    private PreferenceCategory mPrefExternalCategory;

    private CheckBoxPreference mPrefRingHome;
    private CheckBoxPreference mPrefRingApp;
    private CheckBoxPreference mPrefRingExternal;

    private Preference mPrefExtNumber;
    private CheckBoxPreference mExtPrompt;
    private ListPreference mCondForward;

    private TextInputLayout mExtNumberInput;

    /**
     * Model of the selected number, taken from the list on load or on selection; edits are applied
     * to it, and copies of it are sent for saving.
     */
    private CallForwardingPreferencesModel mCurrCallForwardModel;
    private DirectNumbersAdapter mAdapter;
    private PreferencesDetailsActivity mActivity;

    /**
     * True when the current account is not premier; such accounts get disabled ring options, no
     * external section and no server request.
     */
    private boolean mIsBasicAccount = false;

    private View mSpinnerContainer;


    /**
     * Validates the external number while it is typed and keeps the result as the error of the
     * input layout; onDialogPositiveClick reads that error to decide whether confirming is
     * allowed.
     */
    private final PhoneNumberFormattingTextWatcher mExtNumberWatcher =
            new PhoneNumberFormattingTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);

                    // Only digits, plus, hash and star are kept, so formatting characters added by
                    // the base watcher do not affect the checks.
                    String str = editable.toString().replaceAll("[^+#*0-9]", "");
                    if (str.length() == 0) {
                        // An empty field shows no error.
                        mExtNumberInput.setError(null);
                    } else if (!ContactUtils.isValidNumber(str)) {
                        CharSequence error = mExtNumberInput.getError();
                        String text = getString(R.string.invalid_number);
                        // The error is set only when a different message is showing, so each
                        // keystroke on an invalid number does not reset the same message.
                        if (error == null || !error.toString().equals(text)) {
                            mExtNumberInput.setError(text);
                        }
                    } else {
                        if (mDirectNumbers != null) {
                            for (String number : mDirectNumbers) {
                                // A typed number matches a direct number either exactly or, when
                                // longer than ten characters, after dropping its first character;
                                // for example "12223334444" becomes "2223334444" and is rejected
                                // if that is one of the account's numbers.
                                if (str.equals(number) || (str.length() > 10 && str.substring(1).equals(number))) {
                                    mExtNumberInput.setError(getString(R.string.cannot_forward_own_number));
                                    return;
                                }
                            }
                        }

                        mExtNumberInput.setError(null);
                    }
                    mExtNumberInput.invalidate();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // nothing
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // nothing
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        // Decided once, before any preference exists; getPreferences and initToolbar both branch
        // on it.
        mIsBasicAccount = !accountManager.getCurrentAccount().isPremier();
        // Registered here and removed in onDestroy, so notifications are handled even before
        // onActivityCreated has set mActivity.
        registerObservers();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_callforward);
        mPrefScreen = (PreferenceScreen) findPreference(SCREEN_KEY);
        mPrefMainCategory = (PreferenceCategory) findPreference(CATEGORY_KEY);
        mPrefExternalCategory = (PreferenceCategory) findPreference(EXT_CATEGORY_KEY);

        mPrefRingHome = (CheckBoxPreference) findPreference(RING_HOME_KEY);
        mPrefRingApp = (CheckBoxPreference) findPreference(RING_APP_KEY);
        mPrefRingExternal = (CheckBoxPreference) findPreference(RING_EXTERNAL_KEY);

        mPrefExtNumber = findPreference(EXTERNAL_NUMBER_KEY);
        mExtPrompt = (CheckBoxPreference) findPreference(EXTERNAL_PROMPT_KEY);
        mCondForward = (ListPreference) findPreference(COND_FORWARD_KEY);

        // Only these two listeners are attached here; the ring-app listener is attached in
        // loadFromModel for the main number, and the external-section listeners in
        // showExternalNumbersPrefs.
        mPrefRingHome.setOnPreferenceChangeListener(this);
        mPrefRingExternal.setOnPreferenceChangeListener(this);

        // The screen is detached so nothing shows until loadFromModel or
        // setPropertiesForBasicAccount attaches it again.
        setPreferenceScreen(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mActivity is set in onActivityCreated, which runs before onStart.
        initToolbar(mActivity, mDirectNumbers);

        ILoggerManager logger = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        logger.trackAnalyticsScreen("Preferences Forwarding");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen fetches the settings again for
        // non-basic accounts.
        getPreferences();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (PreferencesDetailsActivity) getActivity();
        setOnRefreshListner();
    }

    @Override
    protected void getPreferences() {
        if (mIsBasicAccount) {
            setPropertiesForBasicAccount();
            // No request is made for basic accounts, so the refresh indicator is stopped at once.
            mActivity.setRefreshing(false);
        } else {
            super.getPreferences();
            // The answer arrives later through onNotificationReceived with one of the call
            // forwarding notification types.
            getAllCallForwardingPreferencesAsync();
        }
    }

    /**
     * Inflates a new spinner container and adds it to the activity toolbar; onStop removes it.
     * The spinner starts on the number last selected, and is disabled for basic accounts, so they
     * stay on the login number.
     */
    private void initToolbar(Context context, ArrayList<String> numbers) {
        Toolbar toolbar = ((ToolbarHolder) context).getToolbar();
        LayoutInflater inflater = LayoutInflater.from(context);
        mSpinnerContainer = inflater.inflate(R.layout.layout_toolbar_spinner, toolbar, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        toolbar.addView(mSpinnerContainer, lp);

        // On the first start the number list is still null; handleCallForwardingData later fills
        // the adapter through updateItems.
        mAdapter = new DirectNumbersAdapter(mActivity, numbers);
        Spinner spinner = (Spinner) mSpinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(mAdapter);
        spinner.setSelection(mCurrentNumberPosition);
        spinner.setOnItemSelectedListener(this);

        if (mIsBasicAccount) {
            spinner.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Taken off the toolbar so the next onStart does not add a second spinner.
        ((ToolbarHolder) mActivity).getToolbar().removeView(mSpinnerContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    protected void registerObservers() {
        // Each type registered here is removed again in unregisterObservers. The three web request
        // errors have no branch of their own in onNotificationReceived and only stop the refresh
        // indicator.
        super.registerObservers();

        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVE_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR, this);
    }

    @Override
    protected void unregisterObservers() {
        super.unregisterObservers();
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVE_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR, this);
    }

    private void getAllCallForwardingPreferencesAsync() {
        AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                .getManager("account_prefs");
        accountPreferencesManager.getAllCallForwardingPreferencesAsync();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = false;

        String key = preference.getKey();
        switch (key) {
            case EXTERNAL_NUMBER_KEY:
                CharSequence csSummary = preference.getSummary();
                showChangeExtNumberDialog((csSummary != null) ? csSummary.toString() : null);
                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Builds the basic-account view from the login number: all three ring options are unchecked
     * and locked, the external section is removed, and the screen is attached.
     */
    private void setPropertiesForBasicAccount() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        String mainNumber = accountManager.getCurrentAccount().getLogin();
        mPrefMainCategory.setTitle(ContactUtils.formatNumber(mainNumber));

        mPrefRingHome.setEnabled(false);
        mPrefRingHome.setChecked(false);

        mPrefRingApp.setEnabled(false);
        mPrefRingApp.setChecked(false);

        mPrefRingExternal.setEnabled(false);
        mPrefRingExternal.setChecked(false);

        mPrefScreen.removePreference(mPrefExternalCategory);
        setPreferenceScreen(mPrefScreen);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        String key = preference.getKey();
        switch (key) {
            case RING_HOME_KEY:
                result = saveRingHomePreference(preference, newValue);
                break;

            case RING_APP_KEY:
                result = saveRingAppPreference(preference, newValue);
                break;

            case RING_EXTERNAL_KEY:
                result = saveRingExternalPreference(preference, newValue);
                break;

            case EXTERNAL_PROMPT_KEY:
                result = saveExtPromptPreference(preference, newValue);
                break;

            case COND_FORWARD_KEY:
                result = saveCondForwardPreference(preference, newValue);
                break;

            default:
                break;
        }

        return result;
    }

    private boolean saveRingHomePreference(Preference preference, Object newValue) {
        boolean result;

        boolean value = (boolean) newValue;
        // The change is first tried on a copy, so a rejected change leaves the current model
        // untouched.
        CallForwardingPreferencesModel tmpModel = new CallForwardingPreferencesModel(mCurrCallForwardModel);
        tmpModel.setRingHomePhone(value);

        if (isValidModel(tmpModel)) {
            setSummary(preference, value);
            mCurrCallForwardModel.setRingHomePhone(value);

            // The copy already holds the new value and is what gets stored and sent.
            updateCallForwardingPreferences(tmpModel);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean saveRingAppPreference(Preference preference, Object newValue) {
        boolean result;

        boolean value = (boolean) newValue;
        CallForwardingPreferencesModel tmpModel = new CallForwardingPreferencesModel(mCurrCallForwardModel);
        tmpModel.setRingMobileApp(value);

        if (isValidModel(tmpModel)) {
            setSummary(preference, value);
            mCurrCallForwardModel.setRingMobileApp(value);

            updateCallForwardingPreferences(tmpModel);

            // A dialog is shown only when turning the option on and only if SystemUtils returns
            // one; the analytics screen is logged only when it is shown.
            if (value) {
                MaterialDialogFragment dialog = SystemUtils.getRingAppDialog(mActivity, value);
                if (dialog != null) {
                    dialog.show(mActivity.getSupportFragmentManager());

                    ILoggerManager logger = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
                    logger.trackAnalyticsScreen("Enable Multi-Ring");
                }
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean saveRingExternalPreference(Preference preference, Object newValue) {
        boolean result;

        boolean value = (boolean) newValue;
        CallForwardingPreferencesModel tmpModel = new CallForwardingPreferencesModel(mCurrCallForwardModel);
        tmpModel.setRingExternalNumber(value);

        if (isValidModel(tmpModel)) {
            setSummary(preference, value);
            mCurrCallForwardModel.setRingExternalNumber(value);
            // The external section is added or removed to match the new state before saving, and
            // it resets the conditional mode as described in showExternalNumbersPrefs.
            showExternalNumbersPrefs(value);
            updateCallForwardingPreferences(new CallForwardingPreferencesModel(mCurrCallForwardModel));
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean saveExtPromptPreference(Preference preference, Object newValue) {
        // No isValidModel check is made, since the prompt and the mode do not change which ring
        // targets are on.
        mCurrCallForwardModel.setExtendedPrompt((boolean) newValue);
        setSummary(preference, newValue);
        updateCallForwardingPreferences(new CallForwardingPreferencesModel(mCurrCallForwardModel));

        return true;
    }

    private boolean saveCondForwardPreference(Preference preference, Object newValue) {
        mCurrCallForwardModel.setConditionalForward((String) newValue);
        setSummary(preference, newValue);
        // The prompt's enabled state follows the newly chosen mode at once.
        setEnableExtPrompt();
        updateCallForwardingPreferences(new CallForwardingPreferencesModel(mCurrCallForwardModel));

        return true;
    }

    /**
     * Showing the section also wires its listeners and gives the conditional mode a value from the
     * list. Hiding it only removes the category, and the mode is then set to "disabled" by
     * checkMode when the model is saved.
     */
    private void showExternalNumbersPrefs(boolean isShow) {
        if (isShow) {
            mPrefScreen.addPreference(mPrefExternalCategory);
            mPrefExtNumber.setOnPreferenceClickListener(this);
            mExtPrompt.setOnPreferenceChangeListener(this);
            mCondForward.setOnPreferenceChangeListener(this);

            String mode = mCurrCallForwardModel.getConditionalForward();
            // "disabled" is what checkMode stores while external ringing is off; when the section
            // shows again, the list falls back to the multi-ring value with the "always" label.
            if ("disabled".equals(mode)) {
                String defValue = getString(R.string.mode_value_multi_ring);
                mCondForward.setValue(defValue);
                mCondForward.setSummary(getString(R.string.mode_entry_always));

            } else {
                mCondForward.setValue(mode);
                mCondForward.setSummary(mCondForward.getEntry());
            }
            // The list value is written back so the model carries the same mode the list shows.
            mCurrCallForwardModel.setConditionalForward(mCondForward.getValue());
            setEnableExtPrompt();
        } else {
            mPrefScreen.removePreference(mPrefExternalCategory);
        }
    }

    /**
     * Shown by updateCallForwardingPreferences when only outage forwarding would remain, with no
     * permanent ring target.
     */
    private void showForwardingNeedPermanentDialog() {
        MaterialDialogFragment
                .createDialog(getString(R.string.forwarding_need_permanent), getString(R.string.ok), null)
                .show(mActivity.getSupportFragmentManager());
    }

    /**
     * Shown by isValidModel when a change would turn off all three ring targets.
     */
    private void showForwardingOptionsDialog() {
        MaterialDialogFragment.createDialog(getString(R.string.select_forwarding_options),
                getString(R.string.ok), null)
                .show(mActivity.getSupportFragmentManager());
    }

    /**
     * A new input layout is inflated on each open and stored in mExtNumberInput, so the watcher
     * and onDialogPositiveClick always work on the latest dialog.
     */
    private void showChangeExtNumberDialog(String prefString) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mExtNumberInput = (TextInputLayout) inflater.inflate(
                R.layout.dialog_change_ext_number, new LinearLayout(mActivity), false);
        mExtNumberInput.setErrorEnabled(true);

        EditText extNumberEditText = (EditText) mExtNumberInput.findViewById(R.id.ext_number_edit_text);
        extNumberEditText.addTextChangedListener(mExtNumberWatcher);
        // The watcher is added before the text is set, so a preloaded number is validated at once.
        if (!TextUtils.isEmpty(prefString)) {
            extNumberEditText.setText(prefString);
            extNumberEditText.setSelection(extNumberEditText.getText().length());
        }

        MaterialDialogFragment dialog = MaterialDialogFragment.
                createDialog(getString(R.string.change_ext_number), null,
                        getString(R.string.confirm), getString(R.string.cancel), mExtNumberInput, this);
        dialog.show(mActivity.getSupportFragmentManager(), CHANGE_EXT_NUMBER_TAG);
    }

    /**
     * At least one ring target must stay on: with app, home and external all off, the options
     * dialog is shown and false is returned.
     */
    private boolean isValidModel(CallForwardingPreferencesModel model) {
        boolean result = true;

        if (!model.isRingMobileApp() && !model.isRingHomePhone()
                && !model.isRingExternalNumber()) {
            showForwardingOptionsDialog();
            result = false;
        }

        return result;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        switch (tag) {
            case CHANGE_EXT_NUMBER_TAG:
                // Confirm does nothing while the input shows an error, so the dialog stays open
                // until the number is corrected or the dialog is cancelled.
                if (mExtNumberInput.getError() == null) {
                    EditText extNumberEditText = mExtNumberInput.getEditText();
                    if (extNumberEditText != null) {
                        String number = extNumberEditText.getText().toString();
                        mPrefExtNumber.setSummary(number);
                        // The summary keeps the typed formatting, while the model stores only
                        // digits, plus, hash and star.
                        mCurrCallForwardModel.setExternalNumber(number.replaceAll("[^+#*0-9]", ""));
                        updateCallForwardingPreferences(new CallForwardingPreferencesModel(mCurrCallForwardModel));
                    }
                    dialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // nothing
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is kept even if the data has not arrived yet, so handleCallForwardingData
        // and the next initToolbar use it.
        mCurrentNumberPosition = position;
        if (mModelCallForwardList != null && !mModelCallForwardList.isEmpty()) {
            mCurrCallForwardModel = mModelCallForwardList.get(position);
            loadFromModel(mCurrCallForwardModel);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // nothing
    }

    /**
     * Fills every preference from one model and reattaches the screen. Only the main number at
     * position 0 gets the ring-app option; for other numbers it is removed from the category.
     */
    private void loadFromModel(CallForwardingPreferencesModel model) {
        if (mCurrentNumberPosition == MAIN_NUMBER_POSITION) {
            mPrefMainCategory.addPreference(mPrefRingApp);
            mPrefRingApp.setOnPreferenceChangeListener(this);
            boolean isRingMobileApp = model.isRingMobileApp();
            setSummary(mPrefRingApp, isRingMobileApp);
        } else {
            mPrefMainCategory.removePreference(mPrefRingApp);
        }
        // The category title is the formatted number of the selected position.
        mPrefMainCategory.setTitle(ContactUtils.formatNumber(mDirectNumbers.get(mCurrentNumberPosition)));

        setSummary(mPrefRingHome, model.isRingHomePhone());
        boolean isRingExternalNumber = model.isRingExternalNumber();

        // The entries are built before showExternalNumbersPrefs sets the list value, because the
        // label it reads is looked up among the current entry values.
        prepareConditionalForward(model);
        setSummary(mPrefRingExternal, isRingExternalNumber);
        showExternalNumbersPrefs(isRingExternalNumber);
        mPrefExtNumber.setSummary(ContactUtils.formatNumber(
                model.getExternalNumber()));
        setSummary(mExtPrompt, model.isExtendedPrompt());
        setEnableExtPrompt();
        setPreferenceScreen(mPrefScreen);
    }

    /**
     * Entries and values are built in the same order so index i of both lists belongs together:
     * "always" is always first and network outage last, with a Nest entry between them only when
     * the model has a Nest state. For example, state "away" gives three entries and an empty state
     * gives two; an unknown state still adds the entry with an empty sub-label.
     */
    private void prepareConditionalForward(CallForwardingPreferencesModel model) {
        ArrayList<String> entriesList = new ArrayList<>();
        ArrayList<String> entryValuesList = new ArrayList<>();

        entriesList.add(getString(R.string.mode_entry_always));
        entryValuesList.add(getString(R.string.mode_value_multi_ring));

        String nestState = model.getNestState();
        if (!TextUtils.isEmpty(nestState)) {
            String subLabel = "";
            switch (nestState) {
                case "away":
                    subLabel = getString(R.string.nest_away);
                    break;

                case "auto_away":
                    subLabel = getString(R.string.nest_auto_away);
                    break;

                case "both":
                    subLabel = getString(R.string.nest_both);
                    break;
            }

            entriesList.add(getString(R.string.mode_entry_nest_away, subLabel));
            entryValuesList.add(getString(R.string.mode_value_nest_follow_me));
        }

        entriesList.add(getString(R.string.mode_entry_telo_offline));
        entryValuesList.add(getString(R.string.mode_value_network_outage));

        int size = entriesList.size();
        mCondForward.setEntries(entriesList.toArray(new CharSequence[size]));
        mCondForward.setEntryValues(entryValuesList.toArray(new CharSequence[size]));
    }

    /**
     * A null or empty list in the bundle leaves everything as it was.
     */
    private void handleCallForwardingData(Bundle data) {
        mModelCallForwardList = data.getParcelableArrayList("data");
        if (mModelCallForwardList != null && !mModelCallForwardList.isEmpty()) {
            if (mDirectNumbers == null) {
                // On the first load the main number is selected and the number list is built from
                // the models.
                mCurrentNumberPosition = MAIN_NUMBER_POSITION;
                mDirectNumbers = new ArrayList<>();
                for (CallForwardingPreferencesModel model : mModelCallForwardList) {
                    mDirectNumbers.add(model.getNumber());
                }
                mCurrCallForwardModel = mModelCallForwardList.get(mCurrentNumberPosition);
            } else {
                // A reload keeps the selected number unless the new list is shorter; for example,
                // position 3 with a two-number list goes back to 0.
                if (mCurrentNumberPosition >= mModelCallForwardList.size()) {
                    mCurrentNumberPosition = MAIN_NUMBER_POSITION;
                }
                mAdapter.clear();
                for (CallForwardingPreferencesModel model : mModelCallForwardList) {
                    mDirectNumbers.add(model.getNumber());
                }
                mCurrCallForwardModel = mModelCallForwardList.get(mCurrentNumberPosition);
            }

            // The spinner adapter gets the number list here on both paths, since initToolbar may
            // have built it before any data arrived.
            mAdapter.updateItems(mDirectNumbers);
            loadFromModel(mCurrCallForwardModel);
        }
    }

    private void updateCallForwardingPreferences(CallForwardingPreferencesModel model) {
        // The slot is replaced before the checks, so the list holds the edited model even when
        // nothing is sent.
        mModelCallForwardList.set(mCurrentNumberPosition, model);
        // External ringing without a number is not saved and only a toast is shown.
        if (model.isRingExternalNumber() && TextUtils.isEmpty(model.getExternalNumber())) {
            Toast.makeText(mActivity, R.string.forwarding_empty_number, Toast.LENGTH_SHORT).show();
        } else if (!model.isRingMobileApp() && !model.isRingHomePhone() && model.getConditionalForward().equalsIgnoreCase("network_outage")) {
            showForwardingNeedPermanentDialog();
        } else {
            // checkMode changes the model object that is then sent and that is now stored in the
            // list.
            checkMode(model);
            AccountPreferencesManager accountPreferencesManager = (AccountPreferencesManager) ServiceManager.getInstance()
                    .getManager("account_prefs");
            accountPreferencesManager.updateCallForwardingPreferencesAsync(model);
        }
    }

    private void checkMode(CallForwardingPreferencesModel model) {
        // With external ringing off, the conditional mode is stored as "disabled" whatever the
        // list shows.
        if (!model.isRingExternalNumber()) {
            model.setConditionalForward("disabled");
        }
    }

    private void setEnableExtPrompt() {
        // The extended prompt can be changed only while the mode list holds the multi-ring value.
        mExtPrompt.setEnabled(getString(R.string.mode_value_multi_ring)
                .equals(mCondForward.getValue()));
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        String errorMessage = "";
        if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED) {
            handleCallForwardingData(data);
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR) {
            errorMessage = getString(R.string.error_dlg_unable_to_connect_to_server);
            setEnableExtPrompt();
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVE_ERROR) {
            errorMessage = getString(R.string.error_dlg_unable_to_connect_to_server);
            handleCallForwardingData(data);
            setEnableExtPrompt();
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR) {
            handleCallForwardingData(data);
        }

        // The dialog and the refresh indicator need the activity, which is null until
        // onActivityCreated has run.
        if (!errorMessage.isEmpty() && mActivity != null) {
            MaterialDialogFragment.createDialog(getString(R.string.error_dlg_title_connection_error),
                    errorMessage, getString(R.string.ok), null, null)
                    .show(mActivity.getSupportFragmentManager());
        }

        if (mActivity != null) {
            mActivity.setRefreshing(false);
        }

        return false;
    }
}
