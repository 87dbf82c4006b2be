/*
 * Boots the app under Robolectric with native graphics, so views draw real pixels. It finds the
 * launcher activity from the package manager's launch intent and builds it through setup().
 * StandInWebApiServer is started first and stopped in a finally block, so a failed run leaves no
 * server running. show prints a screen's visible texts and writes its PNG. awaitNextScreen follows
 * a login to whatever activity it starts.
 */
package com.dortevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start command (README): boots the app in Robolectric the way Android does, the
 * Application from the manifest, then the launcher activity created and resumed, with the
 * stand-in web API server on this machine. Prints each screen's visible texts and writes a PNG
 * of it to target/start/. With -Dlogin=NUMBER -Dpassword=PASSWORD it also logs in with them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is started before any activity is built, so requests made while launching
        // reach it.
        StandInWebApiServer.start();
        // Contact queries under ContactsContract's authority are answered by
        // StandInContactsProvider.
        Robolectric.setupContentProvider(com.dortevik.stubs.contacts.StandInContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        try {
            // The launcher is resolved as the manifest declares it, and its class is then loaded
            // by name instead of being named in code.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>)
                    Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Five seconds of main-looper time let delayed posts from the launch run before the
            // screen is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            activity = show(activity, "launch");

            String login = System.getProperty("login");
            // The login runs only when the current screen has a login field. On any other screen
            // the property is ignored.
            if (login != null && activity.findViewById(R.id.login_field) != null) {
                ((EditText) activity.findViewById(R.id.login_field)).setText(login);
                ((EditText) activity.findViewById(R.id.password_field))
                        .setText(System.getProperty("password", ""));
                ((Button) activity.findViewById(R.id.login_button)).performClick();
                // When no new activity starts, awaitNextScreen returns the current one, so
                // after_login can picture the login screen again.
                activity = awaitNextScreen(activity);
                show(activity, "after_login");
            }
        } finally {
            StandInWebApiServer.stop();
        }
    }

    /** Runs the main looper while the managers work on their threads, then opens the next screen. */
    static Activity awaitNextScreen(Activity current) throws Exception {
        // Up to 100 rounds of 100 ms looper time plus a 50 ms sleep for background threads: ten
        // seconds of looper time and about five of real waiting before it gives up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Takes the next intent the activity started, or null when it has started none since
            // the last call.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>)
                        Class.forName(next.getComponent().getClassName());
                // The new activity is built from the started intent itself, so its extras reach
                // it.
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return activity;
            }
            Thread.sleep(50);
        }
        return current;
    }

    /** Prints the screen's visible texts and writes its PNG; returns the activity. */
    static Activity show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        System.out.print(texts);
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/start on first
        // use.
        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + png.getPath() + ")");
        return activity;
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty field still shows what it asks
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                // EditText is tested before Button; both are TextView subclasses, and anything
                // else is labelled as text.
                out.append("   [").append(view instanceof EditText ? "field" : view instanceof Button
                        ? "button" : "text").append("] ").append(shown).append('\n');
            }
        }
        // Children are visited depth first in child order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
