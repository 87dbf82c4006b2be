package com.dortevik.android.asl.managers.interfaces;

/**
 * Audio routing and ringer control for calls, voicemail playback and ringing, with listeners told
 * of headset and Bluetooth changes.
 */
public interface IOomaAudioManager {

    /**
     * Stream constants passed as streamConstant to setAudioStream; STREAM_NONE, 0, means no stream
     * is selected.
     */
    public static final int STREAM_NONE = 0;
    public static final int STREAM_CALL = 1;
    public static final int STREAM_VOICEMAIL = 2;
    public static final int STREAM_RING = 3;

    /** AudioManagerEvents notifies registered clients about audio facility changes made by user. */
    public interface AudioManagerEventsListener {
        /** User has connected headset. */
        public void onHeadsetConnected();

        /** User has disconnected headset. */
        public void onHeadsetDisconnected();

        /**
         * Bluetooth SCO connection with remote BT headset device has started.
         * The function will be called after Bluetooth is started
         */
        public void onBluetoothAudioConnected();

        /**
         * Failed to start Bluetooth SCO connection.
         */
        public void onBluetoothConnectionFailed();
    }

    /** This class contains all output managers */
    public static enum AudioOutput {
        /**
         * Possible routes for call audio.
         */
        SPEAKER, BLUETOOTH, PHONE
    }

    /**
     * Sets audio stream for purposes
     *
     * @param streamConstant The audio stream that will be used
     * @param speakerIsPreSet Turns the speaker on for the voicemail stream
     * @return True if audio thread was successfully locked
     */
    public boolean setAudioStream(int streamConstant, String contactLocation, boolean speakerIsPreSet, boolean bluetoothIsSelected);

    /**
     * Unsets currently set audio stream
     */

    public void unsetCurrentAudioStream();
    /**
     * Checking whether audio manager is in ringing or vibrating mode
     *
     * @return true if audio manager is in ringing or vibrating mode.
     */
    public boolean isRingingOrVibro();

    /**
     * Mutes ringer and vibro if it is in ringing mode.
     */
    public void muteRingerAndVibro();

    /**
     * Checking whether bluetooth audio is connected
     *
     * @return true if bluetooth audio is connected.
     */
    public boolean isBluetoothAudioConnected();

    /**
     * Starts listening to Bluetooth headset events
     */
    public void startBluetooth();

    /**
     * Stops listening to Bluetooth headset events
     */
    public void stopBluetooth();

    /**
     * Turns speaker on/off
     */
    public void setSpeaker(boolean isOn);

    /**
     * @return is speaker on
     */
    public boolean isSpeakerOn();

    /**
     * Turns mute on/off
     */
    public void setMicrophoneMute(boolean mute);

    /**
     * @return is mute on
     */
    public boolean isMicrophoneMuted();

    /**
     * @return is headset plugged in
     */
    public boolean isHeadsetConnected();

    /**
     * Adds audio manager listener
     */
    public void addAudioManagerEventsListener(IOomaAudioManager.AudioManagerEventsListener listener);

    /**
     * Removes audio manager listener
     */
    public void removeAudioManagerEventsListener(IOomaAudioManager.AudioManagerEventsListener listener);
}
