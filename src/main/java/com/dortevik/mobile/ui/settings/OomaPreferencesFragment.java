/*
 * Serves as the top-level settings menu and turns a click on each of its eight items into starting
 * another activity. Four items open PreferencesDetailsActivity with a PreferencesFragmentFactory
 * tag. Two open SettingsActivity or HelpActivity directly, and the last two open
 * PreferencesMoreActivity with the address of a bundled HTML page.
 */
package com.dortevik.mobile.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.fragments.PreferencesFragmentFactory;

public class OomaPreferencesFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener{

    /**
     * Each key must match a preference key in R.xml.preferences; a missing one makes
     * findPreference return null, and onCreatePreferences then fails.
     */
    private static final String VOICEMAIL_KEY = "voicemail_key";
    private static final String PRIVACY_KEY = "privacy_key";
    private static final String CALL_FORWARD_KEY = "call_forward_key";
    private static final String BLACK_LIST_KEY = "black_list_key";
    private static final String APP_SETTINGS_KEY = "app_settings_key";
    private static final String HELP_KEY = "help_key";
    private static final String LEGAL_KEY = "legal_key";
    private static final String ABOUT_KEY = "about_key";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        findPreference(VOICEMAIL_KEY).setOnPreferenceClickListener(this);
        findPreference(PRIVACY_KEY).setOnPreferenceClickListener(this);
        findPreference(CALL_FORWARD_KEY).setOnPreferenceClickListener(this);
        findPreference(BLACK_LIST_KEY).setOnPreferenceClickListener(this);
        findPreference(APP_SETTINGS_KEY).setOnPreferenceClickListener(this);
        findPreference(HELP_KEY).setOnPreferenceClickListener(this);
        findPreference(LEGAL_KEY).setOnPreferenceClickListener(this);
        findPreference(ABOUT_KEY).setOnPreferenceClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.preferences);
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager
                .getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("My Ooma");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Taken once, before the switch, for the two cases that build an Intent from it directly.
        final Context context = getContext();
        // Every branch starts an activity, and true is returned for all keys, unknown ones
        // included.
        switch (preference.getKey()) {
            case VOICEMAIL_KEY:
                startPreferecesDetailsActivity(PreferencesFragmentFactory.VOICEMAIL_TAG);
                break;
            case PRIVACY_KEY:
                startPreferecesDetailsActivity(PreferencesFragmentFactory.PRIVACY_TAG);
                break;
            case CALL_FORWARD_KEY:
                startPreferecesDetailsActivity(PreferencesFragmentFactory.CALL_FORWARD_TAG);
                break;
            case BLACK_LIST_KEY:
                startPreferecesDetailsActivity(PreferencesFragmentFactory.BLACK_LIST_TAG);
                break;
            case APP_SETTINGS_KEY:
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case HELP_KEY:
                startActivity(new Intent(context, HelpActivity.class));
                break;
            case LEGAL_KEY:
                showSettingsMoreActivity("file:///android_asset/legal.html");
                break;
            case ABOUT_KEY:
                showSettingsMoreActivity("file:///android_asset/about.html");
                break;
        }
        return true;
    }

    /**
     * The tag travels under the extra key "preferences_fragment"; changing either the key or the
     * tag constants changes what the started activity receives.
     */
    private void startPreferecesDetailsActivity(String fragmentTag) {
        Intent intent = new Intent(getActivity(), PreferencesDetailsActivity.class);
        intent.putExtra("preferences_fragment", fragmentTag);
        startActivity(intent);
    }

    /**
     * The page address travels under the extra key "local_url".
     */
    private void showSettingsMoreActivity(String localUrl) {
        Intent intent = new Intent(getActivity(), PreferencesMoreActivity.class);
        intent.putExtra("local_url", localUrl);
        startActivity(intent);
    }
}
