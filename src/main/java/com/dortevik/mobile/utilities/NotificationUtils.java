/*
 * Builds and posts the app's status-bar notifications through NotificationManagerCompat: an
 * ongoing in-call notification with a custom layout and an end-call button, an auto-logout alert,
 * and missed-call and unread-voicemail counters. Each kind is posted under its own fixed integer
 * ID, so posting again replaces the earlier notification of that kind, and each hide or cancel
 * method removes only the IDs it names. Taps go through PendingIntents that open CallActivity,
 * LoginActivity or HomeActivity. The end-call button instead sends a broadcast with the
 * CALL_NOTIFICATION_END_BTN action, for any receiver registered for that action.
 */
package com.dortevik.mobile.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.call.CallActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;

/**
 * Utility class for showing notifications.
 */
public class NotificationUtils {

    /**
     * Action of the broadcast fired by the end-call button; a receiver must register for this
     * exact string to react to the button.
     */
    public static final String CALL_NOTIFICATION_END_BTN = "com.dortevik.mobile.CALL_NOTIFICATION_END_BTN";

    /**
     * Fixed notification IDs, one per kind; they must stay distinct because notify() with an ID
     * already in use replaces that notification and cancel() removes whatever holds the ID.
     */
    private static final int CALL_NOTIF_ID = 999;
    private static final int MISSED_CALLS_ID = 777;
    private static final int UNREAD_VM_ID = 666;
    private static final int AUTO_LOGOUT_NOTIF_ID = 888;

    /**
     * Show a notification while there's any active call
     * 
     * @param context
     * @param name the caller name, will appear as the call notification title
     * @param state the call state
     * @param avatarBitmap the contact avatar shown in the notification
     * @param base chronometer baseline, 0L if show no chronometer
     * @param isStartChronometer true if you'd like to start the chronometer
     */
    @SuppressWarnings("deprecation")
    public static void showCallNotification(Context context, String name, String state,
            Bitmap avatarBitmap, long base, boolean isStartChronometer) {

        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);

        // The system inflates this layout itself, so the call notification's content can only be
        // changed through the RemoteViews setters below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        remoteViews.setTextViewText(R.id.name, name);
        remoteViews.setTextViewText(R.id.state, state);
        // The chronometer is shown only while it runs; with isStartChronometer false it is hidden,
        // so base is stored but not displayed.
        remoteViews.setViewVisibility(R.id.notif_chronometer, isStartChronometer ? View.VISIBLE : View.GONE);
        String chronFormat = context.getString(R.string.notif_chronometer_format);
        // base is read on the SystemClock.elapsedRealtime() time base, so passing
        // elapsedRealtime() at call start makes the display count up from zero; chronFormat wraps
        // the elapsed text.
        remoteViews.setChronometer(R.id.notif_chronometer, base, chronFormat, isStartChronometer);

        remoteViews.setImageViewBitmap(R.id.image, avatarBitmap);

