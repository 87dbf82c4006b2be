/*
 * Registers the HockeyApp update and crash managers for an activity, but only when SystemUtils
 * returns a non-empty app key. Crash registration happens at most once per application for the
 * login screen and once for the home screen, tracked by flags on the application object; other
 * activities are ignored.
 */
package com.dortevik.mobile.utilities;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppHelper {
    public static void registerUpdateManager(Activity activity) {
        String hockeyapp_id = SystemUtils.getHockeyAppKey();
        if (!TextUtils.isEmpty(hockeyapp_id)) {
            UpdateManager.register(activity, hockeyapp_id);
        }
    }

    public static void registerCrashManager(Activity activity) {
        OomaMobileApp app = (OomaMobileApp) activity.getApplication();
        // The flag is set after register returns, even when the key was empty and nothing was
        // registered.
        if (activity instanceof LoginActivity && !app.isCrashManagerRegisteredOnLogin()) {
            register(activity);
            app.onCrashManagerRegisteredOnLogin();
        } else if (activity instanceof HomeActivity && !app.isCrashManagerRegisteredOnHome()) {
            register(activity);
            app.onCrashManagerRegisteredOnHome();
        }
    }

    private static void register(Context context) {
        String hockeyapp_id = SystemUtils.getHockeyAppKey();
        if (!TextUtils.isEmpty(hockeyapp_id)) {
            CrashManager.register(context, hockeyapp_id, new CrashListener());
        }
    }
}
