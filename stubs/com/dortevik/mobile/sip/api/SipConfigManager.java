/*
 * Stand-in for the SIP service layer: access to the SIP settings.
 */
package com.dortevik.mobile.sip.api;

import android.content.Context;

import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;

/**
 * SIP settings, kept in the SIP preferences (see PreferencesProviderWrapper).
 */
public class SipConfigManager {

    public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
        new PreferencesProviderWrapper(context).setPreferenceBooleanValue(key, value);
    }

    /**
     * @param codec codec as "name/clock rate/channels", e.g. "PCMU/8000/1"
     * @param band "nb" (narrowband) or "wb" (wideband)
     * @return the key of that codec's setting for that band, e.g. "codec_nb_PCMU_8000_1"
     */
    public static String getCodecKey(String codec, String band) {
        return "codec_" + band + "_" + codec.replace('/', '_');
    }
}
