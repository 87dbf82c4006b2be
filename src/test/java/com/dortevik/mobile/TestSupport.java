package com.dortevik.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the app's tests: the stand-in web API server's account, and waiting for the
 * managers, which work on their own threads and post back to the main looper.
 */
public final class TestSupport {

    /** The stand-in server's account (stubs/webapi-account.json), as a user types it. */
    public static final String PHONE = "6505550100";
    public static final String PASSWORD = "Garden2024";

    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private TestSupport() {
    }

    /** Starts the stand-in web API server afresh, with the data file's state. */
    public static void startServer() throws Exception {
        StandInWebApiServer.stop();
        StandInWebApiServer.start();
    }

    public static <T> T manager(String name) {
        @SuppressWarnings("unchecked")
        T manager = (T) ServiceManager.getInstance().getManager(name);
        return manager;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number ('*' and digits) on the home screen's keypad. */
    public static void type(Activity home, String number) {
        for (char c : number.toCharArray()) {
            home.findViewById(c == '*' ? R.id.star : KEYS[c - '0']).performClick();
        }
    }

    /** Records the notifications of the given types that the managers post. */
    public static List<Bundle> observe(int... types) {
        final List<Bundle> received = new ArrayList<>();
        INotificationManager notifications = manager("notification");
        for (int type : types) {
            notifications.registerObserver(type, (id, data) -> {
                received.add(data == null ? new Bundle() : data);
                return false;
            });
        }
        return received;
    }

    /**
     * Logs in as the login screen does (the account with the production servers, then the login
     * manager), then sets the calling mode as the terms screen does, unless it is DISABLED.
     */
    public static AccountModel logIn(AccountModel.CallMode mode) {
        Context context = RuntimeEnvironment.getApplication();
        IAccountManager accounts = manager("account");
        AccountModel account = new AccountModel();
        account.setOomaUrl(context.getString(R.string.service_production_web_url));
        account.setHost(context.getString(R.string.service_production_sip_domain));
        accounts.setCurrentAccount(account);

        List<Bundle> login = observe(INotificationManager.NotificationType.WEB_LOGIN);
        ((ILoginManager) manager("login")).login(PHONE, PASSWORD);
        await(() -> !login.isEmpty());
        assertTrue(((ILoginManager) manager("login")).isLoggedIn());
        if (mode != AccountModel.CallMode.DISABLED) {
            List<Bundle> terms = observe(INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS);
            accounts.updateCallingMode(mode);
            await(() -> !terms.isEmpty());
        }
        return accounts.getCurrentAccount();
    }
}
