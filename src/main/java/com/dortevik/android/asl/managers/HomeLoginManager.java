/*
 * Runs the home-service sign-in, sign-out and password-reset flows as background tasks and reports
 * each outcome through the notification manager. login picks the account to use and stores it in
 * mAccount. performLoginProcedure then calls the web API in a fixed sequence: two auth phases,
 * profile, mobile call settings, account level. On success, onLoginSuccess saves a SIP profile,
 * makes the account the active one and writes default SIP settings through setupConfiguration.
 * mAccount is state shared by performLoginProcedure, clearTermsAndConditions and onLoginSuccess,
 * so login must set it before the procedure runs.
 */
package com.dortevik.android.asl.managers;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IConfigurationManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ConfigurationModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.android.asl.models.webapi.HomeAccountServicesInfoModel;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase1Model;
import com.dortevik.android.asl.models.webapi.HomeAuthPhase2Model;
import com.dortevik.android.asl.models.webapi.HomeMobileCallSettingsModel;
import com.dortevik.android.asl.models.webapi.HomeProfileModel;
import com.dortevik.android.asl.network.exceptions.Network401Exception;
import com.dortevik.android.asl.network.exceptions.Network503Exception;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLProfileHelper;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.SystemUtils;
import com.dortevik.mobile.sip.api.SipConfigManager;
import com.dortevik.mobile.sip.api.SipProfile;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;
import com.dortevik.mobile.sip.utils.PreferencesWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class HomeLoginManager extends LoginManager
{
	
	/**
	 * Task ids handed to performTaskAsync, one per operation this manager runs in the background.
	 */
	private static final int LOGIN_TASK_ID = 1;
	private static final int LOGOUT_TASK_ID = 2;
	private static final int RESET_PASSWORD_TASK_ID = 3;
	/**
	 * Account being logged in; login sets it before performLoginProcedure runs, and the later
	 * steps change it in place.
	 */
	private AccountModel mAccount;
	

	HomeLoginManager(Context context)
	{
		super(context);
		
	}

	@Override
	public void login(final String phoneNumber, final String password)
	{
		performTaskAsync(LOGIN_TASK_ID, new Runnable()
		{
			@Override
			public void run()
			{
				final IAccountManager accountManager = (IAccountManager)ServiceManager.getInstance().getManager("account");
				String fullPhone = SystemUtils.getFullNumber(phoneNumber);
				AccountModel persistedAccount = accountManager.getAccount(fullPhone);
				AccountModel temporaryAccount = accountManager.getCurrentAccount();
				// A stored account for this number is reused, taking the host and URL from the
				// current account, and then replaces it as current; otherwise the current account
				// itself is given the new login.
				if(persistedAccount != null)
				{
					mAccount = persistedAccount;
					mAccount.setHost(temporaryAccount.getHost());
					mAccount.setOomaUrl(temporaryAccount.getOomaUrl());
					accountManager.setCurrentAccount(persistedAccount);
				}
				else
				{
					mAccount = accountManager.getCurrentAccount();
					mAccount.setLogin(fullPhone);	
				}
				
				// The password is set in both branches, before any web call runs.
				mAccount.setPassword(password);
				
				LoginResult loginResult = performLoginProcedure(fullPhone);
				
				// Every result, whatever its code, goes to listeners as a WEB_LOGIN notification
				// under the NOTIFICATION_EXTRA_DATA key.
				Bundle extra = new Bundle();
				extra.putParcelable("NOTIFICATION_EXTRA_DATA", loginResult);
				NotificationManager mgrNotify = (NotificationManager) ServiceManager.getInstance().getManager("notification");
				mgrNotify.postNotification(INotificationManager.NotificationType.WEB_LOGIN, extra);
			}
		});
		
	}

	@Override
	public void logout()
	{
		performTaskAsync(LOGOUT_TASK_ID, new Runnable()
		{
			@Override
			public void run()
			{
				// Records that the user quit, then deactivates the current account so isLoggedIn
				// turns false.
				PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(getContext());
				prefsWrapper.setPreferenceBooleanValue("has_been_quit", true);
				
				ServiceManager serviceManager = ServiceManager.getInstance();
				AccountManager accountManager = (AccountManager)serviceManager.getManager("account");
				AccountModel currentAccount = accountManager.getCurrentAccount();
				currentAccount.setActive(false);
				accountManager.updateAccount(currentAccount);
				// System notifications are cleared and LOGOUT is posted while the managers are
				// still held; releaseAll is the last step.
				NotificationManagerCompat.from(getContext()).cancelAll();
				NotificationManager notificationManager = (NotificationManager)serviceManager.getManager("notification");
				notificationManager.postNotification(INotificationManager.NotificationType.LOGOUT);
				serviceManager.releaseAll();
			}
		});
	}

	@Override
	public void resetPassword(final String phoneNumber, final String email)
	{
		performTaskAsync(RESET_PASSWORD_TASK_ID, new Runnable()
		{
			@Override
			public void run()
			{
				ServiceManager serviceManager = ServiceManager.getInstance();
				// Starts as success with no bundle; each catch swaps in its own type, and only a
				// NetworkException attaches its message under "data".
				int notificationType = INotificationManager.NotificationType.PWD_RESET_SUCCESS;
				Bundle bundle = null;
				HomeWebAPIManager apiManager = (HomeWebAPIManager)serviceManager.getManager("web_api");
				try
				{
					// The API takes the email first, then the phone number.
					apiManager.resetPassword(email, phoneNumber);
				}
				catch(NetworkException e)
				{
					ASLog.e("Netowrk error occured during password reset.", e);
					notificationType = INotificationManager.NotificationType.PWD_RESET_ERROR;
					bundle = new Bundle();
					bundle.putString("data", e.getMessage());
				}
				catch(IOException e)
				{
					ASLog.e("Connection error occured during password reset.", e);
					notificationType = INotificationManager.NotificationType.PWD_RESET_CONNECTION_ERROR;
				}
				

				NotificationManager notificationManager = (NotificationManager)serviceManager.getManager("notification");
				notificationManager.postNotification(notificationType, bundle);
			}
		});
	}

	@Override
	public boolean isLoggedIn()
	{
		// Checked synchronously: true only when a current account exists and is active and the web
		// API reports a stored token; a missing account counts as inactive.
		boolean isLoggedIn = false;
		
		ServiceManager serviceManager = ServiceManager.getInstance();
		AccountManager accountManager = (AccountManager)serviceManager.getManager("account");
		HomeWebAPIManager apiManager = (HomeWebAPIManager)serviceManager.getManager("web_api");
		
		// Check settings
		boolean isAccountActive = false;
		AccountModel currentAccount = accountManager.getCurrentAccount();
		if(currentAccount != null)
		{
			isAccountActive = currentAccount.isActive() ;
		}
		// And oAuth token
		boolean isAccessTokenExists = apiManager.isTokenExists();
		
		isLoggedIn = isAccountActive && isAccessTokenExists;
		return isLoggedIn;
	}
	
	private LoginResult performLoginProcedure(String phoneNumber)
	{
		// Default result is code 401 with an empty message, returned as is when any API step gives
		// null, including null call settings.
		LoginResult loginResult = new LoginResult("", 401);
		ServiceManager serviceManager = ServiceManager.getInstance();
		HomeWebAPIManager apiManager = (HomeWebAPIManager)serviceManager.getManager("web_api");
		try
		{
			HomeAuthPhase1Model phase1 = apiManager.authPhase1();
			if(phase1 == null)
			{
				return loginResult;
			}
			// Phase 2 - get token
			HomeAuthPhase2Model phase2 = apiManager.authPhase2();
			if(phase2 == null)
			{
				return loginResult;
			}
			// Phase 3 - get details
			HomeProfileModel profile = apiManager.getProfile();
			if(profile == null || profile.getProfile() == null)
			{
				return loginResult;
			}
			
			String primaryNumber = profile.getProfile().getSpn();
			// Numbers longer than 10 characters lose their first character before being compared
			// with the profile's number, e.g. "15551234567" becomes "5551234567"; others are
			// compared unchanged.
			String normalizedNumber = phoneNumber.length() > 10 ? phoneNumber.substring(1) : phoneNumber;
			// Only the primary number is allowed to log in
			if(!primaryNumber.equals(normalizedNumber))
			{
				ASLog.w("Login Attempt with Secondary number");
				// A mismatch releases the web API manager and returns code 601 without touching
				// local accounts.
				ServiceManager.getInstance().release("web_api");
				return new LoginResult("", 601);
			}
			
			HomeMobileCallSettingsModel callSettings = apiManager.getMobileCallSettings();
			if(callSettings != null)
			{
				HomeMobileCallSettingsModel.HomeOomaMobile oomaMobile = callSettings.getOomaMobile();
				// Perform checks for T&C
				boolean hasSpecifiedCalling = oomaMobile.getOutboundEnabled() || oomaMobile.getInboundEnabled();
				boolean has911Accepted = oomaMobile.getOutboundTcAccepted() || oomaMobile.getInboundTcAccepted();
				boolean hasClearTnC = hasSpecifiedCalling & (mAccount.getCallingMode() != AccountModel.CallMode.DISABLED) && has911Accepted;
				if(!hasClearTnC)
				{
					clearTermsAndConditions();
				}
				
				HomeAccountServicesInfoModel servicesInfo = apiManager.getAccountLevel();
				if(servicesInfo == null)
					return loginResult;
				
				// The tier title becomes the account level before the mobile flag is checked, so
				// it is set even if enabling fails later.
				String accountLevel = servicesInfo.getServices().getSubscriptions().getTier().getTitle();
				mAccount.setLevel(accountLevel);
				
				// Both branches end with code 200 and onLoginSuccess; when mobile is off it is
				// first switched on through the API, and if that call throws, the result is 602
				// and nothing is saved locally.
				if(oomaMobile.getEnabled())
				{
					ASLog.d("MOBILE IS ENABLE. OK!");
					loginResult = new LoginResult("", 200);
					onLoginSuccess();
				}
				else
				{
					ASLog.d("MOBILE IS DISABLE. ENABLING...");
					try
					{
						oomaMobile.setEnabled(true);
						callSettings.setOomaMobile(oomaMobile);
						apiManager.setMobileCallSettings(callSettings);
						loginResult = new LoginResult("", 200);
						onLoginSuccess();
					}
					catch(NetworkException | IOException e)
					{
						loginResult = new LoginResult("", 602);
					}
				}
			}
		}
		catch(Network401Exception e)
		{
			ASLog.e("An error occured during authorization procedure.", e);
			loginResult = new LoginResult(e.getMessage(), 401);
		}
		catch(Network503Exception e)
		{
			ASLog.e("An error occured during authorization procedure.", e);
			loginResult = new LoginResult(e.getMessage(), 503);
		}
		catch(NetworkException e)
		{
			ASLog.e("An error occured during authorization procedure.", e);
			loginResult = new LoginResult(e.getMessage(), 603);
		}
		catch(IOException e)
		{
			ASLog.e("An error occured during authorization procedure.", e);
			loginResult = new LoginResult(e.getMessage(), 600);
		}
		
		return loginResult;
	}
	
	/**
	 * Changes only mAccount in memory; onLoginSuccess persists it later if login succeeds.
	 */
	private void clearTermsAndConditions()
	{
		mAccount.setOutboundAccepted(false);
		mAccount.setInboundAccepted(false);
		mAccount.set911Accepted(false);
		mAccount.setCallingMode(AccountModel.CallMode.DISABLED);
	}
	
	private void onLoginSuccess()
	{
		IAccountManager accountManager = (IAccountManager)ServiceManager.getInstance().getManager("account");
		SipProfile profile = ASLProfileHelper.convertAccountToSipProfile(mAccount);
		Context context = getContext();
		long currentAccountId;
		// An id of -1 means the profile has no row yet, so it is inserted and the new id is read
		// from the returned URI; otherwise the row with that id is updated.
		if(profile.id == -1L)
		{
			Uri uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues());
			currentAccountId = ContentUris.parseId(uri);
		}
		else
		{
			context.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.id), profile.getDbContentValues(), null, null);
			currentAccountId = profile.id;
		}
		
		// Set all accounts inactive
		List<AccountModel> accounts = accountManager.getAllAccounts();
		for(AccountModel accountModel : accounts)
		{
			accountModel.setActive(false);
			accountManager.updateAccount(accountModel);
		}
		mAccount.setId((int)currentAccountId);
		mAccount.setActive(true);
		accountManager.updateAccount(mAccount);	
		accountManager.setCurrentAccount(mAccount);
		PreferencesManager preferencesManager = (PreferencesManager)ServiceManager.getInstance().getManager("preference");
		// The login is kept under last_active_account_login.
		preferencesManager.putString("last_active_account_login", mAccount.getLogin());
		// Setup basic sip configurations
		setupConfiguration();
	}
	
	private void setupConfiguration()
	{
		Context context = getContext();
		PreferencesWrapper prefsWr = new PreferencesWrapper(context);
		// Preference edits are bracketed by startEditing and endEditing, and the configuration is
		// written just before endEditing.
		prefsWr.startEditing();
		
		IConfigurationManager configManager = (IConfigurationManager) ServiceManager.getInstance().getManager("configuration");
		ConfigurationModel cfg = configManager.getConfiguration();

		// Enable TLS and STUN
		cfg.setEnableTLS(true);
		cfg.setEnableSTUN(true);
		cfg.setStunServer("stun.dortevik.com");
		// Disable normal audioframes
		cfg.setSoundClockRate(0);

		// Marks setup as already done in the preferences.
		prefsWr.setPreferenceBooleanValue("has_already_setup_service", true);
		prefsWr.setPreferenceBooleanValue("has_already_setup", true);

		// Disable integration with native call logs by default
		SipConfigManager.setPreferenceBooleanValue(context, "integrate_with_native_calllogs", false);


		// Add codecs
		List<String> listDisabledCodec = new ArrayList<String>();
		// Each key pairs a codec with "nb" or "wb", so the same codec can sit in different lists:
		// G722/16000/1 is preferred under "wb" but disabled under "nb".
		List<String> listCodecsNb = new ArrayList<String>();
		List<String> listCodecsWb = new ArrayList<String>();

		listCodecsNb.add(SipConfigManager.getCodecKey("iLBC/8000/1", "nb"));
		listCodecsNb.add(SipConfigManager.getCodecKey("PCMU/8000/1", "nb"));
		
		listCodecsWb.add(SipConfigManager.getCodecKey("iLBC/8000/1", "wb"));
		listCodecsWb.add(SipConfigManager.getCodecKey("PCMU/8000/1", "wb"));
		listCodecsWb.add(SipConfigManager.getCodecKey("G722/16000/1", "wb"));

		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/8000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/16000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/24000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("ISAC/16000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("PCMA/8000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("G722/16000/1", "nb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("GSM/8000/1", "nb"));

		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/8000/1", "wb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/16000/1", "wb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("SILK/24000/1", "wb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("ISAC/16000/1", "wb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("PCMA/8000/1", "wb"));
		listDisabledCodec.add(SipConfigManager.getCodecKey("GSM/8000/1", "wb"));


		// The three lists are stored as arrays on the configuration, which is written by
		// updateConfiguration below.
		cfg.setDisabledAudioCodecs(listDisabledCodec.toArray(new String[listDisabledCodec.size()]));
		cfg.setAudioCodecsNb(listCodecsNb.toArray(new String[listCodecsNb.size()]));
		cfg.setAudioCodecsWb(listCodecsWb.toArray(new String[listCodecsWb.size()]));

		// iLBC frames per packet
		cfg.setILBCfpp(1);

		// Allows 3G, GPRS and EDGE for both incoming and outgoing use.
		cfg.setUse3GIn(true);
		cfg.setUse3GOut(true);
		cfg.setUseGPRSIn(true);
		cfg.setUseGPRSOut(true);
		cfg.setUseEDGEIn(true);
		cfg.setUseEDGEOut(true);
		configManager.updateConfiguration(cfg);
		prefsWr.endEditing();
	}


}
