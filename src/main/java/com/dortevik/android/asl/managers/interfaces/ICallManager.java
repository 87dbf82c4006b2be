package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.mobile.sip.api.SipCallSession;

/**
 * Call manager interface.
 *
 * @see SipCallSession
 */
public interface ICallManager {

    /**
     * Start manager.
     */
    void start();

    /**
     * Stop manager.
     */
    void stop();

    /**
     * Restart manager.
     */
    void restart();

    /**
     * Make outgoing call to number.
     *
     * @param number String outgoing number.
     */
    void makeCall(String number);

    /**
     * Places an outgoing call to the number the same way as makeCall, but as an anonymous call.
     */
    void makeAnonymousCall(String number);

    /**
     * Pick up incoming call by accepting it.
     *
     * @param session SipCallSession incoming call session.
     */
    void pickUp(SipCallSession session);

    /**
     * Send decline for current incoming call.
     *
     * @param session SipCallSession incoming call session.
     */
    void decline(SipCallSession session);

    /**
     * Hang up current call.
     *
     * @param session SipCallSession call session for hang up.
     */
    void hangUp(SipCallSession session);

    /**
     * Set on hold call session.
     *
     * @param session SipCallSession call session for apply hold state.
     */
    void hold(SipCallSession session);

    /**
     * Unhold current call session.
     *
     * @param session SipCallSession call session for apply unhold state.
     */
    void unhold(SipCallSession session);

    /**
     * Send DTMF sign.
     *
     * @param session SipCallSession call session for sending DTMF
     * @param signDtmf int dtmf sign for sending.
     */
    void sendDtmf(SipCallSession session, int signDtmf);

    /**
     * Set microphone mute for call.
     *
     * @param mute      boolean microphone mute state.
     * @param confPort  int conference port of the call to mute.
     */
    void setMicrophoneMute(boolean mute, int confPort);

    /**
     * Get if microphone mute state is enabled
     *
     * @return boolean microphone mute state value.
     */
    boolean isMicrophoneMute();

    /**
     * Get if call session is Ooma call session.
     *
     * @return boolean result state.
     */
    boolean isActiveOomaCall();

    /**
     * Get is call session is GSM call session.
     *
     * @return boolean result state.
     */
    boolean isActiveGSMCall();

    /**
     * Get active call session.
     *
     * @return SipCallSession active call session.
     */
    SipCallSession getActiveSession();

    /**
     * Get statistics data string for call session.
     *
     * @param session SipCallSession call session to retrieve statistics for.
     * @return String call session statistics data
     */
    String getSessionStatistics(SipCallSession session);

    /**
     * Enable or disable background mode.
     *
     * @param enabled boolean background mode state value.
     */
    void setBackgroundModeEnabled(boolean enabled);
}
