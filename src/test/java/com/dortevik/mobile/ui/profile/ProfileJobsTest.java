package com.dortevik.mobile.ui.profile;

import static com.dortevik.mobile.TestSupport.PASSWORD;
import static com.dortevik.mobile.TestSupport.PHONE;
import static com.dortevik.mobile.TestSupport.await;
import static com.dortevik.mobile.TestSupport.manager;
import static com.dortevik.mobile.ui.login.LoginJobsTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.fragments.HomeFragmentFactory;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.mobile.ui.login.LoginJobsTest;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen's jobs: changing the password and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * The home screen that hosts the profile fragment and shows its dialogs.
     */
    private HomeActivity mHome;
    private ProfileFragment mProfile;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.OUTBOUND);
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView navigation = mHome.findViewById(R.id.navigation);
        // Selecting the item directly runs the handler a tap would run. Idling then commits the
        // fragment change so the fragment can be found by its tag.
        mHome.onNavigationItemSelected(navigation.getMenu().findItem(R.id.profile));
        shadowOf(Looper.getMainLooper()).idle();
        mProfile = (ProfileFragment) mHome.getSupportFragmentManager()
                .findFragmentByTag(HomeFragmentFactory.PROFILE_TAG);
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void changingThePasswordSavesItOnTheServer() {
        Dialog dialog = openPasswordDialog("Wrong2024x", "Meadow2025");
        pressPositive();
        // A wrong current password keeps the dialog open and sends nothing.
        assertTrue(dialog.isShowing());
        // The server still holds the old password, so no change was sent.
        assertEquals(PASSWORD, StandInWebApiServer.getAccount().get("password").getAsString());

        // Pasted whole, the right password is taken as typed.
        ((EditText) dialog.findViewById(R.id.currPswEditText)).setText(PASSWORD);
        // With all three fields now valid, the change is sent and its outcome appears as a new
        // message dialog.
        pressPositive();

        await(() -> mHome.getString(R.string.password_change_success).equals(dialogMessage()));
        // The new password is saved in both places, on the server and in the current account.
        assertEquals("Meadow2025", StandInWebApiServer.getAccount().get("password").getAsString());
        assertEquals("Meadow2025", ((IAccountManager) manager("account")).getCurrentAccount().getPassword());
    }

    @Test
    public void aPasswordTheServerRefusesIsKept() throws Exception {
        TestSupport.startServer();
        openPasswordDialog(PASSWORD, "Meadow2025");
        pressPositive();

        await(() -> mHome.getString(R.string.password_change_error).equals(dialogMessage()));
        // A refused change leaves the stored password as it was.
        assertEquals(PASSWORD, ((IAccountManager) manager("account")).getCurrentAccount().getPassword());
    }

    @Test
    public void loggingOutGoesBackToTheLoginScreenAndTheUserCanLogInAgain() {
        // The logout preference first asks for confirmation, and only the positive button logs
        // out.
        mProfile.findPreference("pref_logout").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mHome.getString(R.string.logout_dialog_message), dialogMessage());
        pressPositive();

        // Logout finishes the home screen only after its work is done, so the test waits for that
        // before reading the login intent it started.
        await(mHome::isFinishing);
        Intent next = shadowOf(mHome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(((ILoginManager) manager("login")).isLoggedIn());

        // The login screen is built from the intent the home screen started, as the system would
        // build it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginJobsTest.logIn(login, PHONE, PASSWORD);
        // The stored account keeps its calling mode, so it goes straight home.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((ILoginManager) manager("login")).isLoggedIn());
    }

    private Dialog openPasswordDialog(String current, String newPassword) {
        mProfile.findPreference("pref_change_password").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.currPswEditText, current);
        type(dialog, R.id.newPswEditText, newPassword);
        type(dialog, R.id.confirmPswEditText, newPassword);
        return dialog;
    }

    /** Types the text a key at a time. */
    private static void type(Dialog dialog, int fieldId, String text) {
        EditText field = dialog.findViewById(fieldId);
        // Clearing first replaces any earlier text so a field can be retyped. Appending one
        // character at a time makes each keystroke a separate text change.
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Presses the newest dialog's positive button and idles the looper so the work posted by its
     * handler has run.
     */
    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
