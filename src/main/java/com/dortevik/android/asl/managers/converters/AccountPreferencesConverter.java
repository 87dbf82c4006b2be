/*
 * Maps account-preference models to and from the web API's request and response models: voicemail,
 * blacklists, call forwarding, privacy and system settings. The read direction fills app models
 * from server responses. The write direction builds request bodies, and the voicemail and privacy
 * builders consult the current account from the "account" manager to decide which fields to
 * include. Nullable Boolean flags from the server become false rather than null.
 */
package com.dortevik.android.asl.managers.converters;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.accountprefs.BlacklistsPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.CallForwardingPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.PrivacyPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.SystemPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.VoicemailPreferencesModel;
import com.dortevik.android.asl.models.webapi.HomeBlacklistModel;
import com.dortevik.android.asl.models.webapi.HomeCallforwardingListModel;
import com.dortevik.android.asl.models.webapi.HomePrivacyModel;
import com.dortevik.android.asl.models.webapi.HomeSystemSettingsModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class AccountPreferencesConverter {

	/**
	 * Null or absent monitoring reads as false. Pickup time is copied as received.
	 */
	public static VoicemailPreferencesModel getVoicemailPreferencesModelFromWebModel(HomeVoicemailSettingsModel model) {
		VoicemailPreferencesModel resultModel = new VoicemailPreferencesModel();

		Boolean isMonitoring = model.getVoicemail().getMonitoring();
		if (isMonitoring != null) {
			resultModel.setVoicemailMonitoring(isMonitoring);
		} else {
			resultModel.setVoicemailMonitoring(false);
		}

		resultModel.setPickupTime(model.getVoicemail().getPickupTime());

		return resultModel;
	}

	/**
	 * Returns null when the response has no blacklist object. The Nomorobo list from the server
	 * becomes the app's "expanded" blacklist.
	 */
	public static BlacklistsPreferencesModel getBlacklistPreferencesModelFromWebModel(HomeBlacklistModel model) {
		BlacklistsPreferencesModel resultModel = null;

		HomeBlacklistModel.Blacklist blacklistModel = model.getBlacklist();

		if (blacklistModel != null) {
			HomeBlacklistModel.Settings tmpSettings = model.getBlacklist().getSettings();
			HomeBlacklistModel.CommunityBlacklist tmpCommunity = tmpSettings.getCommunityBlacklist();
			HomeBlacklistModel.NomoroboBlacklist tmpNomorobo = tmpSettings.getNomoroboBlacklist();
			HomeBlacklistModel.PersonalBlacklist tmpPersonal = tmpSettings.getPersonalBlacklist();
			resultModel = new BlacklistsPreferencesModel();
			resultModel.setCommunityBlacklistEnabled(tmpCommunity.getEnabled());
			resultModel.setExpandedBlacklistEnabled(tmpNomorobo.getEnabled());
			resultModel.setPersonalBlacklistEnabled(tmpPersonal.getEnabled());
			resultModel.setCommunityBlacklistTreatment(tmpCommunity.getTreatment());
			resultModel.setExpandedBlacklistTreatment(tmpNomorobo.getTreatment());
			resultModel.setPersonalBlacklistTreatment(tmpPersonal.getTreatment());
		}

		return resultModel;
	}

	/**
	 * Returns null when the server list is null or empty. Otherwise the result always carries
	 * forwardingNum as its number, even when no entry matches it. If several entries share that
	 * DID, the last match's values win. forwardingNum must be non-null because equals is called on
	 * it.
	 */
	public static CallForwardingPreferencesModel getCallForwardingPreferencesFromWebModel(HomeCallforwardingListModel model, String forwardingNum) {
		CallForwardingPreferencesModel resultModel = null;

		List<HomeCallforwardingListModel.HomeCallforwardingModel> callforwardingModelList = model.getCallForwarding();

		if (callforwardingModelList != null && !callforwardingModelList.isEmpty()) {

			resultModel = new CallForwardingPreferencesModel();
			resultModel.setNumber(forwardingNum);

			for (HomeCallforwardingListModel.HomeCallforwardingModel item : callforwardingModelList) {
				if (forwardingNum.equals(item.getDid())) {
					resultModel.setRingHomePhone(item.getRingLocal());
					resultModel.setRingMobileApp(item.getRingApp());
					resultModel.setRingExternalNumber(item.getRingExternal());
					resultModel.setExternalNumber(item.getExternalNumber());
					resultModel.setExtendedPrompt(item.getExternalPrompt());
					resultModel.setConditionalForward(item.getMode());
					resultModel.setNestState(item.getNestState());
				}
			}
		}

		return resultModel;
	}

	/**
	 * Builds one preference model per server entry, in server order, each numbered by its own DID.
	 * Returns null rather than an empty list when there are no entries.
	 */
	public static List<CallForwardingPreferencesModel> getAllCallForwardingPreferencesFromWebModel(HomeCallforwardingListModel model) {
		ArrayList<CallForwardingPreferencesModel> result = null;

		List<HomeCallforwardingListModel.HomeCallforwardingModel> callforwardingModelList = model.getCallForwarding();

		if (callforwardingModelList != null && !callforwardingModelList.isEmpty()) {

			result = new ArrayList<>();
			for (HomeCallforwardingListModel.HomeCallforwardingModel item : callforwardingModelList) {
				CallForwardingPreferencesModel resultModel = new CallForwardingPreferencesModel();
				resultModel.setNumber(item.getDid());
				resultModel.setRingHomePhone(item.getRingLocal());
				resultModel.setRingMobileApp(item.getRingApp());
				resultModel.setRingExternalNumber(item.getRingExternal());
				resultModel.setExternalNumber(item.getExternalNumber());
				resultModel.setExtendedPrompt(item.getExternalPrompt());
				resultModel.setConditionalForward(item.getMode());
				resultModel.setNestState(item.getNestState());

				result.add(resultModel);
			}
		}

		return result;
	}

	/**
	 * Both the outgoing caller-ID flag and the anonymous-block flag default to false when null.
	 * The anonymous treatment is left unset when the server sends no anonymous-block object.
	 */
	public static PrivacyPreferencesModel getPrivacyPreferencesModelFromWebModel(HomePrivacyModel model) {
		PrivacyPreferencesModel resultModel = new PrivacyPreferencesModel();
		HomePrivacyModel.Privacy tmpPrivacy = model.getPrivacy();
		Boolean tmp = tmpPrivacy.getBlockOutgoingCallerId();
		if (tmp == null) {
			resultModel.setBlockOutboundCallerID(false);
		} else {
			resultModel.setBlockOutboundCallerID(tmpPrivacy.getBlockOutgoingCallerId());
		}

		resultModel.setOutboundCallerIDNumber(tmpPrivacy.getDefaultOutgoingNumber());

		if (tmpPrivacy.getAnonymousCallBlock() != null) {
			if (tmpPrivacy.getAnonymousCallBlock().getEnabled() == null) {
				resultModel.setBlockAnonymousCall(false);
			} else {
				resultModel.setBlockAnonymousCall(tmpPrivacy.getAnonymousCallBlock().getEnabled());
			}
			resultModel.setAnonymousCallTreatment(tmpPrivacy.getAnonymousCallBlock().getTreatment());
		}

		return resultModel;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; null or any other string, such
	 * as "1" or "yes", becomes false.
	 */
	public static SystemPreferencesModel getSystemPreferencesModelFromWebModel(HomeSystemSettingsModel model) {
		SystemPreferencesModel resultModel = new SystemPreferencesModel();
		HomeSystemSettingsModel.System tmpSystem = model.getSystem();
		resultModel.setTenDigitsDialing(Boolean.parseBoolean(tmpSystem.get10DigitDialing()));
		resultModel.setCallWaitingIndicator(Boolean.parseBoolean(tmpSystem.getCallWaitingIndication()));
		resultModel.setTimeZone(model.getSystem().getTimeZone());

		return resultModel;
	}

	/**
	 * Returns null when no account is logged in. Monitoring is written only for premier accounts;
	 * for others it is left unset on the request, while pickup time is always sent.
	 */
	public static HomeVoicemailSettingsModel getWebModelFromVoicemailPreferences(VoicemailPreferencesModel model) {

		HomeVoicemailSettingsModel resultModel = new HomeVoicemailSettingsModel();
		HomeVoicemailSettingsModel.Voicemail tmpVoicemail = new HomeVoicemailSettingsModel.Voicemail();
		AccountModel currentAccount = ((IAccountManager) ServiceManager.getInstance().getManager("account"))
				.getCurrentAccount();
		if (currentAccount == null) {
			resultModel = null;
		} else {
			if (currentAccount.isPremier()) {
				tmpVoicemail.setMonitoring(model.isVoicemailMonitoring());
			}
			tmpVoicemail.setPickupTime(model.getPickupTime());
			resultModel.setVoicemail(tmpVoicemail);
		}
		return resultModel;
	}

	/**
	 * Builds all three blacklist settings from the app model, and the entries list is explicitly
	 * set to null, so this request carries settings only.
	 */
	public static HomeBlacklistModel getWebModelFromBlacklistsPreferences(BlacklistsPreferencesModel model) {

		HomeBlacklistModel resultModel = new HomeBlacklistModel();
		HomeBlacklistModel.Settings tmpBlackListSettings = new HomeBlacklistModel.Settings();
		HomeBlacklistModel.CommunityBlacklist tmpCommunityBlacklist = new HomeBlacklistModel.CommunityBlacklist();
		tmpCommunityBlacklist.setEnabled(model.isCommunityBlacklistEnabled());
		tmpCommunityBlacklist.setTreatment(model.getCommunityBlacklistTreatment());
		HomeBlacklistModel.NomoroboBlacklist tmpNomoroboBlacklist = new HomeBlacklistModel.NomoroboBlacklist();
		tmpNomoroboBlacklist.setEnabled(model.isExpandedBlacklistEnabled());
		tmpNomoroboBlacklist.setTreatment(model.getExpandedBlacklistTreatment());
		HomeBlacklistModel.PersonalBlacklist tmpPersonalBlacklist = new HomeBlacklistModel.PersonalBlacklist();
		tmpPersonalBlacklist.setEnabled(model.isPersonalBlacklistEnabled());
		tmpPersonalBlacklist.setTreatment(model.getPersonalBlacklistTreatment());

		tmpBlackListSettings.setCommunityBlacklist(tmpCommunityBlacklist);
		tmpBlackListSettings.setNomoroboBlacklist(tmpNomoroboBlacklist);
		tmpBlackListSettings.setPersonalBlacklist(tmpPersonalBlacklist);

		HomeBlacklistModel.Blacklist blModel = new HomeBlacklistModel.Blacklist();
		blModel.setSettings(tmpBlackListSettings);
		blModel.setEntries(null);
		resultModel.setBlacklist(blModel);

		return resultModel;
	}

	/**
	 * Wraps a single forwarding entry in a one-element list, keyed by the preference's number as
	 * the DID.
	 */
	public static HomeCallforwardingListModel getWebModelFromCallForwardingPreferences(CallForwardingPreferencesModel model) {

		HomeCallforwardingListModel resultModel = new HomeCallforwardingListModel();
		HomeCallforwardingListModel.HomeCallforwardingModel tmpCallForwarding = new HomeCallforwardingListModel.HomeCallforwardingModel();
		tmpCallForwarding.setDid(model.getNumber());
		tmpCallForwarding.setRingLocal(model.isRingHomePhone());
		tmpCallForwarding.setRingApp(model.isRingMobileApp());
		tmpCallForwarding.setRingExternal(model.isRingExternalNumber());
		tmpCallForwarding.setExternalNumber(model.getExternalNumber());
		tmpCallForwarding.setExternalPrompt(model.isExtendedPrompt());
		tmpCallForwarding.setMode(model.getConditionalForward());

		resultModel.setCallForwarding(new ArrayList<HomeCallforwardingListModel.HomeCallforwardingModel>() {{
			add(tmpCallForwarding);
		}});
		return resultModel;
	}

	/**
	 * Returns null when no account is logged in. The anonymous-call block, with both its flag and
	 * treatment, is attached only for premier accounts. Caller-ID blocking and the default
	 * outgoing number are always sent.
	 */
	public static HomePrivacyModel getWebModelPrivacyPreferences(PrivacyPreferencesModel model) {

		HomePrivacyModel resModel = new HomePrivacyModel();
		HomePrivacyModel.Privacy tmpPrivacy = new HomePrivacyModel.Privacy();
		HomePrivacyModel.AnonymousCallBlock acbModel = new HomePrivacyModel.AnonymousCallBlock();

		AccountModel currentAccount = ((IAccountManager) ServiceManager.getInstance().getManager("account"))
				.getCurrentAccount();
		if (currentAccount == null) {
			resModel = null;
		} else {
			if (currentAccount.isPremier()) {
				acbModel.setEnabled(model.isBlockAnonymousCall());
				acbModel.setTreatment(model.getAnonymousCallTreatment());
				tmpPrivacy.setAnonymousCallBlock(acbModel);
			}

			tmpPrivacy.setBlockOutgoingCallerId(model.isBlockOutboundCallerID());
			tmpPrivacy.setDefaultOutgoingNumber(model.getOutboundCallerIDNumber());
			resModel.setPrivacy(tmpPrivacy);
		}
		return resModel;
	}

	/**
	 * String.valueOf writes "true" or "false", which parseBoolean on the read side maps back to
	 * the same value. Premier fax is explicitly set to null.
	 */
	public static HomeSystemSettingsModel getWebModelSystemPreferences(SystemPreferencesModel model) {

		HomeSystemSettingsModel resModel = new HomeSystemSettingsModel();
		HomeSystemSettingsModel.System tmpSystem = new HomeSystemSettingsModel.System();

		tmpSystem.set10DigitDialing(String.valueOf(model.isTenDigitsDialing()));
		tmpSystem.setCallWaitingIndication(String.valueOf(model.isCallWaitingIndicator()));
		tmpSystem.setTimeZone(model.getTimeZone());
		tmpSystem.setPremierFax(null);
		resModel.setSystem(tmpSystem);

		return resModel;
	}
}
