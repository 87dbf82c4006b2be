package com.dortevik.mobile.ui.login;

import static com.dortevik.mobile.TestSupport.await;
import static com.dortevik.mobile.TestSupport.manager;
import static com.dortevik.mobile.ui.login.LoginJobsTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.TermsActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the calling mode after logging in: the premier trial offer and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class CallingModeJobsTest {

    /**
     * The login screen built in setUp. The terms activity is built separately rather than
     * launched, so its results must be fed back into this activity by hand.
     */
    private LoginActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.DISABLED);
        // Logged in without a calling mode, the login screen shows the calling-mode choice.
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling runs whatever the activity posted while starting, so the radio group is in place
        // before a test clicks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void choosingOutboundAndAcceptingItsTermsOpensHome() {
        Intent terms = choose(R.id.calling_mode_radio_outbound_only);
        // The terms screen learns which terms to show from the mode's integer value in
        // EXTRA_TERMS. With -1 as the default, a missing extra fails the comparison.
        assertEquals(AccountModel.CallMode.OUTBOUND.getValue(), terms.getIntExtra(TermsActivity.EXTRA_TERMS, -1));

        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // The outbound terms, then the 911 disclaimer.
        assertEquals(termsActivity.getString(R.string.terms_outbound_title), termsActivity.getSupportActionBar().getTitle());
        termsActivity.findViewById(R.id.terms_accept_view).performClick();
        assertEquals(termsActivity.getString(R.string.terms_911_title), termsActivity.getSupportActionBar().getTitle());
        termsActivity.findViewById(R.id.terms_accept_view).performClick();
        // Accepting the last page saves the mode, and the activity finishes only after that work,
        // so the test waits on isFinishing instead of asserting at once.
        await(termsActivity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(termsActivity).getResultCode());
        AccountModel account = ((IAccountManager) manager("account")).getCurrentAccount();
        assertEquals(AccountModel.CallMode.OUTBOUND, account.getCallingMode());
        // Outbound alone needs the outbound terms and the 911 disclaimer but not the inbound
        // terms, so exactly those two flags are set.
        assertTrue(account.isOutboundAccepted() && account.is911Accepted() && !account.isInboundAccepted());
        // The save must reach the server too, whose account JSON keeps the flags under
        // mobile_call_settings and then ooma_mobile.
        JsonObject mobile = StandInWebApiServer.getAccount().getAsJsonObject("mobile_call_settings")
                .getAsJsonObject("ooma_mobile");
        assertTrue(mobile.get("outbound_enabled").getAsBoolean());
        assertFalse(mobile.get("inbound_enabled").getAsBoolean());

        // The terms activity was built on its own, so its result is handed to the login screen by
        // hand. With RESULT_OK the login screen goes on to the home screen.
        shadowOf(mActivity).receiveResult(terms, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receivingCallsOnABasicAccountStartsThePremierTrialFirst() {
        // Inbound on a Basic account needs Premier, so picking it shows the trial offer and does
        // not start the terms screen yet.
        click(R.id.calling_mode_radio_inbound_only);
        assertEquals(mActivity.getString(R.string.dlg_premier_trial_text), dialogMessage());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        pressPositive();
        // Accepting the offer calls the server, and the success dialog replacing the offer marks
        // the end of that call.
        await(() -> mActivity.getString(R.string.dlg_premier_trial_success).equals(dialogMessage()));
        JsonObject subscriptions = StandInWebApiServer.getAccount().getAsJsonObject("services")
                .getAsJsonObject("subscriptions");
        assertEquals("Premier", subscriptions.getAsJsonObject("tier").get("title").getAsString());
        // The server records the level the trial started from, which here is the account's Basic
        // level.
        assertEquals("Basic", subscriptions.get("trial_from_level").getAsString());
        assertTrue(((IAccountManager) manager("account")).getCurrentAccount().isPremier());

        // Dismissing the success dialog is what goes on to start the inbound terms screen.
        pressPositive();
        ShadowActivity.IntentForResult terms = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(AccountModel.CallMode.INBOUND.getValue(), terms.intent.getIntExtra(TermsActivity.EXTRA_TERMS, -1));

        // A premier account's terms screen also fetches the call forwarding settings before it closes.
        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms.intent).setup().get();
        assertEquals(termsActivity.getString(R.string.terms_inbound_title), termsActivity.getSupportActionBar().getTitle());
        termsActivity.findViewById(R.id.terms_accept_view).performClick();
        await(termsActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(termsActivity).getResultCode());
        assertEquals(AccountModel.CallMode.INBOUND,
                ((IAccountManager) manager("account")).getCurrentAccount().getCallingMode());
    }

    @Test
    public void aDeclinedOrFailedTrialLeavesTheChoiceOpen() throws Exception {
        // The group is held so the test can check that declining unchecks the clicked radio.
        // RadioGroup reports -1 when nothing is checked.
        RadioGroup group = mActivity.findViewById(R.id.calling_mode_radio_group);
        // Inbound and outbound also needs the trial, so this click brings up the offer, which is
        // then declined with the negative button.
        click(R.id.calling_mode_radio_inbound_and_outbound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, group.getCheckedRadioButtonId());

        // A server that no longer knows the session refuses the trial.
        TestSupport.startServer();
        click(R.id.calling_mode_radio_inbound_only);
        pressPositive();
        // The refused trial ends on the error dialog, leaving the account non-Premier and no terms
        // screen started.
        await(() -> mActivity.getString(R.string.dlg_premier_trial_error).equals(dialogMessage()));
        assertFalse(((IAccountManager) manager("account")).getCurrentAccount().isPremier());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void termsThatCannotBeSavedCanBeRetriedOrDeclined() throws Exception {
        Intent terms = choose(R.id.calling_mode_radio_outbound_only);
        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // The first accept only moves from the outbound terms to the 911 page. The save is sent on
        // the second accept.
        termsActivity.findViewById(R.id.terms_accept_view).performClick();
        // The server is started afresh between the two pages, so the save sent by the second
        // accept is expected to fail.
        TestSupport.startServer();
        termsActivity.findViewById(R.id.terms_accept_view).performClick();

        await(() -> termsActivity.getString(R.string.terms_failed_to_accept).equals(dialogMessage()));
        // After the failure the accept button is enabled again and the screen stays open for a
        // retry, while the stored mode is still DISABLED.
        assertTrue(termsActivity.findViewById(R.id.terms_accept_view).isEnabled());
        assertFalse(termsActivity.isFinishing());
        assertEquals(AccountModel.CallMode.DISABLED,
                ((IAccountManager) manager("account")).getCurrentAccount().getCallingMode());

        // Declining closes the screen with RESULT_CANCELED, and nothing was saved.
        termsActivity.findViewById(R.id.terms_decline_view).performClick();
        assertTrue(termsActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(termsActivity).getResultCode());
    }

    @Test
    public void aModeWhoseTermsWereAllAcceptedIsSavedAfterARotation() {
        // Logging in again with INBOUND_AND_OUTBOUND marks every terms page as already accepted.
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // Outbound only: its terms and the 911 disclaimer were accepted already, so no page shows.
        Intent terms = new Intent(mActivity, TermsActivity.class)
                .putExtra(TermsActivity.EXTRA_TERMS, AccountModel.CallMode.OUTBOUND.getValue());
        ActivityController<TermsActivity> controller = Robolectric.buildActivity(TermsActivity.class, terms).setup();
        // Recreating the activity, as a rotation would, checks that the rebuilt screen still saves
        // the mode when accepted.
        controller.recreate();
        TermsActivity termsActivity = controller.get();
        termsActivity.findViewById(R.id.terms_accept_view).performClick();
        await(termsActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(termsActivity).getResultCode());
        assertEquals(AccountModel.CallMode.OUTBOUND,
                ((IAccountManager) manager("account")).getCurrentAccount().getCallingMode());
    }

    /**
     * Clicks a calling-mode radio, then idles the main looper so the dialog or activity start
     * posted by the click has happened before the caller checks it.
     */
    private void click(int radioId) {
        ((RadioButton) mActivity.findViewById(radioId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a mode that needs no trial; gives the terms screen's intent, started for result. */
    private Intent choose(int radioId) {
        click(radioId);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code shows the screen was started for result with the code the calling-mode
        // fragment declares.
        assertEquals(CallingModeFragment.TERMS_REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /**
     * Presses the positive button of the newest dialog and idles the looper. It fails with a cast
     * or null error if that dialog is not an AlertDialog or no dialog was shown.
     */
    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
