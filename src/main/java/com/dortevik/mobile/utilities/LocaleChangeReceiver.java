/*
 * Reacts to the system locale-changed broadcast by forcing US English back onto the application
 * resources, the system resources and the JVM default locale. This keeps string loading and
 * formatting in US English whatever language the device uses.
 */
package com.dortevik.mobile.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Broadcast receiver to take action when locale changed in android OS.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        OomaLog.i("LocaleChangeReceiver: action : " + action);
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Force the US locale on both the application and the system resources
            Configuration conf = context.getApplicationContext().getResources().getConfiguration();
            conf.locale = Locale.US;
            context.getApplicationContext().getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
            Configuration systemConf = Resources.getSystem().getConfiguration();
            systemConf.locale = Locale.US;
            Resources.getSystem().updateConfiguration(systemConf, Resources.getSystem().getDisplayMetrics());
            // This also changes what later Locale.getDefault calls return in this process.
            Locale.setDefault(Locale.US);
        }
    }
}
