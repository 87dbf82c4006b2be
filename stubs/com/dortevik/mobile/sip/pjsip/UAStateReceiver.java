/*
 * Stand-in for the SIP service layer: the part of the SIP service that acts on the headset button.
 */
package com.dortevik.mobile.sip.pjsip;

import android.os.RemoteException;

import com.dortevik.mobile.sip.api.ISipService;
import com.dortevik.mobile.sip.api.SipCallSession;

/**
 * Handed to HeadsetButtonReceiver by the SIP service while it runs.
 */
public class UAStateReceiver {

    private final ISipService mService;

    public UAStateReceiver(ISipService service) {
        mService = service;
    }

    /**
     * Answers a ringing incoming call, or else hangs up a live one.
     *
     * @return true if the press was used
     */
    public boolean handleHeadsetButton() {
        try {
            SipCallSession[] calls = mService.getCalls();
            for (SipCallSession call : calls) {
                int state = call.getCallState();
                if (state == SipCallSession.STATE_INCOMING
                        || (state == SipCallSession.STATE_EARLY && call.isIncoming())) {
                    mService.answer(call.getCallId(), 200);
                    return true;
                }
            }
            for (SipCallSession call : calls) {
                if (call.getCallState() != SipCallSession.STATE_NULL) {
                    mService.hangup(call.getCallId(), 0);
                    return true;
                }
            }
        } catch (RemoteException e) {
            // In-process calls do not throw.
        }
        return false;
    }
}
