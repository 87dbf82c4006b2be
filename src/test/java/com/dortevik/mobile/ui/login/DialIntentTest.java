package com.dortevik.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.fragments.HomeFragmentFactory;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A tel: number handed to the login screen by another app opens the keypad with that number once
 * the user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialIntentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void numberDialedBeforeLoginOpensTheKeypadAfterLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tel(Intent.ACTION_DIAL)).setup().get();
        // Two seconds of looper time let the login screen's delayed start-up run. The screen stays
        // open because nobody is logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(login.isFinishing());

        // TestSupport logs in without the form, and a home screen built with no intent extras must
        // then pick up the stored number.
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        assertKeypadShows(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    @Test
    public void numberCalledWhenLoggedInGoesStraightToTheKeypad() {
        TestSupport.logIn(AccountModel.CallMode.OUTBOUND);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tel(Intent.ACTION_CALL)).setup().get();
        // With a user already logged in, the login screen forwards during setup and finishes, so
        // no idling is needed first.
        assertTrue(login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertKeypadShows(Robolectric.buildActivity(HomeActivity.class, home).setup().get());
    }

    @Test
    public void relaunchFromRecentsDropsThePendingNumber() {
        Robolectric.buildActivity(LoginActivity.class, tel(Intent.ACTION_VIEW)).setup();
        IPreferenceManager preferences = TestSupport.manager("preference");
        // The number is stored as the plain digits taken from the tel: URI.
        assertEquals("4155550123", preferences.getString("dial_action", ""));

        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents, whose intent still
        // carries the old data. The stored number is therefore removed, not renewed.
        Intent recents = tel(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Robolectric.buildActivity(LoginActivity.class, recents).setup();
        assertEquals("", preferences.getString("dial_action", ""));
    }

    private static Intent tel(String action) {
        // setClass aims the intent at LoginActivity so Robolectric can build that activity from it
        // with the given action and data.
        return new Intent(action, Uri.parse("tel:4155550123"))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    private static void assertKeypadShows(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(HomeFragmentFactory.KEYPAD_TAG));
        String digits = ((EditText) home.findViewById(R.id.number_txt)).getText().toString();
        // Non-digits are stripped because the field may show the number formatted.
        assertEquals("4155550123", digits.replaceAll("[^0-9]", ""));
        // The stored number is cleared once it has been shown, so a later start does not dial it
        // again.
        assertEquals("", ((IPreferenceManager) TestSupport.manager("preference")).getString("dial_action", ""));
    }
}
