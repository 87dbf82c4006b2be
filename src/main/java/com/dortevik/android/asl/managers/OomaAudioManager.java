/*
 * Routes the device's audio for call, voicemail and ringing streams, covering audio mode, audio
 * focus, speaker and microphone state, ringtone and vibration, and Bluetooth headset audio.
 * setAudioStream first tears down the current stream through unsetAudioStream, then snapshots
 * mode, speaker and mute state and configures the new stream; unsetAudioStream later restores that
 * snapshot and resets the current stream to STREAM_NONE. Bluetooth audio goes through a headset
 * profile proxy with a voice-recognition countdown on one device build, and through SCO with a
 * timeout elsewhere. Outcomes reach registered listeners from the broadcast receiver, the profile
 * listener and the timeout. GSM call notifications silence the ringer during a call or end
 * ringing.
 */
package com.dortevik.android.asl.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ASLog;

import java.util.ArrayList;
import java.util.List;

class OomaAudioManager extends AbsManager implements IOomaAudioManager, INotificationManager.NotificationObserver {
	private static final String TAG = "OomaAudioManager";
	/**
	 * Both are milliseconds and form the pattern {0, 1000, 1000}, repeated from index 0: start at
	 * once, vibrate 1 s, pause 1 s.
	 */
	private static final long VIBRATE_LENGTH = 1000;
	private static final long VIBRATE_PAUSE = 1000;
	/**
	 * Relative volume on ToneGenerator's 0 to 100 scale.
	 */
	private static final int HEADSET_INCOMING_TONE_VOLUME = 80;
	/**
	 * Milliseconds startBluetooth waits in SCO mode before BluetoothScoTimeoutRunnable checks
	 * whether SCO came up.
	 */
	private static final long BLUETOOTH_WAIT_TIMEOUT = 3000;

	/**
	 * Listeners for Bluetooth audio and headset events; add skips duplicates, so each listener is
	 * notified once per event.
	 */
	private ArrayList<AudioManagerEventsListener> mAudioManagerEventsListeners;

	/**
	 * One of the STREAM_* constants; STREAM_NONE while idle, and setSpeaker does nothing in that
	 * state.
	 */
	private int mCurrentAudioStream;
	/**
	 * Last value passed through setSpeaker while a stream was active; the focus listener reapplies
	 * it on focus gain.
	 */
	private boolean mIsSpeakerOn;
	/**
	 * These three values are snapshotted in setAudioStream and restored by unsetAudioStream.
	 */
	private boolean mOldSpeakerState = false;
	private int mOldAudioMode;
	private boolean mOldMicState = false;
	/**
	 * Boxed so that null means no ringer mode is saved.
	 */
	private Integer mOldRingerMode;

	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private ToneGenerator mHeadsetToneGenerator;

	/**
	 * True only while mCountDown runs, so stopBluetooth cancels the timer only after it has been
	 * started.
	 */
	private boolean mIsCountDownOn;

	/* Connected device */
	private BluetoothDevice mConnectedHeadset;

	// Connectivity

