/*
 * Reacts to system clock and time zone change broadcasts by asking the DateUtils singleton to
 * refresh its time format or its time zone; other actions do nothing.
 */
package com.dortevik.mobile.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final DateUtils dateUtils = DateUtils.getInstance();

        if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            dateUtils.updateTimeFormat();
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            dateUtils.updateTimeZone();
        }
    }

}
