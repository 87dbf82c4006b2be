/*
 * Supplies the concrete managers for AbsManagerFactory's create hooks, each built with the
 * factory's mContext. Voicemail, account, web API, login and call managers come from Home
 * subclasses. Configuration, notification, call logs, preferences, contacts, account preferences,
 * logger and sync managers use the base classes directly.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

class HomeManagerFactory extends AbsManagerFactory
{

	HomeManagerFactory(Context context)
	{
		super(context);
	}

	@Override
	protected VoicemailManager createVoicemailManager()
	{
		return new HomeVoicemailManager(mContext);
	}
	
	@Override
	protected AccountManager createAccountManager()
	{
		return new HomeAccountManager(mContext);
	}

	@Override
	protected ConfigurationManager createConfigurationManager()
	{
		return new ConfigurationManager(mContext);
	}

	@Override
	protected NotificationManager createNotificationManager()
	{
		return new NotificationManager(mContext);
	}

	/**
	 * HomeLoginManager casts what it gets under "web_api" to HomeWebAPIManager, which matches the
	 * type returned here.
	 */
	@Override
	protected WebAPIManager createWebAPIManager()
	{
		return new HomeWebAPIManager(mContext);
	}

	@Override
	protected LoginManager createLoginManager()
	{
		return new HomeLoginManager(mContext);
	}

	@Override
	protected CallLogsManager createCallLogsManager()
	{
		return new CallLogsManager(mContext);
	}

	@Override
	protected PreferencesManager createPreferenceManager()
	{
		return new PreferencesManager(mContext);
	}

	@Override
	protected ContactsManager createContactManager()
	{
		return new ContactsManager(mContext);
	}

	@Override
	protected AccountPreferencesManager createAccountPreferencesManager()
	{
		return new AccountPreferencesManager(mContext);
	}

	@Override
	protected CallManager createCallManager()
	{
		return new HomeCallManager(mContext);
	}

	@Override
	protected LoggerManager createLoggerManager()
	{
		return new LoggerManager(mContext);
	}

	@Override
	protected SyncManager createSyncManager()
	{
		return new SyncManager(mContext);
	}


}
