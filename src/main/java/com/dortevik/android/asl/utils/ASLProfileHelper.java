/*
 * Copies account settings into a SIP profile and back. The account-to-profile direction also fixes
 * the realm, digest scheme, credential data type, wizard tag and a 300-second registration
 * timeout, and builds the account id URI from login and host. The reverse direction sets id,
 * login, password, display name, URL, HD state and transport, and recovers the host by stripping
 * the sip: prefix from the registration URI.
 */
package com.dortevik.android.asl.utils;

import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.sip.api.SipProfile;
import com.dortevik.mobile.sip.api.SipUri;

/**
 * The interface between SipProfile and AccountModel.
 */
public class ASLProfileHelper {
	public static final String CSS_WIZARD_BASIC_TAG = "BASIC";

	public static SipProfile updateSipProfileWithAccount(SipProfile profile,
			AccountModel account) {
		profile.id = account.getId();
		// The login is escaped by SipUri.encodeUser and the host trimmed, so login alice with host
		// h gives <sip:alice@h>.
		profile.acc_id = "<sip:" + SipUri.encodeUser(account.getLogin()) + "@" + account.getHost().trim() + ">";
		profile.username = account.getLogin();
		profile.data = account.getPassword();
		profile.display_name = account.getDisplayName();
		profile.myoomaurl = account.getOomaUrl();
		profile.realm = "*";
		profile.reg_uri = "sip:" + account.getHost();
		profile.proxies = new String[] { profile.reg_uri };
		profile.use_hd = account.getUseHdState().getValue();
		profile.transport = account.getTransport().getValue();
        profile.scheme = "Digest";
        profile.datatype = 0;
		profile.wizard = CSS_WIZARD_BASIC_TAG;
        profile.reg_timeout = 300; // seconds
		return profile;
	}

	public static AccountModel updateAccountWithSipProfile(AccountModel account,
			SipProfile profile) {
		account.setId(((int) profile.id));
		account.setLogin(profile.username);
		account.setPassword(profile.data);
		account.setDisplayName(profile.display_name);
		account.setOomaUrl(profile.myoomaurl);
		// Removes every sip: occurrence, so a reg_uri of sip:h yields host h, undoing the prefix
		// added when building the profile.
		account.setHost(profile.reg_uri.replace("sip:", ""));
		account.setUseHdState(AccountModel.HDState.fromInteger(profile.use_hd));
		account.setTransport(AccountModel.TRANSPORT.fromInteger(profile.transport));
		return account;
	}

	public static SipProfile convertAccountToSipProfile(AccountModel account) {
		return updateSipProfileWithAccount(new SipProfile(), account);
	}
}
