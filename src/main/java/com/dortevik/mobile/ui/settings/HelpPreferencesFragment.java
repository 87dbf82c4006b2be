/*
 * Builds the help screen with two actions: reporting an issue by email and calling support. The
 * report item opens a mail app with the support address, a subject and an HTML body of app,
 * device, OS and account details. The call item opens a dialog listing support numbers, and
 * tapping one opens the dialer with that number. The numbers come from two string arrays read once
 * in onCreatePreferences and matched by index. The screen is built in onCreatePreferences but only
 * attached in onActivityCreated, after the call item is removed on devices without telephony.
 */
package com.dortevik.mobile.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.utils.SystemUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;

public class HelpPreferencesFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceClickListener,
        AdapterView.OnItemClickListener  {

    /**
     * Keys must match those in R.xml.preferences_help; findPreference returns null for a missing
     * key, and the listener calls would then fail.
     */
    private static final String CALL_OOMA_KEY = "pref_call_ooma";
    private static final String REPORT_KEY = "pref_report_issue";

    private static final String SCREEN_KEY = "pref_help_screen";
    private static final String CATEGORY_KEY = "pref_help_category";
    private static final String COLON = ": ";
    private static final String BREAK = "<br/>";

    private Preference mPrefCall;
    private PreferenceScreen mPrefScreen;
    private PreferenceCategory mPrefCategory;

    /**
     * Parallel arrays: the dialog shows the entries and onItemClick dials the value at the same
     * position, so both arrays need the same length and order.
     */
    private String[] mSupportNumbersEntries;
    private String[] mSupportNumbersValues;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_help);

        mPrefScreen = (PreferenceScreen) findPreference(SCREEN_KEY);
        mPrefCategory = (PreferenceCategory) findPreference(CATEGORY_KEY);

        findPreference(REPORT_KEY).setOnPreferenceClickListener(this);

        mPrefCall = findPreference(CALL_OOMA_KEY);
        mPrefCall.setOnPreferenceClickListener(this);

        Resources res = getResources();
        mSupportNumbersEntries = res.getStringArray(R.array.support_numbers_entries);
        mSupportNumbersValues = res.getStringArray(R.array.support_numbers_values);

        // The hierarchy is detached here, and mPrefScreen keeps the reference used to reattach it
        // in onActivityCreated.
        setPreferenceScreen(null);

    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.preferences_help);
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager
                .getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Help");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Will remove PrefCall from Menu if not enabled call.
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().
                getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio; the call item is removed from its
        // category so it is never shown.
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            mPrefCategory.removePreference(mPrefCall);
        }

        setPreferenceScreen(mPrefScreen);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for any key, so the click counts as handled even for keys with no case.
        switch (preference.getKey()) {
            case REPORT_KEY:
                onReportClick();
                break;
            case CALL_OOMA_KEY:
                onCallOomaClick();
                break;
        }
        return true;
    }

    private void onReportClick() {
        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:" + getString(R.string.email_support)));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sbj_support));
        // Html.fromHtml turns the <br/>-joined body into styled text with real line breaks, and
        // that text is what the mail app receives.
        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(createEmailMessage()));

        Activity activity = getActivity();
        // This is the asl SystemUtils imported above; createEmailMessage names a different
        // SystemUtils by its full package to avoid the clash.
        if (!SystemUtils.startExternalActivity(activity, mailIntent)) {
            // Handle error of absence email applications
            Toast.makeText(activity, R.string.no_email_apps_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onCallOomaClick() {
        showChooseNumberDialog();
    }

    private String createEmailMessage() {
        IAccountManager accountManager = (IAccountManager) ServiceManager
                .getInstance().getManager("account");
        AccountModel account = accountManager.getCurrentAccount();
        // The body is HTML joined with <br/> and later run through Html.fromHtml, so values
        // containing markup characters are read as markup. It includes the app version code,
        // device, OS release and account login, left empty before login (Help opens from the
        // login screen too).
        String bodyText = getString(R.string.app_version_number) + COLON
                + com.dortevik.mobile.utilities.SystemUtils.getVersionCode(getActivity()) + BREAK
                + getString(R.string.device_model) + COLON
                + com.dortevik.mobile.utilities.SystemUtils.getDeviceName() + BREAK
                + getString(R.string.os_version) + COLON
                + Build.VERSION.RELEASE + BREAK
                + getString(R.string.user_phone) + COLON
                + (account != null ? account.getLogin() : "") + BREAK + BREAK;
        return bodyText;
    }


    /**
     * display dialog with list of support numbers
     */
    private void showChooseNumberDialog() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating against a throwaway LinearLayout with attachToRoot false lets the root's
        // layout parameters from XML be applied without attaching the view anywhere.
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.dialog_choose_ooma_number, new LinearLayout(activity), false);
        final ListView numbersList = (ListView) view
                .findViewById(R.id.support_numbers_list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity,  android.R.layout.simple_list_item_1 , mSupportNumbersEntries);
        numbersList.setAdapter(adapter);
        // Item clicks go to this fragment's onItemClick, whose position indexes
        // mSupportNumbersValues.
        numbersList.setOnItemClickListener(this);

        // The inflated list is passed as the dialog content, with only a cancel label.
        final MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                getString(R.string.choose_ooma_number_title),
                null, null, getString(R.string.cancel), view, null);
        dialog.show(activity.getSupportFragmentManager());
    }

    /**
     * automate calling to passed number
     *
     * @param number - number to call
     */
    private void callToNumber(String number) {
        // ACTION_DIAL only fills in the dialer and the user still places the call, so no call
        // permission is needed.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        callToNumber(mSupportNumbersValues[position]);
    }
}
