package com.dortevik.android.asl.managers.interfaces;

/**
 * Key-value preference store; puts may be grouped between startBatchMode and endBatchMode.
 */
public interface IPreferenceManager {


    /**
     * Key names are stored strings, so renaming a value orphans data already saved under the old
     * name.
     */
    public String KEY_NEW_APP_DIALOG_NEED_TO_CHECK = "key_new_app_dialog_need_to_check";
    public String KEY_NEW_APP_DIALOG_VIEW_TIME = "key_new_app_dialog_view_time";
    public String KEY_DEFAULT_API_URL = "key_default_api_url";
    public String KEY_IS_AUTO_LOGOUT = "is_auto_logout";
    /**
     * Stored under "call_id", not a name matching the constant, so any reader must use this
     * constant rather than guessing the string.
     */
    public String KEY_LAST_CALL_ID_DISCONNECTED = "call_id";

    /**
     * Start preference put batch mode
     */

    public void startBatchMode();

    /**
     * End preference put batch mode
     */

    public boolean endBatchMode();

    /**
     * Get integer value for preference key
     */
    public int getInteger(String key, int defaultValue);

    /**
     * Get boolean value for preference key
     */
    public boolean getBoolean(String key, boolean defaultValue);

    /**
     * Get string value for preference key
     */
    public String getString(String key, String defaultValue);

    /**
     * Get float value for preference key
     */
    public float getFloat(String key, float defaultValue);

    /**
     * Get long value for preference key
     */
    public long getLong(String key, long defaultValue);

    /**
     * Put new boolean value for preference key
     */
    public boolean putBoolean(String key, boolean value);

    /**
     * Put new string value for preference key
     */
    public boolean putString(String key, String value);

    /**
     * Put new integer value for preference key
     */
    public boolean putInteger(String key, int value);

    /**
     * Put new float value for preference key
     */
    public boolean putFloat(String key, float value);

    /**
     * Put new long value for preference key
     */
    public boolean putLong(String key, long value);

    /**
     * Remove preference record for key
     */
    public boolean removeKey(String key);
}
