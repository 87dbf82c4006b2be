/*
 * Stand-in for the SIP service layer: reading and writing the SIP preferences.
 */
package com.dortevik.mobile.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The SIP preferences, kept in the app's default shared preferences. The service runs in the
 * app's process, so no provider is needed between them.
 */
public class PreferencesProviderWrapper {

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public PreferencesProviderWrapper(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    /**
     * @return true if a network is connected, over which calls can come in
     */
    public boolean isValidConnectionForIncoming() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
