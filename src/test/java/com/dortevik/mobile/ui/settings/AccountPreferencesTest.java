/*
 * Robolectric tests that open each account settings screen and check three things: what loads from
 * the StandInWebApiServer account, what each tap or choice saves back, and which changes are
 * refused. Each screen test calls open with a fragment tag. It then acts through click or choose,
 * waits with await on lists from observe that collect save and load notifications, and finally
 * reads the server's account JSON through server or forwarding. Because open stores the activity
 * controller in mController, dialogSays, toolbarSpinners, externalNumberDialog and the lifecycle
 * calls all need open to come first. Tests that never call premier run on a basic account.
 */
package com.dortevik.mobile.ui.settings;

import static com.dortevik.mobile.TestSupport.await;
import static com.dortevik.mobile.TestSupport.manager;
import static com.dortevik.mobile.TestSupport.observe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.accountprefs.SystemPreferencesModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.fragments.PreferencesFragmentFactory;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's settings screens (voicemail, privacy, call forwarding, blacklists), each loaded
 * from the stand-in web API server and saved back to it, and the system settings, which have no
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferencesTest {

    /**
     * Replaced on each open call. It holds the last opened PreferencesDetailsActivity, whose
     * fragment manager and toolbar the helpers search.
     */
    private ActivityController<PreferencesDetailsActivity> mController;

    /**
     * Every test starts with a running server and an account logged in for incoming and outgoing
     * calls. The account keeps its starting level unless premier raises it.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @After
    public void tearDown() {
        // Some tests stop the server before this runs.
        StandInWebApiServer.stop();
    }

    @Test
    public void drawerSettingsListOpensEachScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Selecting the drawer item the way a tap would. The idle call that follows runs the
        // posted fragment transaction, without which findFragmentById would not yet see the
        // settings list.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.preferences));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) home.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertTrue(list instanceof OomaPreferencesFragment);

        // Each row holds a preference key, the class of the activity its click must start, and the
        // fragment tag that activity must receive. The last four rows expect null because
        // getStringExtra returns null when the extra is absent.
        String[][] rows = {
                {"voicemail_key", PreferencesDetailsActivity.class.getName(), PreferencesFragmentFactory.VOICEMAIL_TAG},
                {"privacy_key", PreferencesDetailsActivity.class.getName(), PreferencesFragmentFactory.PRIVACY_TAG},
                {"call_forward_key", PreferencesDetailsActivity.class.getName(), PreferencesFragmentFactory.CALL_FORWARD_TAG},
                {"black_list_key", PreferencesDetailsActivity.class.getName(), PreferencesFragmentFactory.BLACK_LIST_TAG},
                {"app_settings_key", SettingsActivity.class.getName(), null},
                {"help_key", HelpActivity.class.getName(), null},
                {"legal_key", PreferencesMoreActivity.class.getName(), null},
                {"about_key", PreferencesMoreActivity.class.getName(), null}};
        for (String[] row : rows) {
            list.findPreference(row[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each row checks only the
            // intent from its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(row[1], next.getComponent().getClassName());
            assertEquals(row[2], next.getStringExtra(PreferencesDetailsActivity.EXTRA_FRAGMENT_TAG));
        }
    }

    @Test
    public void voicemailPickupTimeAndForwardToEmail() {
        // Raising the account to premier is what leaves the e-mail forwarding box enabled, as
        // voicemailRules shows for a basic account.
        premier();
        VoicemailPreferencesFragment screen = open(PreferencesFragmentFactory.VOICEMAIL_TAG);
        ListPreference pickup = (ListPreference) screen.findPreference("voicemail_pickup_time");
        CheckBoxPreference email = (CheckBoxPreference) screen.findPreference("voicemail_forward_to_my_email");
        // Until the first load arrives the list holds no server value, so the test waits for the
        // loaded pickup time before checking or changing anything.
        await(() -> "24".equals(pickup.getValue()));
        assertFalse(email.isChecked());
        assertTrue(email.isEnabled());

        // Registered before the first change, so each saved change adds one bundle and the waits
        // can count them as 1 and then 2.
        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVED);
        choose(pickup, "42");
        await(() -> saved.size() == 1);
        click(email);
        await(() -> saved.size() == 2);
        JsonObject stored = server("voicemail_settings");
        assertEquals(42, stored.get("pickup_time").getAsInt());
        // The e-mail forwarding box is stored in the server's monitoring member, so checking it
        // turns that member true.
        assertTrue(stored.get("monitoring").getAsBoolean());
    }

    @Test
    public void voicemailRules() {
        // A basic account cannot forward voicemail to e-mail; a change made offline snaps back to
        // the value last loaded, and one connection dialog tells why.
        VoicemailPreferencesFragment screen = open(PreferencesFragmentFactory.VOICEMAIL_TAG);
        ListPreference pickup = (ListPreference) screen.findPreference("voicemail_pickup_time");
        await(() -> "24".equals(pickup.getValue()));
        assertFalse(screen.findPreference("voicemail_forward_to_my_email").isEnabled());

        // With the server stopped, the save fails with an IO error notification instead of a saved
        // one.
        StandInWebApiServer.stop();
        List<Bundle> failed = observe(NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_IO_ERROR);
        choose(pickup, "60");
        await(() -> !failed.isEmpty());
        assertEquals("24", pickup.getValue());
        assertTrue(dialogSays(R.string.error_dlg_unable_to_connect_to_server));
        // Counts dialog fragments so that a second, duplicate connection dialog would fail the
        // test.
        assertEquals(1, mController.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MaterialDialogFragment).count());
    }

    @Test
    public void systemSettingsSavedOfflineReportAnError() {
        // The system settings have no screen, so this test drives the preferences manager
        // directly.
        IAccountPreferencesManager preferences = manager("account_prefs");
        SystemPreferencesModel system = preferences.getSystemPreferences();
        StandInWebApiServer.stop();
        List<Bundle> failed = observe(NotificationType.ACCOUNT_PREFERENCES_SYSTEM_SAVE_ERROR);
        // The unchanged model is saved, and only the arrival of the error notification is checked.
        preferences.updateSystemPreferencesAsync(system);
        await(() -> !failed.isEmpty());
    }

    @Test
    public void privacyCallerIdOutgoingNumberAndAnonymousCalls() {
        premier();
        PrivacyPreferencesFragment screen = open(PreferencesFragmentFactory.PRIVACY_TAG);
        ListPreference number = (ListPreference) screen.findPreference("privacy_number");
        // The number list becomes enabled and fills with two entries once privacy and the
        // account's numbers have loaded. The summary shows the number formatted, while the server
        // stores plain digits, as the later assertion shows.
        await(() -> number.isEnabled() && number.getEntries().length == 2);
        assertEquals("(650) 555-0100", number.getSummary().toString());

        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVED);
        click(screen.findPreference("privacy_outgoing_number_block"));
        await(() -> saved.size() == 1);
        // Choosing entry 1 picks the second number. Its digits, without formatting, are what the
        // server stores as default_outgoing_number.
        choose(number, number.getEntryValues()[1].toString());
        await(() -> saved.size() == 2);
        click(screen.findPreference("privacy_anonymous_call_block"));
        await(() -> saved.size() == 3);
        choose((ListPreference) screen.findPreference("privacy_treatment"), "busy");
        await(() -> saved.size() == 4);

        // Four changes give four saves, and the anonymous-call settings end up in a nested object
        // with enabled and treatment members.
        JsonObject stored = server("privacy");
        assertTrue(stored.get("block_outgoing_caller_id").getAsBoolean());
        assertEquals("6505550101", stored.get("default_outgoing_number").getAsString());
        assertTrue(stored.getAsJsonObject("anonymous_call_block").get("enabled").getAsBoolean());
        assertEquals("busy", stored.getAsJsonObject("anonymous_call_block").get("treatment").getAsString());
    }

    @Test
    public void privacyRules() throws Exception {
        // Basic accounts see anonymous-call blocking greyed out; a save the server refuses (here
        // its session is gone) shows the error and puts back the stored values.
        PrivacyPreferencesFragment screen = open(PreferencesFragmentFactory.PRIVACY_TAG);
        CheckBoxPreference block = (CheckBoxPreference) screen.findPreference("privacy_outgoing_number_block");
        // The number list becoming enabled is the sign that the first load has finished.
        await(() -> ((ListPreference) screen.findPreference("privacy_number")).isEnabled());
        assertFalse(screen.findPreference("privacy_anonymous_call_block").isEnabled());
        assertFalse(screen.findPreference("privacy_treatment").isEnabled());

        TestSupport.startServer();
        // Registered after the server restart, so only the refused save of the following click can
        // fill it.
        List<Bundle> failed = observe(NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR);
        click(block);
        await(() -> !failed.isEmpty());
        // The box goes back to the stored unchecked value after the refused save.
        assertFalse(block.isChecked());
        assertTrue(dialogSays(R.string.error_dlg_unable_to_connect_to_server));
    }

    @Test
    public void callForwardingRingTargetsExternalNumberPromptAndCondition() {
        premier();
        CallForwardPreferencesFragment screen = openForwarding();
        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED);
        // The home row is stored as ring_local. Switching it off and on again gives saves 1 and 2,
        // and switching the app row off gives save 3.
        click(screen.findPreference("pref_ring_home"));
        await(() -> saved.size() == 1);
        assertFalse(forwarding(0).get("ring_local").getAsBoolean());
        click(screen.findPreference("pref_ring_home"));
        await(() -> saved.size() == 2);
        click(screen.findPreference("pref_ring_app"));
        await(() -> saved.size() == 3);
        assertTrue(forwarding(0).get("ring_local").getAsBoolean());
        assertFalse(forwarding(0).get("ring_app").getAsBoolean());

        // With no external number set yet, switching the external row on only shows a toast and
        // saves nothing, so the save count stays at 3 until the dialog is confirmed.
        click(screen.findPreference("pref_ring_external"));
        assertTrue(ShadowToast.showedToast(string(R.string.forwarding_empty_number)));
        MaterialDialogFragment dialog = externalNumberDialog(screen);
        ((EditText) dialog.getDialog().findViewById(R.id.ext_number_edit_text)).setText("4155550123");
        // Calls the screen's positive-button handler directly instead of tapping the dialog
        // button. One confirm both stores the number and turns ring_external on, as save 4.
        screen.onDialogPositiveClick(dialog);
        await(() -> saved.size() == 4);
        assertTrue(forwarding(0).get("ring_external").getAsBoolean());
        assertEquals("4155550123", forwarding(0).get("external_number").getAsString());

        click(screen.findPreference("pref_external_prompt"));
        await(() -> saved.size() == 5);
        assertTrue(forwarding(0).get("external_prompt").getAsBoolean());
        ListPreference condition = (ListPreference) screen.findPreference("pref_cond_forward");
        // The network_outage condition is stored as the mode, and with it the prompt row becomes
        // disabled.
        choose(condition, "network_outage");
        await(() -> saved.size() == 6);
        assertEquals("network_outage", forwarding(0).get("mode").getAsString());
        assertFalse(screen.findPreference("pref_external_prompt").isEnabled());
    }

    @Test
    public void callForwardingPerNumberFromTheToolbarSpinner() {
        premier();
        CallForwardPreferencesFragment screen = openForwarding();
        // The toolbar spinner has one entry per account number, and selecting position 1 switches
        // the screen to the second number.
        Spinner spinner = toolbarSpinners().get(0);
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        // Idling lets the spinner's selection callback run and rebuild the screen before the title
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(650) 555-0101", screen.findPreference("pref_callforward_category").getTitle().toString());
        // The second number's screen has no app row, so findPreference returns null.
        assertEquals(null, screen.findPreference("pref_ring_app"));
        // The number rings only at home, and the only ring target cannot be turned off.
        CheckBoxPreference home = (CheckBoxPreference) screen.findPreference("pref_ring_home");
        click(home);
        // The box stays checked and a dialog explains that at least one ring target must be
        // chosen.
        assertTrue(home.isChecked());
        assertTrue(dialogSays(R.string.select_forwarding_options));

        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED);
        click(screen.findPreference("pref_ring_external"));
        MaterialDialogFragment dialog = externalNumberDialog(screen);
        ((EditText) dialog.getDialog().findViewById(R.id.ext_number_edit_text)).setText("4155550123");
        screen.onDialogPositiveClick(dialog);
        await(() -> saved.size() == 1);
        // The external number is saved on entry 1 of call_forwarding only. Entry 0 keeps its empty
        // number.
        assertEquals("4155550123", forwarding(1).get("external_number").getAsString());
        assertEquals("", forwarding(0).get("external_number").getAsString());

        // Leaving the screen and coming back keeps one spinner in the toolbar, on the same number.
        List<Bundle> received = observe(NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED);
        // Stopping and restarting the activity reloads forwarding, which is why the test waits for
        // the received notification. The assertions then check that no second spinner was added
        // and that the selection and title stayed on the second number.
        mController.pause().stop().start().resume();
        await(() -> !received.isEmpty());
        assertEquals(1, toolbarSpinners().size());
        assertEquals(1, toolbarSpinners().get(0).getSelectedItemPosition());
        assertEquals("(650) 555-0101", screen.findPreference("pref_callforward_category").getTitle().toString());
    }

    @Test
    public void callForwardingRules() {
        premier();
        CallForwardPreferencesFragment screen = openForwarding();
        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED);
        // Forwarding one's own number, or a number that is not valid, cannot be confirmed.
        click(screen.findPreference("pref_ring_external"));
        MaterialDialogFragment dialog = externalNumberDialog(screen);
        // The EditText sits in a frame inside the TextInputLayout, so two getParent calls reach
        // the layout that shows the error.
        EditText field = dialog.getDialog().findViewById(R.id.ext_number_edit_text);
        // The own number is still recognised when written with a leading country code and
        // punctuation.
        field.setText("1 (650) 555-0101");
        assertEquals(string(R.string.cannot_forward_own_number),
                ((TextInputLayout) field.getParent().getParent()).getError().toString());
        // Confirming while the field shows an error is ignored, and so is confirming the later
        // two-digit entry.
        screen.onDialogPositiveClick(dialog);
        field.setText("12");
        assertEquals(string(R.string.invalid_number),
                ((TextInputLayout) field.getParent().getParent()).getError().toString());
        screen.onDialogPositiveClick(dialog);
        // Passing through await with an always-true condition comes before the check that no save
        // was reported and that ring_external stayed off.
        await(() -> true);
        assertTrue(saved.isEmpty());
        assertFalse(forwarding(0).get("ring_external").getAsBoolean());

        // Forwarding only while the home service is offline needs the home phone or the app too.
        field.setText("4155550123");
        screen.onDialogPositiveClick(dialog);
        await(() -> saved.size() == 1);
        choose((ListPreference) screen.findPreference("pref_cond_forward"), "network_outage");
        await(() -> saved.size() == 2);
        // With home switched off, the app row is the only other target, so save 3 keeps the app
        // on.
        click(screen.findPreference("pref_ring_home"));
        await(() -> saved.size() == 3);
        // Switching the app off as well would leave only the external number under the outage
        // condition, so a dialog refuses it. No save follows, and ring_app stays true.
        click(screen.findPreference("pref_ring_app"));
        assertTrue(dialogSays(R.string.forwarding_need_permanent));
        assertTrue(forwarding(0).get("ring_app").getAsBoolean());
        // Turning the external number off sends the condition as disabled.
        click(screen.findPreference("pref_ring_home"));
        await(() -> saved.size() == 4);
        // Home back on is save 4, and turning external off is save 5, which also sends the mode as
        // disabled.
        click(screen.findPreference("pref_ring_external"));
        await(() -> saved.size() == 5);
        assertFalse(forwarding(0).get("ring_external").getAsBoolean());
        assertEquals("disabled", forwarding(0).get("mode").getAsString());
    }

    @Test
    public void callForwardingLockedForBasicAccounts() {
        CallForwardPreferencesFragment screen = open(PreferencesFragmentFactory.CALL_FORWARD_TAG);
        // For a basic account the category title carries the +1 prefix. The test reads it right
        // after setup, with no wait.
        assertEquals("+1 (650) 555-0100", screen.findPreference("pref_callforward_category").getTitle().toString());
        assertFalse(screen.findPreference("pref_ring_home").isEnabled());
        // A basic account has no external number row, and its toolbar spinner is disabled.
        assertEquals(null, screen.findPreference("pref_external_number"));
        assertFalse(toolbarSpinners().get(0).isEnabled());
    }

    @Test
    public void blacklistsOnOffAndTreatment() {
        premier();
        BlackListPreferencesFragment screen = open(PreferencesFragmentFactory.BLACK_LIST_TAG);
        CheckBoxPreference community = (CheckBoxPreference) screen.findPreference("black_list_community_status");
        ListPreference expanded = (ListPreference) screen.findPreference("black_list_expanded_treatment");
        // Waits until the loaded values arrive: community on and the expanded treatment set to
        // busy.
        await(() -> community.isChecked() && "busy".equals(expanded.getValue()));
        // The summary shows the entry text that matches the stored value busy.
        assertEquals("Play a busy signal", expanded.getSummary().toString());

        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_SAVED);
        // Four changes give four saves: community off, expanded on, expanded treatment disconnect,
        // and personal treatment voicemail. The personal list was never clicked and stays enabled.
        click(community);
        await(() -> saved.size() == 1);
        click(screen.findPreference("black_list_expanded_status"));
        await(() -> saved.size() == 2);
        choose(expanded, "disconnect");
        await(() -> saved.size() == 3);
        choose((ListPreference) screen.findPreference("black_list_personal_treatment"), "voicemail");
        await(() -> saved.size() == 4);

        // The server keeps the three blacklists under a settings object, with one member each.
        JsonObject stored = server("blacklist").getAsJsonObject("settings");
        assertFalse(stored.getAsJsonObject("community_blacklist").get("enabled").getAsBoolean());
        assertTrue(stored.getAsJsonObject("nomorobo_blacklist").get("enabled").getAsBoolean());
        assertEquals("disconnect", stored.getAsJsonObject("nomorobo_blacklist").get("treatment").getAsString());
        assertEquals("voicemail", stored.getAsJsonObject("personal_blacklist").get("treatment").getAsString());
        assertTrue(stored.getAsJsonObject("personal_blacklist").get("enabled").getAsBoolean());
    }

    @Test
    public void blacklistsLockedForBasicAccounts() {
        // Registered before the screen opens, so any load would be seen. A basic account must get
        // none, and every box stays disabled and unchecked.
        List<Bundle> received = observe(NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED);
        BlackListPreferencesFragment screen = open(PreferencesFragmentFactory.BLACK_LIST_TAG);
        for (String key : new String[] {"black_list_community_status", "black_list_expanded_status",
                "black_list_personal_status"}) {
            assertFalse(screen.findPreference(key).isEnabled());
            assertFalse(((CheckBoxPreference) screen.findPreference(key)).isChecked());
        }
        assertFalse(screen.findPreference("black_list_personal_treatment").isEnabled());
        TestSupport.await(() -> true);
        assertTrue(received.isEmpty());
    }

    @Test
    public void changesWaitForTheFirstLoad() {
        // A screen opened while the server is away holds no values of the account; a change made
        // then is refused, as sending it would overwrite the other settings with defaults.
        premier();
        // A snapshot of the whole server account. Comparing it at the end proves that no screen
        // wrote anything.
        JsonObject before = StandInWebApiServer.getAccount();
        // One list collects saves of all three screens, because none may arrive.
        List<Bundle> saved = observe(NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_SAVED,
                NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVED, NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVED);
        String[][] screens = {
                {PreferencesFragmentFactory.BLACK_LIST_TAG, "black_list_community_status"},
                {PreferencesFragmentFactory.VOICEMAIL_TAG, "voicemail_forward_to_my_email"},
                {PreferencesFragmentFactory.PRIVACY_TAG, "privacy_anonymous_call_block"}};
        for (String[] screen : screens) {
            // The server is made unavailable before each screen opens, so the first load reports
            // back without the account's values.
            StandInWebApiServer.setUnavailable(true);
            // A fresh list for each screen, so the count of 2 below refers to this screen's loads
            // only.
            List<Bundle> received = observe(NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED,
                    NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_RECEIVED, NotificationType.ACCOUNT_PREFERENCES_PRIVACY_RECEIVED);
            PreferenceFragmentCompat fragment = open(screen[0]);
            await(() -> !received.isEmpty());
            // The server is back before the click, so the refusal comes from the screen itself,
            // with the box left unchecked.
            StandInWebApiServer.setUnavailable(false);
            click(fragment.findPreference(screen[1]));
            assertFalse(((CheckBoxPreference) fragment.findPreference(screen[1])).isChecked());
            // Loading again, after any save, shows the account's values.
            mController.pause().resume();
            // Pausing and resuming triggers a second load, which brings the received count to 2
            // before the next screen.
            await(() -> received.size() == 2);
        }
        assertTrue(saved.isEmpty());
        assertEquals(before, StandInWebApiServer.getAccount());
    }

    /** Sets the account's level to premier through the trial offer, as SettingsFragment does. */
    private static void premier() {
        // Registered before the activation, so the success notification cannot be missed.
        List<Bundle> done = observe(NotificationType.ACC_LVL_UPD_SUCCESS);
        ((IAccountManager) manager("account")).activateTrialPremier();
        await(() -> !done.isEmpty());
    }

    /** Opens PreferencesDetailsActivity with the fragment tag, as the settings list does. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesDetailsActivity.class)
                .putExtra(PreferencesDetailsActivity.EXTRA_FRAGMENT_TAG, tag);
        // setup runs the activity through create, start and resume. The fragment is then looked up
        // under the tag passed in the extra.
        mController = Robolectric.buildActivity(PreferencesDetailsActivity.class, intent).setup();
        return (T) mController.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** What a list's dialog does when a choice is tapped. */
    private static void choose(ListPreference preference, String value) {
        // callChangeListener returns true when there is no listener or when the listener accepts
        // the value. setValue is then called only in that case, and it does not call the listener
        // again, so each choice saves at most once.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private static void click(Preference preference) {
        // performClick runs the preference's own click handling, which toggles a checkbox and
        // notifies its listener, or starts the screen's click handler.
        preference.performClick();
    }

    private static JsonObject server(String member) {
        // Reads the server's current account each time, so it shows whatever the last save stored.
        return StandInWebApiServer.getAccount().getAsJsonObject(member);
    }

    /** Whether a dialog of the open screen shows the text. */
    private boolean dialogSays(int text) {
        // Idling first lets any dialog shown through a posted transaction reach the fragment
        // manager before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        String expected = string(text);
        // A dialog matches when any of its argument values equals the resolved string of the given
        // resource.
        for (Fragment fragment : mController.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDialogFragment
                    && fragment.getArguments().keySet().stream()
                    .anyMatch(key -> expected.equals(fragment.getArguments().get(key)))) {
                return true;
            }
        }
        return false;
    }

    private CallForwardPreferencesFragment openForwarding() {
        CallForwardPreferencesFragment screen = open(PreferencesFragmentFactory.CALL_FORWARD_TAG);
        // Waits until the category exists and shows the first number. String.valueOf turns a title
        // that has not loaded yet into the text null instead of failing.
        await(() -> screen.findPreference("pref_callforward_category") != null
                && "(650) 555-0100".equals(String.valueOf(screen.findPreference("pref_callforward_category").getTitle())));
        return screen;
    }

    private static JsonObject forwarding(int index) {
        // The index follows the order of the account's numbers, with 0 for the first number shown
        // by the spinner.
        return StandInWebApiServer.getAccount().getAsJsonArray("call_forwarding").get(index).getAsJsonObject();
    }

    private List<Spinner> toolbarSpinners() {
        Toolbar toolbar = mController.get().getToolbar();
        List<Spinner> spinners = new ArrayList<>();
        // Searches each direct child of the toolbar for the spinner id, so a duplicate spinner
        // added on resume would be counted.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View spinner = toolbar.getChildAt(i).findViewById(R.id.toolbar_spinner);
            if (spinner != null) {
                spinners.add((Spinner) spinner);
            }
        }
        return spinners;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks the external number row and gives its dialog. */
    private MaterialDialogFragment externalNumberDialog(CallForwardPreferencesFragment screen) {
        // The click posts the dialog, and the idle call lets it be added under the
        // change_ext_number tag before the lookup.
        click(screen.findPreference("pref_external_number"));
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialogFragment) mController.get().getSupportFragmentManager()
                .findFragmentByTag("change_ext_number");
    }
}
