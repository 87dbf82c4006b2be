package com.dortevik.mobile.utilities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Class to use for playing sound and vibrate feedback on the dial pad.
 */
public class DialingFeedback {
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int TONE_LENGTH_MS = 150;
    private static final int HAPTIC_LENGTH_MS = 50;
    private final Activity mContext;
    private ToneGenerator mToneGenerator;
    private final Object mToneGeneratorLock = new Object();
    private boolean mIsPaused;
    private final boolean mIsInCall;
    private final int mToneStream;
    private final AudioManager mAudioManager;
    private Vibrator mVibrator;

    public DialingFeedback(Activity activity, boolean isInCall) {
        mContext = activity;
        mIsInCall = isInCall;
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Calls route tones through the voice-call stream so they are heard in the earpiece;
        // otherwise the music stream is used.
        mToneStream = isInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /**
     * Start to prepare the sound and vibration.
     */
    public void resume() {
        synchronized (mToneGeneratorLock){
            mIsPaused = false;
            // If the mToneGenerator creation fails, just continue without it.  It is
            // a local audio signal, and is not as important as the dtmf tone itself.
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(mToneStream, TONE_RELATIVE_VOLUME);
                    // Set the volume; but only if we're not dealing with call, otherwise
                    // we get feedback on phone calls
                    if (!mIsInCall) {
                        // Points the hardware volume keys at the tone stream while the dial pad is
                        // shown.
                        mContext.setVolumeControlStream(mToneStream);
                    }
                } catch (RuntimeException e) {
                    mToneGenerator = null;
                }
            }
        }
        // Must run before giveFeedback or hapticFeedback, which call mVibrator without a null
        // check.
        if (mVibrator == null) {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Ensure all resources allocated at resume() are destroyed.
     */
    public void pause() {
        synchronized (mToneGeneratorLock) {
            mIsPaused = true;
            if (mToneGenerator != null) {
                // Make sure we don't leave this ToneGenerator around.
                mToneGenerator.stopTone();
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    /**
     * Give feedback for specific tone depending on the ringer mode.
     */
    public void giveFeedback(int tone) {
        // Outside a call, the ringer mode alone decides whether any feedback happens.
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                /*do nothing*/
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mVibrator.vibrate(HAPTIC_LENGTH_MS);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mVibrator.vibrate(HAPTIC_LENGTH_MS);
                // Each tone gets its own short-lived thread so that creating or starting the
                // generator never blocks the UI thread.
                Thread tonePlayingThread = new ThreadedTonePlay(tone);
                tonePlayingThread.start();
                break;
            default:
                break;
        }
    }

    /**
     * Vibrates briefly unless the ringer is silent.
     */
    public void hapticFeedback() {
        if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
            mVibrator.vibrate(HAPTIC_LENGTH_MS);
    }

    /**
     * Inner class so it shares the outer lock and generator; the lock serializes rapid key presses
     * against pause().
     */
    class ThreadedTonePlay extends Thread {

        private final int tone;

        ThreadedTonePlay(int t) {
            this.tone = t;
        }

        // Helper thread to play tones so that the UI thread is not blocked.
        public void run() {
            synchronized (mToneGeneratorLock) {
                // Creates the generator again only while resumed, as nothing would release one
                // made after pause(); if the creation fails again, this tone is skipped.
                if (mIsPaused) {
                    return;
                }
                if (mToneGenerator == null) {
                    // the tone generator creation may have failed
                    try {
                        mToneGenerator = new ToneGenerator(mToneStream, TONE_RELATIVE_VOLUME);
                    } catch (RuntimeException e) {
                        return;
                    }
                }
                mToneGenerator.startTone(tone, TONE_LENGTH_MS);
            }
        }
    }
}
