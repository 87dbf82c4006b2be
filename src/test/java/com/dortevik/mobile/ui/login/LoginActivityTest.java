/*
 * Checks that the app's launcher entry leads to the login form. It checks the application class,
 * the launch intent the package manager resolves, and that the login field, password field and
 * button are visible after the start-up wait. No server is started, since the test only looks at
 * the form.
 */
package com.dortevik.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void appStartsToItsLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof OomaMobileApp);
        // The package name must match the manifest's for the launch intent to resolve. A null
        // intent would fail on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortevik.mobile");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Five seconds of looper time let the start-up step finish so the form shows. isShown is
        // true only when a view and all its parents are visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        EditText login = activity.findViewById(R.id.login_field);
        EditText password = activity.findViewById(R.id.password_field);
        Button button = activity.findViewById(R.id.login_button);
        assertTrue(login.isShown() && password.isShown() && button.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
    }
}
