/*
 * Stand-in for the SIP service layer: batched writes to the SIP preferences.
 */
package com.dortevik.mobile.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes to the SIP preferences (the same store as PreferencesProviderWrapper) between
 * startEditing and endEditing, which saves them together.
 */
public class PreferencesWrapper {

    private final SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public PreferencesWrapper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void startEditing() {
        mEditor = mPrefs.edit();
    }

    /** Must come between startEditing and endEditing. */
    public void setPreferenceBooleanValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
    }

    public void endEditing() {
        mEditor.apply();
        mEditor = null;
    }
}