        // Create a pending intent that would be fired when the END button is clicked
        Intent onClickIntent = new Intent(CALL_NOTIFICATION_END_BTN);
        // With request code 0 and flags 0, a matching existing PendingIntent is reused as it is,
        // which suits this intent because it carries only an action.
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, 0);
        // Attach the pending intent to the END button image view
        remoteViews.setOnClickPendingIntent(R.id.end_call, pendingSwitchIntent);

        // Create a pending intent that would be fired when the notification selected to start the call activity
        Intent notificationIntent = new Intent(context, CallActivity.class);
        // Tapping the notification body reopens CallActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notif = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_call_white_24dp)
                .setContent(remoteViews)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX).build();

        // This assignment replaces any flags the builder set; NO_CLEAR plus ONGOING_EVENT stop the
        // user from swiping or clearing the notification, so hideCallNotification is the way to
        // remove it.
        notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Because the ID is constant, calling again with a new state or avatar updates this same
        // notification in place.
        notifManager.notify(CALL_NOTIF_ID, notif);
    }

    /**
     * Removes the call notification; cancelling an ID that is not showing has no effect.
     */
    public static void hideCallNotification(Context context) {
        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
        notifManager.cancel(CALL_NOTIF_ID);
    }

    public static void showAutoLogoutNotification(Context context) {

        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);

        // The extras tell LoginActivity that it was reached from this notification and not at
        // launch; NEW_TASK with CLEAR_TASK discards the existing task, so the login screen becomes
        // its only activity.
        final Intent notificationIntent = new Intent(context, LoginActivity.class);
        notificationIntent.putExtra("from_logout_notification", true);
        notificationIntent.putExtra("is_launch", false);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The notification ID doubles as the request code, which keeps this PendingIntent apart
        // from the others created with code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, AUTO_LOGOUT_NOTIF_ID, notificationIntent, 0);

        // BigTextStyle shows the full logout message when the notification is expanded;
        // auto-cancel removes the notification once it is tapped.
        Notification notif = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_ooma_unavailable)
                .setContentTitle(context.getString(R.string.login_dlg_auto_logout_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.login_dlg_auto_logout_message)))
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .build();

        notifManager.notify(AUTO_LOGOUT_NOTIF_ID, notif);
    }

    /**
     * Cancels only the auto-logout ID; the call and counter notifications stay.
     */
    public static void hideAutoLogoutNotification(Context context) {
        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
        notifManager.cancel(AUTO_LOGOUT_NOTIF_ID);
    }

    public static void showMissedCallsNotification(Context context, int callsCount,
            String contacName) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent = new Intent(context, HomeActivity.class);
        // The action is what distinguishes this intent from the voicemail one, which targets the
        // same activity with the same request code; without it both notifications would share one
        // PendingIntent.
        intent.setAction("com.dortevik.mobile.VIEW_CALL_LOGS");
        intent.putExtra("close_navigation_drawer", true);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
        // of keeping the old ones.
        PendingIntent pengingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String messageString;
        // Only a count of exactly one names the contact; any other count, including 0, uses the
        // count message. For example, callsCount 3 formats the "other" string with 3. contacName
        // is read only in the single-call branch and may be null there.
        if (callsCount == 1) {
            messageString = String.format(context.getResources()
                    .getString(R.string.notification_missed_calls_message_one),
                    contacName);
        } else {
            messageString = String.format(context.getResources()
                    .getString(R.string.notification_missed_calls_message_other),
                    callsCount);
        }

        String titleString = context.getString(R.string.notification_missed_calls_title);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
                .setContentTitle(titleString)
                .setContentText(messageString)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pengingIntent)
                .setAutoCancel(true)
                .build();

        // Posting again under MISSED_CALLS_ID replaces the earlier counter, so the text reflects
        // the latest count passed in.
        notificationManager.notify(MISSED_CALLS_ID, notification);
    }

    public static void cancelMissedCallsNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(MISSED_CALLS_ID);
    }

    public static void showUnreadVoicemailsNotification(Context context, int voicemailsCount) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction("com.dortevik.mobile.VIEW_VOICEMAILS");
        intent.putExtra("close_navigation_drawer", true);

        PendingIntent pengingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The plural form is chosen from voicemailsCount by the locale's plural rules, and the
        // same count is passed again as the format argument; for example, 1 picks the "one" form
        // and 5 picks the "other" form with 5 filled in.
        String messageString = context.getResources()
                .getQuantityString(
                        R.plurals.notification_unread_vm_message,
                        voicemailsCount, voicemailsCount);

        String titleString = context.getString(R.string.notification_unread_vm_title);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_voicemail_white_24dp)
                .setContentTitle(titleString)
                .setContentText(messageString)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pengingIntent)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(UNREAD_VM_ID, notification);
    }

    public static void cancelUnreadVoicemailsNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(UNREAD_VM_ID);
    }

    /**
     * Clears both counter notifications at once and leaves the call and auto-logout notifications
     * untouched.
     */
    public static void cancelCountersNotifications(Context context) {
        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
        notifManager.cancel(UNREAD_VM_ID);
        notifManager.cancel(MISSED_CALLS_ID);
    }
}
