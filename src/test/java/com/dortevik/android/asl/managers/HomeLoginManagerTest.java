/*
 * Drives the login and account managers against StandInWebApiServer, which each test restarts from
 * its data file and stops afterwards. Each test registers observers for the notifications the
 * managers post, waits with TestSupport.await until they arrive, and then checks either the
 * server's stored account or the current AccountModel. The reset test stops the server partway
 * through to reach the connection-error path. The login test restarts the server from an edited
 * copy of the data file, so the server's call settings no longer match those accepted at the first
 * login.
 */
package com.dortevik.android.asl.managers;

import static com.dortevik.mobile.TestSupport.PASSWORD;
import static com.dortevik.mobile.TestSupport.PHONE;
import static com.dortevik.mobile.TestSupport.await;
import static com.dortevik.mobile.TestSupport.manager;
import static com.dortevik.mobile.TestSupport.observe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The login manager's password reset, what a login takes from the server's call settings, and
 * which stored account is current.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLoginManagerTest {

    @Before
    public void setUp() throws Exception {
        // Restarting from the data file means account changes the server made during one test do
        // not carry into the next.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // This also stops a server that a test restarted from a temporary copy of the data file.
        StandInWebApiServer.stop();
    }

    @Test
    public void resetPasswordAnswersSuccessOrError() {
        // As on the login screen: an account with the servers, nobody logged in.
        AccountModel account = new AccountModel();
        // The URL comes from the same string resource TestSupport.logIn uses, so the reset and the
        // login reach the same server.
        account.setOomaUrl(RuntimeEnvironment.getApplication().getString(R.string.service_production_web_url));
        ((IAccountManager) manager("account")).setCurrentAccount(account);
        ILoginManager login = manager("login");

        // The observer is registered before the call, so a notification that is posted quickly is
        // still recorded.
        List<Bundle> success = observe(NotificationType.PWD_RESET_SUCCESS);
        login.resetPassword(PHONE, "alex.sample@example.com");
        await(() -> !success.isEmpty());
        // The server marks the request on its account, which shows the reset reached it and was
        // not only answered on the device.
        assertTrue(StandInWebApiServer.getAccount().get("password_reset_requested").getAsBoolean());

        List<Bundle> error = observe(NotificationType.PWD_RESET_ERROR);
        login.resetPassword(PHONE, "someone@example.com");
        await(() -> !error.isEmpty());
        // An e-mail that does not match the account gives PWD_RESET_ERROR, with the server's
        // message under the "data" key.
        assertEquals("No account has this phone number and e-mail", error.get(0).getString("data"));

        // With the server stopped, the third reset cannot connect.
        StandInWebApiServer.stop();
        List<Bundle> noConnection = observe(NotificationType.PWD_RESET_CONNECTION_ERROR);
        login.resetPassword(PHONE, "alex.sample@example.com");
        await(() -> !noConnection.isEmpty());
        // Success still holds one entry, so the failed third attempt did not also post success.
        assertEquals(1, success.size());
    }

    @Test
    public void loginEnablesMobileCallingAndDropsTermsTheServerNoLongerHas() throws Exception {
        // Outbound calling is accepted first, so the current account holds accepted terms that the
        // second login should drop.
        TestSupport.logIn(AccountModel.CallMode.OUTBOUND);
        // The account's calling was switched off elsewhere since.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(StandInWebApiServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        // The copy starts from the default data file, not the running server's state, with mobile
        // calling switched off in every direction.
        JsonObject mobile = data.getAsJsonObject("mobile_call_settings").getAsJsonObject("ooma_mobile");
        mobile.addProperty("enabled", false);
        mobile.addProperty("inbound_enabled", false);
        mobile.addProperty("outbound_enabled", false);
        File file = File.createTempFile("webapi-account", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The server is started on the default port and serves the edited copy. The copy sits in a
        // temporary file that is removed when the JVM exits.
        StandInWebApiServer.start(StandInWebApiServer.DEFAULT_PORT, file.getPath());

        List<Bundle> results = observe(NotificationType.WEB_LOGIN);
        ((ILoginManager) manager("login")).login(PHONE, PASSWORD);
        await(() -> !results.isEmpty());

        // Code 200 in the parcelled LoginResult shows the web login succeeded despite the changed
        // call settings.
        assertEquals(200, ((LoginResult) results.get(0).getParcelable("NOTIFICATION_EXTRA_DATA")).getWebAuthCode());
        // Logging in switches mobile calling back on at the server.
        assertTrue(StandInWebApiServer.getAccount().getAsJsonObject("mobile_call_settings")
                .getAsJsonObject("ooma_mobile").get("enabled").getAsBoolean());
        AccountModel account = ((IAccountManager) manager("account")).getCurrentAccount();
        // Locally the account takes the server's earlier flags: mode DISABLED, with neither the
        // outbound terms nor the 911 terms accepted.
        assertEquals(AccountModel.CallMode.DISABLED, account.getCallingMode());
        assertFalse(account.isOutboundAccepted() || account.is911Accepted());
    }

    @Test
    public void anAccountAddedAfterALoginIsTheOneStoredAsCurrent() {
        // DISABLED skips the terms step, so one stored account is current before the second one is
        // added.
        TestSupport.logIn(AccountModel.CallMode.DISABLED);
        // The generic manager() result is assigned straight to AccountManager, which is the type
        // that offers addAccount and getCurrentAccountForceRequest here.
        AccountManager accounts = manager("account");
        AccountModel added = new AccountModel();
        added.setLogin("16505550101");
        assertTrue(accounts.addAccount(added));

        // The added account, not the logged-in one, comes back as the current account.
        assertEquals("16505550101", accounts.getCurrentAccountForceRequest().getLogin());
    }
}
