/*
 * Robolectric tests for three screens that need no account screen loads: the app settings screen
 * (SIP transport and calling mode), the help screen, and the legal and about web pages. Each test
 * starts with a running server, which is stopped after it. Only the settings test logs in, so the
 * help and page tests run without an account.
 */
package com.dortevik.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** The app settings (calling mode and SIP transport), help, and the legal and about pages. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsAndHelpTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void settingsChangeTransportRestartsSipAndCallingMode() {
        // The calling-mode summary depends on the logged-in account's mode, so this test logs in
        // first.
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_details_container);
        ListPreference transport = (ListPreference) screen.findPreference("settings_transport");
        ListPreference mode = (ListPreference) screen.findPreference("settings_calling_mode");
        assertEquals("Incoming and outgoing calls", mode.getSummary().toString());

        Application app = RuntimeEnvironment.getApplication();
        // Calling the change listener directly applies the transport without a list dialog. The
        // account then holds TCP, and the last broadcast asks the SIP service to restart.
        assertTrue(transport.callChangeListener("TCP"));
        IAccountManager accounts = TestSupport.manager("account");
        assertEquals(AccountModel.TRANSPORT.TCP, accounts.getCurrentAccount().getTransport());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.dortevik.mobile.sip.service.ACTION_SIP_REQUEST_RESTART",
                sent.get(sent.size() - 1).getAction());
        assertEquals("TCP", transport.getSummary().toString());

        // Outgoing calls only: its terms are accepted, so the mode is applied at once.
        mode.callChangeListener("Outgoing calls only");
        // The calling mode is applied asynchronously, so the test waits for the account to report
        // OUTBOUND before it reads the summary.
        TestSupport.await(() -> accounts.getCurrentAccount().getCallingMode() == AccountModel.CallMode.OUTBOUND);
        assertEquals("Outgoing calls only", mode.getSummary().toString());
    }

    @Test
    public void helpBeforeLoginEmailsAndCallsSupport() {
        // The telephony shadow reports a GSM phone before the help activity is built.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_details_container);

        screen.findPreference("pref_report_issue").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Both outcomes are accepted. Clicking the report row starts a mailto intent when one can
        // be started, and shows the no-email-apps toast when none can.
        if (mail != null) {
            assertEquals("mailto:support@example.com", mail.getDataString());
        } else {
            assertTrue(org.robolectric.shadows.ShadowToast.showedToast(activity.getString(R.string.no_email_apps_message)));
        }

        screen.findPreference("pref_call_ooma").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The call row shows a dialog listing support numbers. Tapping item 1 starts a dial intent
        // for that entry, not a direct call.
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.support_numbers_list);
        shadowOf(numbers).performItemClick(1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12015550101", dial.getDataString());
    }

    @Test
    public void legalAndAboutPages() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesMoreActivity.class)
                .putExtra(PreferencesMoreActivity.EXTRA_LOCAL_URL, PreferencesMoreActivity.URL_LEGAL);
        PreferencesMoreActivity activity = Robolectric.buildActivity(PreferencesMoreActivity.class, intent)
                .setup().get();
        // The legal page is loaded by URL, and the assets open call fails with an exception if
        // legal.html is missing.
        assertEquals(PreferencesMoreActivity.URL_LEGAL,
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        activity.getAssets().open("legal.html").close();
        assertEquals(activity.getString(R.string.preferences_legal), activity.getSupportActionBar().getTitle());

        // The about page is shown with the version name and code of the manifest filled in.
        intent.putExtra(PreferencesMoreActivity.EXTRA_LOCAL_URL, PreferencesMoreActivity.URL_ABOUT);
        activity = Robolectric.buildActivity(PreferencesMoreActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL();
        assertTrue(data.data, data.data.contains("Version 4.2 (build 175418)"));
        assertEquals(activity.getString(R.string.preferences_about), activity.getSupportActionBar().getTitle());
    }
}
