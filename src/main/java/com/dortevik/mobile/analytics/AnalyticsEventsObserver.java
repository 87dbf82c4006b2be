/*
 * Turns a fixed set of notification types into analytics events and sends them through the logger
 * manager. registerToTrackAnalyticsEvents must be called before any callbacks arrive. Each
 * callback picks a category, an action and sometimes a value, and can skip tracking based on a
 * stored preference or the bundle contents. The context is kept only to read that preference.
 */
package com.dortevik.mobile.analytics;

import android.content.Context;
import android.os.Bundle;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;

/**
 * Observes notifications and tracks them as analytics events.
 */
public class AnalyticsEventsObserver implements INotificationManager.NotificationObserver {

    /**
     * Used only to read the terms-screen preference when a terms update succeeds.
     */
    private Context mContext;

    public AnalyticsEventsObserver(Context context) {
        mContext = context;
    }

    /**
     * Register for notification observer
     */
    public void registerToTrackAnalyticsEvents() {
        // Nine types are registered, and each has its own branch in onNotificationReceived.
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_SAVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVED, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_MOVE, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_DELETE, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPLOADED, this);
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        // The label is never assigned and stays null; only the contact-upload branch sets a value.
        String category = null, action = null, label = null, value = null;

        if (notificationType == INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS) {
            // Tracking is skipped when "has_been_quit" is true, and it defaults to true when
            // absent, so an event is sent only when the flag is stored as false.
            boolean isTermsScreen = new PreferencesProviderWrapper(mContext).getPreferenceBooleanValue
                    ("has_been_quit", true);
            if (isTermsScreen) {
                return false;
            }
            category = "Preferences";
            action = "Settings Saved";
        } else if (notificationType == INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS) {
            category = "Preferences";
            action = "Change Password Successful";
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_SAVED) {
            category = "Preferences";
            action = "Voicemail Preferences Saved";
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_SAVED) {
            category = "Preferences";
            action = "Blacklists Preferences Saved";
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED) {
            category = "Preferences";
            action = "Call Forwarding Preferences Saved";
        } else if (notificationType == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_SAVED) {
            category = "Preferences";
            action = "Privacy Preferences Saved";
        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_MOVE) {
            category = "Voicemail";
            action = "Move Voicemail";
        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_DELETE) {
            category = "Voicemail";
            action = "Delete Voicemail";
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_UPLOADED) {
            // Reads the uploaded count from the "data" key; 0 or a negative count sends nothing,
            // while 25 sends the value "25".
            int count = bundle.getInt("data");
            if (count <= 0) {
                return false;
            }
            category = "Preferences";
            action = "Contacts Upload Successful";
            value = String.valueOf(count);
        }

        // Shared tracking path for every branch that did not return early.
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(
                new Event.Builder()
                        .withCategory(category)
                        .withAction(action)
                        .withLabel(label)
                        .withValue(value)
                        .create());
        // Returns false whether or not an event was sent.
        return false;

    }
}
