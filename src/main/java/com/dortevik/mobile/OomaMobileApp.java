/*
 * Sets up the application process and tracks whether the app is in the foreground or background.
 * On creation it registers activity lifecycle callbacks, forces the US locale, initializes the
 * ServiceManager, subscribes to logout notifications, starts analytics tracking and starts the
 * call manager. The lifecycle callbacks keep the current activity and use a delayed check after
 * each pause to detect backgrounding. That switches the call manager's background mode, and on
 * return to the foreground a remote config sync may be requested. A logout that arrives while
 * backgrounded closes the app's activities and may post an auto-logout notification.
 */
package com.dortevik.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.managers.interfaces.ISyncManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.analytics.AnalyticsEventsObserver;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.mobile.utilities.DateUtils;
import com.dortevik.mobile.utilities.NotificationUtils;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class OomaMobileApp extends Application
    implements INotificationManager.NotificationObserver {
    /**
     * Delay in milliseconds between a pause and the background check; a resume inside this window
     * keeps the app counted as foreground.
     */
    private static final int ACTIVITY_RESUMED_TIMEOUT = 1000;
    /**
     * Starts true so the first resumed activity counts as entering the foreground and runs
     * onAppGoesForeground.
     */
    private boolean isInBackground = true;
    /**
     * Held weakly so the application does not keep a finished activity alive; set on every resume
     * and cleared on logout.
     */
    private WeakReference<Activity> mCurrentActivity;
    /**
     * Cleared on every pause and set on every resume; the delayed check after a pause reads a
     * still-null value as no activity having resumed in time.
     */
    private String mCurrentActivityName;
    /**
     * Both crash-manager flags are only set to true by their callers and are never reset within
     * this class.
     */
    private boolean isCrashManagerRegisteredOnLogin;
    private boolean isCrashManagerRegisteredOnHome;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        DateUtils.getInstance().initWithContext(getApplicationContext());

        // Force the US locale for the app resources
        Configuration conf = getBaseContext().getResources().getConfiguration();
        conf.locale = Locale.US;
        getBaseContext().getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        // Force the US locale for the system resources
        Configuration systemConf = Resources.getSystem().getConfiguration();
        systemConf.locale = Locale.US;
        Resources.getSystem().updateConfiguration(systemConf, Resources.getSystem().getDisplayMetrics());
        // Also sets the JVM default locale, so formatting calls without an explicit locale use US
        // conventions too.
        Locale.setDefault(Locale.US);

        SystemUtils.initiateAppParams(getApplicationContext());
        ServiceManager serviceManager = ServiceManager.getInstance();
        // Must run before any getManager call here or in the lifecycle callbacks, which all depend
        // on this initialization.
        serviceManager.initWithAppContext(getApplicationContext(), ServiceManager.ServiceConfig.MOBILE);

        INotificationManager notificationManager = (INotificationManager) serviceManager
            .getManager("notification");
        // From here on, logout notifications reach onNotificationReceived below.
        notificationManager.registerObserver(INotificationManager.NotificationType.LOGOUT, this);

        new AnalyticsEventsObserver(getApplicationContext()).registerToTrackAnalyticsEvents();

        ICallManager callManager = (ICallManager) serviceManager.getManager("call");
        callManager.start();
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        if (notificationType == INotificationManager.NotificationType.LOGOUT) {
            onLogoutEventReceived();
        }
        // Returns false for every type, including LOGOUT.
        return false;
    }

    private void onLogoutEventReceived() {
        // A logout while the app is in the foreground does nothing here.
        if (isInBackground) {
            if (mCurrentActivity != null) {
                Activity activity = mCurrentActivity.get();
                if (activity != null) {
                    // Cleared before finishing so a second logout cannot try to finish the same
                    // activity again.
                    mCurrentActivity = null;
                    ActivityCompat.finishAffinity(activity);
                    // If the login screen was the current activity, no auto-logout notification is
                    // posted.
                    if (activity instanceof LoginActivity) {
                        return;
                    }
                }
            }
            // Also reached when no activity reference is held or the referenced activity has been
            // collected.
            NotificationUtils.showAutoLogoutNotification(this);
        }
    }

    private void onAppGoesBackground() {
        OomaLog.i("Application goes to the background mode.");
        ((ICallManager) ServiceManager.getInstance().getManager("call"))
            .setBackgroundModeEnabled(true);
    }

    private void onAppGoesForeground() {
        OomaLog.i("Application goes to the foreground mode.");
        ((ICallManager) ServiceManager.getInstance().getManager("call"))
            .setBackgroundModeEnabled(false);
        checkNewApp();
    }

    /**
     * Requests the remote config only when logged in, the account exists, its calling mode is not
     * DISABLED and the call manager reports no active call. It syncs when the stored view time is
     * 0 or falls on a different UTC day; for example, stored 23:30 UTC and now 00:10 UTC the next
     * day give different DAY_OF_YEAR values, so it syncs.
     */
    private void checkNewApp() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");
        if (loginManager.isLoggedIn()) {
            IAccountManager accountManager = (IAccountManager) serviceManager.getManager("account");
            AccountModel account = accountManager.getCurrentAccount();
            if (account != null && account.getCallingMode() != AccountModel.CallMode.DISABLED) {
                ICallManager callManager = (ICallManager) serviceManager.getManager("call");
                if (!callManager.isActiveOomaCall()) {
                    IPreferenceManager preferenceManager = (IPreferenceManager) serviceManager
                        .getManager("preference");
                    long newAppDlgViewTime = preferenceManager
                        .getLong("key_new_app_dialog_view_time", 0);
                    boolean shouldSync = false;
                    // Both calendars use UTC, so the day comparison does not depend on the device
                    // time zone.
                    TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
                    Calendar currentTime = Calendar.getInstance(timeZoneUTC);
                    if (newAppDlgViewTime == 0) {
                        shouldSync = true;
                    } else {
                        Calendar viewTime = Calendar.getInstance(timeZoneUTC);
                        viewTime.setTimeInMillis(newAppDlgViewTime);
                        // Compares the year and the day of the year, so the same date in another
                        // year also syncs.
                        shouldSync = currentTime.get(Calendar.YEAR) != viewTime.get(Calendar.YEAR)
                            || currentTime.get(Calendar.DAY_OF_YEAR) !=
                            viewTime.get(Calendar.DAY_OF_YEAR);
                    }
                    if (shouldSync) {
                        ISyncManager syncManager = (ISyncManager) serviceManager
                            .getManager("sync");
                        // Asynchronous, so the foreground transition is not blocked waiting for
                        // the config.
                        syncManager.getConfigAsync();
                    }
                }
            }
        }
    }

    public boolean isAppInBackground() {
        return isInBackground;
    }

    public boolean isCrashManagerRegisteredOnLogin() {
        return isCrashManagerRegisteredOnLogin;
    }

    public boolean isCrashManagerRegisteredOnHome() {
        return isCrashManagerRegisteredOnHome;
    }

    public void onCrashManagerRegisteredOnLogin() {
        isCrashManagerRegisteredOnLogin = true;
    }

    public void onCrashManagerRegisteredOnHome() {
        isCrashManagerRegisteredOnHome = true;
    }

    private ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new ActivityCallbacksAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            // Replaced on every resume, so it always refers to the most recently resumed activity.
            mCurrentActivity = new WeakReference<>(activity);
            mCurrentActivityName = activity.getClass().getName();
            // Only the change from background runs foreground work; moving between activities
            // inside the app does not.
            if (isInBackground) {
                isInBackground = false;
                onAppGoesForeground();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            mCurrentActivityName = null;
            // new Handler() binds to the current thread's Looper; lifecycle callbacks run on the
            // main thread, so the delayed check runs there as well.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For example, activity A pauses and activity B resumes 300 ms later and sets
                    // the name, so at 1000 ms the name is non-null and the app stays in the
                    // foreground.
                    if (mCurrentActivityName == null) {
                        isInBackground = true;
                        onAppGoesBackground();
                    }
                }
            }, ACTIVITY_RESUMED_TIMEOUT);
        }
    };

}
