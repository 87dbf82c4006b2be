/*
 * Stand-in for the SIP service layer: the binder interface of the SIP service, written by hand.
 * The service runs in the app's process, so Stub.asInterface hands back the local object and
 * nothing is marshalled.
 */
package com.dortevik.mobile.sip.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Commands the call manager sends to the SIP service. Call ids are those of
 * {@link SipCallSession#getCallId()}.
 */
public interface ISipService extends IInterface {

    /**
     * Turns the media of the current calls on or off (off while a GSM call holds the line).
     *
     * @return true if the request was applied
     */
    boolean setPjSipMediaStreaming(boolean enabled) throws RemoteException;

    /** Stops the service. */
    void forceStopService() throws RemoteException;

    /**
     * Places a call to uri (a phone number) from the SIP account with id accountId.
     */
    void makeCall(String uri, int accountId, boolean anonymous) throws RemoteException;

    /**
     * Ends a call; code is the SIP status sent for a call not yet answered (486: busy, 0: the
     * service chooses).
     */
    void hangup(int callId, int code) throws RemoteException;

    /** Answers an incoming call with the given SIP status (200). */
    void answer(int callId, int code) throws RemoteException;

    /** Puts a call on local hold. */
    void hold(int callId) throws RemoteException;

    /** Sends a re-INVITE; with unhold true the call is taken off hold. */
    void reinvite(int callId, boolean unhold) throws RemoteException;

    /** Sends a DTMF digit given as an Android KeyEvent key code (0-9, star, pound). */
    void sendDtmf(int callId, int keyCode) throws RemoteException;

    /** @return a snapshot of every call the service holds, ended ones excluded */
    SipCallSession[] getCalls() throws RemoteException;

    /** @return a text with the figures of a call, or null if there is no such call */
    String showCallInfosDialog(int callId) throws RemoteException;

    /** Mutes or unmutes the microphone for the call on the given conference port. */
    void setMicrophoneMute(boolean mute, int confPort) throws RemoteException;

    /**
     * Base class of the service's binder. It only lives in the app's process.
     */
    abstract class Stub extends Binder implements ISipService {

        private static final String DESCRIPTOR = "com.dortevik.mobile.sip.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service object behind binder, or null for a null binder or one from another
         * process
         */
        public static ISipService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (ISipService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
