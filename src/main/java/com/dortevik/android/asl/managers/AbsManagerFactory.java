/*
 * Turns a manager type name into a manager instance by calling one creation method per name.
 * Concrete subclasses must supply most of the creation methods. The model storage and audio
 * managers have defaults built from the stored context, which subclasses may override.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;
import android.text.TextUtils;

/**
 * Factory creating manager implementations by name
 * 
 */
abstract class AbsManagerFactory {
	/**
	 * Set once by the constructor without a null check, and read by the creation methods.
	 */
	protected Context mContext;

	AbsManagerFactory(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns null for a null or empty name and for any name not listed. Matching is exact and
	 * case-sensitive, so "Account" yields null. Nothing is cached here, so each call invokes the
	 * matching creation method again.
	 */
	AbsManager createManagerByName(String type) {
		AbsManager ret = null;
		if (!TextUtils.isEmpty(type)) {
			if ("account".equals(type)) {
				ret = createAccountManager();
			} else if ("configuration".equals(type)) {
				ret = createConfigurationManager();
			} else if ("notification".equals(type)) {
				ret = createNotificationManager();
			} else if ("model_storage".equals(type)) {
				ret = createModelStorageManager();
			} else if ("web_api".equals(type)) {
				ret = createWebAPIManager();
			} else if ("login".equals(type)) {
				ret = createLoginManager();
			} else if ("calllogs".equals(type)) {
				ret = createCallLogsManager();
			} else if ("preference".equals(type)) {
				ret = createPreferenceManager();
			} else if ("contacts".equals(type)) {
				ret = createContactManager();
			} else if ("account_prefs".equals(type)) {
				ret = createAccountPreferencesManager();
			} else if ("voicemail".equals(type)) {
				ret = createVoicemailManager();
			} else if ("call".equals(type)) {
				ret = createCallManager();
			} else if ("logger".equals(type)) {
				ret = createLoggerManager();
			} else if ("audio".equals(type)) {
				ret = createAudioManager();
			} else if ("sync".equals(type)) {
				ret = createSyncManager();
			}
		}
		return ret;
	}

	/**
	 * Default used for "model_storage", built directly from the factory's context.
	 */
	protected ModelStorageManager createModelStorageManager() {
		return new ModelStorageManager(mContext);
	}

	/**
	 * Each abstract creator below is reached only through createManagerByName and must be
	 * implemented by a concrete factory.
	 */
	protected abstract LoggerManager createLoggerManager();

	protected abstract NotificationManager createNotificationManager();
	
	protected abstract ConfigurationManager createConfigurationManager();
	
	protected abstract WebAPIManager createWebAPIManager();


	protected abstract AccountManager createAccountManager();


	protected abstract LoginManager createLoginManager();

	protected abstract CallLogsManager createCallLogsManager();

	protected abstract PreferencesManager createPreferenceManager();

	protected abstract ContactsManager createContactManager();

	protected abstract VoicemailManager createVoicemailManager();

	protected abstract CallManager createCallManager();

	/**
	 * Default used for "audio", also built from the factory's context.
	 */
	protected OomaAudioManager createAudioManager() {
		return new OomaAudioManager(mContext);
	}
	
	protected abstract AccountPreferencesManager createAccountPreferencesManager();

	protected abstract SyncManager createSyncManager();

}
