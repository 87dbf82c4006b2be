/*
 * Stand-in for the SIP service layer: the state of one call as the SIP service reports it. The
 * service hands out copies, so a session held by the app is a snapshot.
 */
package com.dortevik.mobile.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call: id, invite state, media status, direction, conference port, times (on the
 * SystemClock.elapsedRealtime clock) and remote contact.
 */
public class SipCallSession implements Parcelable {

    /** Call states, the SIP invite states. */
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    /** Media statuses: no media yet, media flowing, held by this side. */
    public static final int MEDIA_STATUS_NONE = 0;
    public static final int MEDIA_STATUS_ACTIVE = 1;
    public static final int MEDIA_STATUS_LOCAL_HOLD = 2;

    private int mCallId;
    private int mCallState = STATE_NULL;
    private int mMediaStatus = MEDIA_STATUS_NONE;
    private boolean mIsIncoming;
    private int mConfPort;
    private long mConnectStart;
    private long mCallStart;
    private String mRemoteContact;

    public SipCallSession() {
    }

    /** Copy of another session, the snapshot the service hands out. */
    public SipCallSession(SipCallSession other) {
        mCallId = other.mCallId;
        mCallState = other.mCallState;
        mMediaStatus = other.mMediaStatus;
        mIsIncoming = other.mIsIncoming;
        mConfPort = other.mConfPort;
        mConnectStart = other.mConnectStart;
        mCallStart = other.mCallStart;
        mRemoteContact = other.mRemoteContact;
    }

    private SipCallSession(Parcel in) {
        mCallId = in.readInt();
        mCallState = in.readInt();
        mMediaStatus = in.readInt();
        mIsIncoming = in.readInt() != 0;
        mConfPort = in.readInt();
        mConnectStart = in.readLong();
        mCallStart = in.readLong();
        mRemoteContact = in.readString();
    }

    public int getCallId() {
        return mCallId;
    }

    public void setCallId(int callId) {
        mCallId = callId;
    }

    /** @return one of the STATE_ constants */
    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int callState) {
        mCallState = callState;
    }

    /** @return one of the MEDIA_STATUS_ constants */
    public int getMediaStatus() {
        return mMediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        mMediaStatus = mediaStatus;
    }

    /** @return true while this side holds the call */
    public boolean isLocalHeld() {
        return mMediaStatus == MEDIA_STATUS_LOCAL_HOLD;
    }

    /** @return true once the call is disconnected */
    public boolean isAfterEnded() {
        return mCallState == STATE_DISCONNECTED;
    }

    public boolean isIncoming() {
        return mIsIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        mIsIncoming = isIncoming;
    }

    public int getConfPort() {
        return mConfPort;
    }

    public void setConfPort(int confPort) {
        mConfPort = confPort;
    }

    /** @return when the call was confirmed (elapsedRealtime), 0 if it never was */
    public long getConnectStart() {
        return mConnectStart;
    }

    public void setConnectStart(long connectStart) {
        mConnectStart = connectStart;
    }

    /** @return when the call was created (elapsedRealtime) */
    public long getCallStart() {
        return mCallStart;
    }

    public void setCallStart(long callStart) {
        mCallStart = callStart;
    }

    /** @return the far end as a SIP contact, e.g. "&lt;sip:5551234@host&gt;" */
    public String getRemoteContact() {
        return mRemoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        mRemoteContact = remoteContact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCallId);
        dest.writeInt(mCallState);
        dest.writeInt(mMediaStatus);
        dest.writeInt(mIsIncoming ? 1 : 0);
        dest.writeInt(mConfPort);
        dest.writeLong(mConnectStart);
        dest.writeLong(mCallStart);
        dest.writeString(mRemoteContact);
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };
}
