/*
 * Declares access to five account preference groups: system, voicemail, call forwarding, privacy
 * and blacklists. Each group follows one pattern: a getter returning a model, a void Async getter,
 * a Local getter, and a synchronous and an Async update. The void Async methods give the caller no
 * return value, so their results have to arrive by some other path. Call forwarding alone is keyed
 * by a phone number and also offers whole-list variants.
 */
package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.accountprefs.BlacklistsPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.CallForwardingPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.PrivacyPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.SystemPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.VoicemailPreferencesModel;

import java.util.List;

/**
 * Account preferences manager interface
 *
 * @see SystemPreferencesModel
 * @see VoicemailPreferencesModel
 * @see CallForwardingPreferencesModel
 * @see PrivacyPreferencesModel
 * @see BlacklistsPreferencesModel
 */
public interface IAccountPreferencesManager {

    //System Preferences
    SystemPreferencesModel getSystemPreferences();

    /**
     * Returns nothing; the system preferences model is not handed back from this call.
     */
    void getSystemPreferencesAsync();

    /**
     * Shares the return type of the plain getter but is a separate method, so callers choose
     * between the two explicitly.
     */
    SystemPreferencesModel getSystemPreferencesLocal();

    void updateSystemPreferences(SystemPreferencesModel preferencesModel);

    /**
     * Same model argument as the synchronous update, but it reports no result.
     */
    void updateSystemPreferencesAsync(SystemPreferencesModel preferencesModel);

    //Voicemail Preferences
    VoicemailPreferencesModel getVoicemailPreferences();

    void getVoicemailPreferencesAsync();

    VoicemailPreferencesModel getVoicemailPreferencesLocal();

    void updateVoicemailPreferences(VoicemailPreferencesModel preferencesModel);

    void updateVoicemailPreferencesAsync(VoicemailPreferencesModel preferencesModel);

    //Call forwarding Preferences
    CallForwardingPreferencesModel getCallForwardingPreferences(String number);

    /**
     * Per-number variant; the number picks which forwarding settings are fetched.
     */
    void getCallForwardingPreferencesAsync(String number);

    CallForwardingPreferencesModel getCallForwardingPreferencesLocal(String number);

    /**
     * Returns a list of models rather than one model per number.
     */
    List<CallForwardingPreferencesModel> getAllCallForwardingPreferences();

    void getAllCallForwardingPreferencesAsync();

    List<CallForwardingPreferencesModel> getAllCallForwardingPreferencesLocal();

    void updateCallForwardingPreferences(CallForwardingPreferencesModel preferencesModel);

    void updateCallForwardingPreferencesAsync(CallForwardingPreferencesModel preferencesModel);

    //Privacy Preferences
    PrivacyPreferencesModel getPrivacyPreferences();

    void getPrivacyPreferencesAsync();

    /**
     * An extra Async call only the privacy group has, apart from its preferences getter.
     */
    void getPrivacyNumbersAsync();

    PrivacyPreferencesModel getPrivacyPreferencesLocal();

    void updatePrivacyPreferences(PrivacyPreferencesModel preferencesModel);

    void updatePrivacyPreferencesAsync(PrivacyPreferencesModel preferencesModel);

    //Blacklist Preferences
    BlacklistsPreferencesModel getBlacklistsPreferences();

    void getBlacklistsPreferencesAsync();

    /**
     * Same Local pattern as the other groups, for blacklists.
     */
    BlacklistsPreferencesModel getBlacklistsPreferencesLocal();

    void updateBlacklistsPreferences(BlacklistsPreferencesModel preferencesModel);

    void updateBlacklistsPreferencesAsync(BlacklistsPreferencesModel preferencesModel);


}
