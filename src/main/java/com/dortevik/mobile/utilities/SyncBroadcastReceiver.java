/*
 * Turns sync broadcasts carrying missed-call and unread-voicemail counts into the matching counter
 * notifications through NotificationUtils; it ignores all other actions.
 */
package com.dortevik.mobile.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dortevik.mobile.SYNC_ACTION".equals(action)) {
            processSyncAction(context, intent);
        }
    }

    private void processSyncAction(Context context, Intent intent) {
        // Missing counts default to 0. A count of 0 leaves the corresponding notification as it is
        // rather than cancelling it.
        int missedCallsCount = intent.getIntExtra("calls_count", 0);
        int unreadVmCount = intent.getIntExtra("vm_count", 0);
        
        String contactName = intent.getStringExtra("contact_name");

        final Context applicationContext = context.getApplicationContext();

        if (missedCallsCount > 0) {
            NotificationUtils.showMissedCallsNotification(applicationContext, missedCallsCount, contactName);
        }

        if (unreadVmCount > 0) {
            NotificationUtils.showUnreadVoicemailsNotification(applicationContext, unreadVmCount);
        }
    }

}