	private CountDownTimer mCountDown = new CountDownTimer(10000, 1000) {

		// Ticks about once a second for up to 10 s, until stopBluetooth cancels it; each tick
		// forces normal mode and asks the headset to start voice recognition again.
		@Override
		public void onTick(long millisUntilFinished) {
			((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
			// Depends on mBluetoothHeadset and mConnectedHeadset, which the profile listener sets
			// before starting the timer.
			mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);

		}

		@Override
		public void onFinish() {
			// Clears the flag so a later stopBluetooth does not try to cancel a finished timer.
			mIsCountDownOn = false;
		}
	};

	// Headset profile
	private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

		// Does nothing; the proxy is released only in stopBluetooth.
		@Override
		public void onServiceDisconnected(int profile) {
		}

		// Keeps the proxy and takes the first connected device. When no device is connected,
		// mConnectedHeadset stays null, so isBluetoothAudioConnected reports false in profile
		// mode.
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			mBluetoothHeadset = (BluetoothHeadset) proxy;
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			if (devices.size() > 0) {
				mConnectedHeadset = devices.get(0);
				// Voicemail never starts the voice-recognition countdown; it switches to normal
				// mode and reports Bluetooth audio at once. stopBluetooth relies on this when it
				// skips stopVoiceRecognition for voicemail.
				if (mCurrentAudioStream != STREAM_VOICEMAIL) {
					mIsCountDownOn = true;
					mCountDown.start();
				} else {
					AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					int len = mAudioManagerEventsListeners.size();
					for (int i = 0; i < len; i++) {
						mAudioManagerEventsListeners.get(i).onBluetoothAudioConnected();
					}
				}
			}
		}
	};

	private BluetoothHeadset mBluetoothHeadset;
	private OomaAudioFocusListener mAudioFocusListener;
	private OomaRingerFocusListener mRingerFocusListener;
	private Handler mBluetoothHandler;
	private BluetoothScoReceiver mBluetoothScoReceiver;
	private BluetoothScoTimeoutRunnable mBluetoothScoTimeoutRunnable;

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so construction must run
	 * on a thread that has one; SCO timeouts then run on that thread.
	 */
	OomaAudioManager(Context context) {
		super(context);
		INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
		notificationManager.registerObserver(INotificationManager.NotificationType.GSM_CALL_ACCEPTED, this);
		notificationManager.registerObserver(INotificationManager.NotificationType.GSM_CALL_ENDED, this);
		notificationManager.registerObserver(INotificationManager.NotificationType.GSM_CALL_ARRIVED, this);
		mBluetoothScoReceiver = new BluetoothScoReceiver();
		// The same receiver instance is registered for both actions, so a single unregister in
		// release removes both.
		getContext().registerReceiver(mBluetoothScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		getContext().registerReceiver(mBluetoothScoReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		mAudioManagerEventsListeners = new ArrayList<IOomaAudioManager.AudioManagerEventsListener>();
		mCurrentAudioStream = STREAM_NONE;
		mBluetoothHandler = new Handler();
		mBluetoothScoTimeoutRunnable = new BluetoothScoTimeoutRunnable();
		mAudioFocusListener = new OomaAudioFocusListener();
		mRingerFocusListener = new OomaRingerFocusListener();
	}

	/**
	 * Removes a pending SCO timeout and nulls the handler, so a later startBluetooth cannot
	 * schedule another one. An exception from unregistering the receiver is swallowed.
	 */
	@Override
	public void release() {
		super.release();
		INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
		notificationManager.unregisterObserver(INotificationManager.NotificationType.GSM_CALL_ACCEPTED, this);
		notificationManager.unregisterObserver(INotificationManager.NotificationType.GSM_CALL_ENDED, this);
		notificationManager.unregisterObserver(INotificationManager.NotificationType.GSM_CALL_ARRIVED, this);
		mAudioFocusListener = null;
		mRingerFocusListener = null;
		if(mBluetoothHandler != null){
			mBluetoothHandler.removeCallbacks(mBluetoothScoTimeoutRunnable);
			mBluetoothHandler = null;
		}
		try {
			
			if(mBluetoothScoReceiver != null){
				getContext().unregisterReceiver(mBluetoothScoReceiver);
				mBluetoothScoReceiver = null;
			}
		} catch (Exception e) {
		  // broadcast receiver not registered
		}
	}

	/**
	 * Returns false without change if the requested stream is already current. Otherwise it
	 * returns true only when call or voicemail focus is granted, so STREAM_RING and STREAM_NONE
	 * always return false. Example: current CALL, requested VOICEMAIL: CALL's focus is abandoned,
	 * its snapshot restored, then a new snapshot is taken and voicemail configured.
	 */
	@Override
	public boolean setAudioStream(int audioStream, String contactLocation, boolean speakerIsPreSet, boolean bluetoothIsSelected) {
		if (mCurrentAudioStream != audioStream) {
			int requestResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			// Must come before the snapshot so the snapshot captures restored state rather than
			// the old stream's changes; it also leaves mCurrentAudioStream at STREAM_NONE.
			unsetAudioStream(mCurrentAudioStream); // unset current audio stream
			mCurrentAudioStream = audioStream;
			mOldAudioMode = audioManager.getMode();
			// Taken before any speaker change below, so unsetAudioStream returns the speaker to
			// its pre-stream state.
			mOldSpeakerState = isSpeakerOn();
			mOldMicState = audioManager.isMicrophoneMute();
			switch (audioStream) {
			// The old stream is already torn down, so this only stops audio and reports false.
			case STREAM_NONE:
				return false;
			case STREAM_CALL:
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				startBluetooth();
				requestResult = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				break;
			case STREAM_VOICEMAIL:
				// set speaker
				if(speakerIsPreSet)
					setSpeaker(true);
				requestResult = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				if (useInCommunicationModeInVoicemail()) {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				} else {
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
				if(bluetoothIsSelected)
					startBluetooth();
				break;
			case STREAM_RING:
				// Ringing requests its own focus inside startRing and leaves requestResult failed.
				startRing(contactLocation);
				break;
			default:
				break;
			}
			return requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		return false;
	}

	@Override
	public void unsetCurrentAudioStream() {
		unsetAudioStream(mCurrentAudioStream);
	}

	/**
	 * Also called by the ringer focus listener and on GSM call arrival. The restore steps below
	 * run only for a non-NONE stream, because the STREAM_NONE case returns first.
	 */
	private void unsetAudioStream(int audioStream) {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		switch (audioStream) {
		case STREAM_NONE:
			return;
		case STREAM_CALL:
			audioManager.abandonAudioFocus(mAudioFocusListener);
			if (isHeadsetConnected()) {
				stopBluetooth();
			}
			break;
		case STREAM_VOICEMAIL:
			audioManager.abandonAudioFocus(mAudioFocusListener);
			if(isHeadsetConnected()){
				stopBluetooth();
			}
			break;
		case STREAM_RING:
			// Passing true also abandons the ringer focus requested in startRing.
			stopRing(true);
			break;
		default:
			break;
		}
		// Works only because mCurrentAudioStream is reset after this point, at the end.
		setSpeaker(mOldSpeakerState);
		setMicrophoneMute(mOldMicState);
		// stopRing keeps Bluetooth for an accepted incoming call; if no audio link came up,
		// Bluetooth is still stopped when the ring stream is torn down.
		if(mCurrentAudioStream == STREAM_RING && isHeadsetConnected()){
			if(!isBluetoothAudioConnected()){
				stopBluetooth();
			}
		}
		// Restored last so the communication mode that stopBluetooth sets in profile mode does not
		// remain.
		audioManager.setMode(mOldAudioMode);
		mCurrentAudioStream = STREAM_NONE;
	}

	@Override
	public void addAudioManagerEventsListener(AudioManagerEventsListener mListener) {
		if (!mAudioManagerEventsListeners.contains(mListener))
			mAudioManagerEventsListeners.add(mListener);
	}

	@Override
	public void removeAudioManagerEventsListener(AudioManagerEventsListener mListener) {
		mAudioManagerEventsListeners.remove(mListener);
	}

	private void playInCallTone() {
		new InCallTonePlayer().start();
	}

	/**
	 * Starts from the default ringtone URI and swaps in the first matching contact's ringtone when
	 * it is non-empty. The result can be null, which startRing checks before playing.
	 */
	private Ringtone getRingtone(String contactLocation) {
		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
		ArrayList<ContactModel> resultingContacts = contactsManager.getContactsByNumber(contactLocation, true);
		if (!resultingContacts.isEmpty()) {
			ContactModel contact = resultingContacts.get(0);
			if (contact != null) {
				String ringtone = contact.getRingtone();
				if (!TextUtils.isEmpty(ringtone))
					ringUri = Uri.parse(contact.getRingtone());
			}
		}
		return RingtoneManager.getRingtone(getContext(), ringUri);
	}

	/**
	 * Does nothing while already ringing. With a headset, it plays a call-waiting tone on the
	 * voice-call stream over Bluetooth. Without one, the ringer mode decides: silent does nothing,
	 * vibrate only vibrates, normal vibrates and also plays the ringtone if ringer focus was
	 * granted.
	 */
	private void startRing(String contactLocation) {
		if (!isRinging()) {
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			if (isHeadsetConnected()) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				startBluetooth();
				audioManager.requestAudioFocus(mRingerFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				// isRinging treats a live tone generator as ringing, so stopRing must release it.
				mHeadsetToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, HEADSET_INCOMING_TONE_VOLUME);
				mHeadsetToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
			} else {
				int requestResult = audioManager.requestAudioFocus(mRingerFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				int ringerMode = audioManager.getRingerMode();
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					// Kept even when the device has no vibrator, so isRingingOrVibro stays true
					// during a vibrate-mode ring.
					mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
					if (mVibrator.hasVibrator())
						mVibrator.vibrate(new long[] { 0, VIBRATE_LENGTH, VIBRATE_PAUSE }, 0);
					if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
						mRingtone = getRingtone(contactLocation);
						// Normal mode is set before playback, so the ringtone is not routed as
						// call audio.
						audioManager.setMode(AudioManager.MODE_NORMAL);
						if(requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
							if(mRingtone != null){
								mRingtone.play();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With needsUnfocus false, as from muteRingerAndVibro, sound and vibration stop but ringer
	 * focus and the ring stream remain, and unsetAudioStream later releases them.
	 */
	private void stopRing(boolean needsUnfocus) {
		if (isRinging()) {
			// The ringtone is stopped here only when isRinging holds.
			if (mRingtone != null) {
				mRingtone.stop();
				mRingtone = null;
			}
		}
		if (mHeadsetToneGenerator != null) {
			mHeadsetToneGenerator.stopTone();
			mHeadsetToneGenerator.release();
			mHeadsetToneGenerator = null;
		}
		if (isHeadsetConnected()) {
			ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
			// An active call here, with no GSM call, means the incoming call was accepted, so the
			// Bluetooth link is kept for it.
			if(callManager.isActiveOomaCall() && !callManager.isActiveGSMCall()){
				ASLog.d("Call is incoming and was accepted, don't stop bluetooth - will use it for call right now");
			} else {
				stopBluetooth();
			}
		}
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		if(needsUnfocus){
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(mRingerFocusListener);
		}
	}

	@Override
	public void muteRingerAndVibro() {
		stopRing(false);
	}

	@Override
	public boolean isRingingOrVibro() {
		return isRinging() || mVibrator != null;
	}

	private boolean isRinging() {
		// A tone generator counts as ringing for as long as it exists, whether or not its tone is
		// still sounding.
		return (mRingtone != null && mRingtone.isPlaying()) || mHeadsetToneGenerator != null;
	}

	@Override
	public boolean isHeadsetConnected() {
		boolean ret = false;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
        	if(mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED){
        		ret  = true;
        	}
        }
		return ret;
	}

	/**
	 * Does nothing when audio is already linked or no headset is connected. Profile mode only
	 * requests a proxy, and the work continues asynchronously in mHeadsetProfileListener. SCO mode
	 * enables SCO and schedules a 3000 ms timeout that reports failure if SCO is still off.
	 */
	@Override
	public void startBluetooth() {
		if(!isBluetoothAudioConnected()){
			if(isHeadsetConnected()){
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				if (useHeadsetProfile()) {
					BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
					// The proxy is requested only when the platform reports SCO usable outside a
					// telephony call.
					if (mAdapter != null && audioManager.isBluetoothScoAvailableOffCall()) {
						mAdapter.getProfileProxy(getContext(), mHeadsetProfileListener, BluetoothProfile.HEADSET);
					}
				} else {
					if(isHeadsetConnected()){
						audioManager.setBluetoothScoOn(true);
						audioManager.startBluetoothSco();
						if(mBluetoothHandler != null){
							mBluetoothHandler.postDelayed(mBluetoothScoTimeoutRunnable, BLUETOOTH_WAIT_TIMEOUT);
						}
					}
				}
			}
		}
	}

	/**
	 * Profile mode cancels the countdown, stops voice recognition except under voicemail (which
	 * never started it), closes the proxy and returns to communication mode. SCO mode removes any
	 * pending timeout before turning SCO off.
	 */
	@Override
	public void stopBluetooth() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		if (useHeadsetProfile()) {
			if (mIsCountDownOn) {
				mIsCountDownOn = false;
				mCountDown.cancel();
			}
			if (mBluetoothHeadset != null) {
				if (mCurrentAudioStream != STREAM_VOICEMAIL) {
					mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
				}
				BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mAdapter != null)
					mAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
				mBluetoothHeadset = null;
			}
			mConnectedHeadset = null;
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			if(mBluetoothHandler != null){
				mBluetoothHandler.removeCallbacks(mBluetoothScoTimeoutRunnable);
			}
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}

	}

	@Override
	public boolean isSpeakerOn() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Ignored while no stream is active, so mIsSpeakerOn changes only during a stream.
	 */
	@Override
	public void setSpeaker(boolean on) {
		if (mCurrentAudioStream != STREAM_NONE) {
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(on);
			mIsSpeakerOn = on;
		}
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMicrophoneMute(mute);

	}

	@Override
	public boolean isMicrophoneMuted() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMicrophoneMute();
	}

	/**
	 * Used for GSM calls globally, to check if calls arrive while an Ooma
	 * stream is in use. If a new GSM call arrives during a call, the ringer is
	 * silenced and a call waiting tone is played; during ringing, the ringing
	 * stops. When the GSM call ends, the saved ringer mode is restored.
	 */
	@Override
	public boolean onNotificationReceived(int notificationType, Bundle data) {
		// Always returns false. Arrivals under STREAM_VOICEMAIL or STREAM_NONE change nothing
		// here.
		if (notificationType == INotificationManager.NotificationType.GSM_CALL_ARRIVED) {
			switch (mCurrentAudioStream) {
			case STREAM_CALL:
				// store old ringer mode
				// mute it completely
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				// The ringer mode is saved only while stream 1 is active, and is restored and
				// cleared when the GSM call ends. A second GSM call keeps the mode saved first.
				if (mOldRingerMode == null) {
					mOldRingerMode = audioManager.getRingerMode();
				}
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// The waiting tone plays on the voice-call stream only while no Bluetooth audio
				// link is reported.
				if(!isBluetoothAudioConnected())
					playInCallTone();
				break;
			case STREAM_RING:
				// Ends ringing and restores the snapshot, leaving no stream current.
				unsetAudioStream(mCurrentAudioStream);
				break;
			default:
				break;
			}
		} else if (notificationType == INotificationManager.NotificationType.GSM_CALL_ENDED) {
			// restore the ringer mode saved when the GSM call arrived
			if (mOldRingerMode != null) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				audioManager.setRingerMode(mOldRingerMode.intValue());
				mOldRingerMode = null;
			}
		}
		return false;
	}
	
	@Override
	public boolean isBluetoothAudioConnected() {
		// Profile mode counts the link as up once a connected device is found; SCO mode asks
		// AudioManager whether SCO is on.
		boolean isConnected = false;
		if(useHeadsetProfile()){
			isConnected = mConnectedHeadset != null;
		} else {
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			isConnected = audioManager.isBluetoothScoOn();
		}
		return isConnected;
	}

	private boolean useHeadsetProfile() {
		// True only for one device and model pair; every other device uses SCO.
		return Build.DEVICE.equalsIgnoreCase("condor_umts") && Build.MODEL.equalsIgnoreCase("XT1021");
	}
	
	private boolean useInCommunicationModeInVoicemail() {
		// False only for one device and brand pair, which plays voicemail in normal mode.
		return !Build.DEVICE.equalsIgnoreCase("GT-I9100") || !Build.BRAND.equalsIgnoreCase("samsung");
	}
	
	/**
	 * Runs on its own thread because it sleeps 5000 ms while the tone plays; each playInCallTone
	 * starts a new thread.
	 */
	private class InCallTonePlayer extends Thread {

		private static final int TONE_RELATIVE_VOLUME_HIPRI = 80;

		InCallTonePlayer() {
		}

		@Override
		public void run() {
			final int toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
			final int toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
			final int toneLengthMillis = 5000;
			ToneGenerator toneGenerator = null;
			try {
				// Construction can throw RuntimeException, in which case this run plays nothing.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
			} catch (RuntimeException e) {
				// no tone is played if the generator can't be created
			}
			if (toneGenerator != null) {
				toneGenerator.startTone(toneType);
				// Wait at least toneLengthMillis.
				SystemClock.sleep(toneLengthMillis);
				toneGenerator.stopTone();
				toneGenerator.release();
			}
		}
	}

	/**
	 * Any kind of focus loss, including transient and duckable loss, ends ringing through
	 * unsetAudioStream(STREAM_RING), which also restores the snapshot and clears the current
	 * stream.
	 */
	private class OomaRingerFocusListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
				// Stop ringing
				unsetAudioStream(STREAM_RING);
				break;
			}
		}
	};
	/**
	 * On any focus gain, the speaker is turned off and on to reapply routing; otherwise, during a
	 * call in SCO mode, Bluetooth is stopped and restarted.
	 */
	private class OomaAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            	if(mIsSpeakerOn){
            		setSpeaker(false);
            		setSpeaker(true);
            	} else if(mCurrentAudioStream == STREAM_CALL){
            		if(!useHeadsetProfile()){
            			//workaround for sync in bluetooth and speaker
            			stopBluetooth();
            			startBluetooth();
            		}
            	}
				break;
			}
		}
	};

	/**
	 * Fires 3000 ms after startBluetooth in SCO mode. If SCO is on by then it does nothing;
	 * otherwise listeners are told of failure and SCO is shut down.
	 */
	private class BluetoothScoTimeoutRunnable implements Runnable {

		@Override
		public void run() {
			// POST in case we don't receive bluetooth connected event upon timeout to cancel ringing/voice playing
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			if(!audioManager.isBluetoothScoOn()){
				for(int i = 0; i < mAudioManagerEventsListeners.size();i++){
					mAudioManagerEventsListeners.get(i).onBluetoothConnectionFailed();
				}
				stopBluetooth();
			}
		}
	}
	
	/**
	 * A SCO connect or error is reported to listeners, while connecting and disconnected states
	 * are ignored. A missing state extra reads as -1 and matches no case. Headset connect and
	 * disconnect are reported, and a disconnect also stops Bluetooth; intermediate headset states
	 * are ignored.
	 */
	private class BluetoothScoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				switch (state) {
				// The pending timeout is not removed here; when it fires, it finds SCO on and does
				// nothing.
				case AudioManager.SCO_AUDIO_STATE_CONNECTED:
					for(int i = 0; i < mAudioManagerEventsListeners.size();i++){
						mAudioManagerEventsListeners.get(i).onBluetoothAudioConnected();
					}
					break;
				case AudioManager.SCO_AUDIO_STATE_CONNECTING:
					break;
				case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
					break;
				case AudioManager.SCO_AUDIO_STATE_ERROR:
					for(int i = 0; i < mAudioManagerEventsListeners.size();i++){
						mAudioManagerEventsListeners.get(i).onBluetoothConnectionFailed();
					}
					break;
				}
			} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					for(int i = 0; i < mAudioManagerEventsListeners.size();i++){
						mAudioManagerEventsListeners.get(i).onHeadsetConnected();
					}
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					for(int i = 0; i < mAudioManagerEventsListeners.size();i++){
						mAudioManagerEventsListeners.get(i).onHeadsetDisconnected();
					}
					stopBluetooth();
				}
			}
		}
	};
}
