/*
 * Holds the state of one call session as plain fields with getters and setters: ids, timing,
 * remote contact, direction, conference port, media and transport security, last status and
 * reason, and recording and ZRTP flags. Every instance field carries an @Mapping name, with ID
 * marked as the id, yet the class does not implement ModelInterface. The media status is kept as
 * an int, and the nested MEDIASTATE enum converts between that int and named states. There is no
 * logic beyond the accessors and that conversion.
 */
package com.dortevik.android.asl.models;

public class CallSessionModel {
    /**
     * The id is a long here, while CallLogItemModel uses an int id.
     */
    @Mapping(id = true, name = "ID")
    private long id;
    @Mapping(name = "CALL_START")
    private long callStart = 0;
    /**
     * callId, callState and confPort start at -1, not 0, so a check for 0 will not detect a
     * session whose value was never set.
     */
    @Mapping(name = "CALL_ID")
    private int callId = -1;
    @Mapping(name = "CALL_STATE")
    private int callState = -1;
    @Mapping(name = "REMOTE_CONTACT")
    private String remoteContact;
    @Mapping(name = "INCOMING")
    private boolean incoming;
    @Mapping(name = "CONF_PORT")
    private int confPort = -1;
    /**
     * Starts as the value of MEDIASTATE.NONE, which is 0. The field takes any int, so values
     * outside 0 to 4 are stored as given and only become null when passed through
     * MEDIASTATE.fromInteger.
     */
    @Mapping(name = "MEDIA_STATUS")
    private int mediaStatus = MEDIASTATE.NONE.getValue();
    @Mapping(name = "MEDIA_SECURE")
    private boolean mediaSecure = false;
    /**
     * An int, unlike the boolean mediaSecure above; its default is 0.
     */
    @Mapping(name = "TRANSPORT_SECURE")
    private int transportSecure = 0;
    @Mapping(name = "MEDIA_HAS_VIDEO_STREAM")
    private boolean mediaHasVideoStream = false;
    @Mapping(name = "CONNECT_START")
    private long connectStart = 0;
    @Mapping(name = "LAST_STATUS_CODE")
    private int lastStatusCode = 0;
    /**
     * Both status strings and mediaSecureInfo default to empty rather than null, unlike
     * remoteContact, which stays null until set.
     */
    @Mapping(name = "LAST_STATUS_COMMENT")
    private String lastStatusComment = "";
    @Mapping(name = "LAST_REASON_CODE")
    private int lastReasonCode = 0;
    @Mapping(name = "MEDIA_SECURE_INFO")
    private String mediaSecureInfo = "";
    @Mapping(name = "CAN_RECORD")
    private boolean canRecord = false;
    @Mapping(name = "RECORDING")
    private boolean recording = false;

    //indicates that zrtp security has been verified
    @Mapping(name = "ZRTP_SAS_VERIFIED")
    private boolean zrtpSASVerified = false;

    //indicates if zrtp was activated
    @Mapping(name = "HAS_ZRTP")
    private boolean hasZrtp = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCallStart() {
        return callStart;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * The setters for incoming and recording carry an Is prefix (setIsIncoming, setIsRecording)
     * and do not follow the set-plus-field-name pattern of the other setters.
     */
    public void setIsIncoming(boolean isIncoming) {
        this.incoming = isIncoming;
    }

    public int getConfPort() {
        return confPort;
    }

    public void setConfPort(int confPort) {
        this.confPort = confPort;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public boolean isMediaSecure() {
        return mediaSecure;
    }

    public void setMediaSecure(boolean mediaSecure) {
        this.mediaSecure = mediaSecure;
    }

    public int getTransportSecure() {
        return transportSecure;
    }

    public void setTransportSecure(int transportSecure) {
        this.transportSecure = transportSecure;
    }

    public boolean isMediaHasVideoStream() {
        return mediaHasVideoStream;
    }

    public void setMediaHasVideoStream(boolean mediaHasVideoStream) {
        this.mediaHasVideoStream = mediaHasVideoStream;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public String getLastStatusComment() {
        return lastStatusComment;
    }

    public void setLastStatusComment(String lastStatusComment) {
        this.lastStatusComment = lastStatusComment;
    }

    public int getLastReasonCode() {
        return lastReasonCode;
    }

    public void setLastReasonCode(int lastReasonCode) {
        this.lastReasonCode = lastReasonCode;
    }

    public String getMediaSecureInfo() {
        return mediaSecureInfo;
    }

    public void setMediaSecureInfo(String mediaSecureInfo) {
        this.mediaSecureInfo = mediaSecureInfo;
    }

    public boolean isCanRecord() {
        return canRecord;
    }

    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setIsRecording(boolean isRecording) {
        this.recording = isRecording;
    }

    public boolean isZrtpSASVerified() {
        return zrtpSASVerified;
    }

    public void setZrtpSASVerified(boolean zrtpSASVerified) {
        this.zrtpSASVerified = zrtpSASVerified;
    }

    public boolean isHasZrtp() {
        return hasZrtp;
    }

    public void setHasZrtp(boolean hasZrtp) {
        this.hasZrtp = hasZrtp;
    }

    //media status of a call
    public enum MEDIASTATE {
        /**
         * Each constant carries an explicit int. getValue returns that number and fromInteger
         * matches on it, not on the ordinal, so reordering the constants keeps the mapping, but
         * changing a number changes it.
         */
        NONE(0),
        ACTIVE(1),
        LOCAL_HOLD(2),
        REMOTE_HOLD(3),
        ERROR(4);

        private final int value;

        MEDIASTATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps an int back to a constant with a switch on the explicit values: 3 gives
         * REMOTE_HOLD. Any number outside 0 to 4, such as -1 or 7, falls through the switch.
         */
        public static MEDIASTATE fromInteger(int x) {
            switch (x) {
                case 0:
                    return NONE;
                case 1:
                    return ACTIVE;
                case 2:
                    return LOCAL_HOLD;
                case 3:
                    return REMOTE_HOLD;
                case 4:
                    return ERROR;
            }
            // An unknown value yields null, not an exception, so callers must check the result
            // before using it.
            return null;
        }
    };
}
