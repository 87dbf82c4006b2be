/*
 * Plays a voicemail URL with the platform android.media.MediaPlayer, which getInstance picks below
 * API 16. preparePlayer builds a MediaPlayer, prepares it asynchronously and reports PREPARING.
 * The player's callbacks then report READY, ENDED, ERROR and buffering percentages to the
 * MediaPlayerListener. mIsPrepared, set in onPrepared, gates play and pause, because MediaPlayer
 * throws if it is started or paused before it is prepared.
 */
package com.dortevik.mobile.ui.voicemails.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.dortevik.mobile.utilities.OomaLog;

import java.io.IOException;

public class MediaPlayerOld extends OomaMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer mMediaPlayer;

    public MediaPlayerOld(Context context, String mp3Url, MediaPlayerListener l) {
        super(context, mp3Url, l);
    }

    @Override
    public void preparePlayer() {
        // Cleared first, so play and pause are ignored until onPrepared runs.
        mIsPrepared = false;

        try {
            // Each call creates a new MediaPlayer and stores it in the field.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mMp3Url);
            // Audio goes to the voice-call stream rather than the music stream, so its volume
            // follows the in-call volume setting.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            // prepareAsync returns at once and onPrepared or onError reports the outcome later;
            // PREPARING is sent to the listener right after the request.
            mMediaPlayer.prepareAsync();
            mListener.onStateChanged(STATE_PREPARING);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException exception) {
            // On failure a log line is written and the listener gets the error state.
            OomaLog.e("Can't play voicemail: " + exception.getClass().getSimpleName() + "message: " + exception.getMessage());
            mListener.onStateChanged(STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mIsPrepared = true;
        mListener.onStateChanged(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mListener.onStateChanged(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mListener.onStateChanged(STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // The percent value is the share of the stream buffered, 0 to 100, and it is passed
        // through as is.
        mListener.onBufferingUpdate(percent);
    }

    @Override
    public void release() {
        super.release();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // The field is nulled after release, so every other method sees no player and returns
            // its default.
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            isPlaying = mMediaPlayer.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public void play() {
        super.play();
        // start is called only when prepared and not already playing; the base timer starts either
        // way.
        if (mMediaPlayer != null && mIsPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // pause is called only when prepared and playing, mirroring play.
        if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (mMediaPlayer != null) {
            // MediaPlayer.reset returns the player to its idle state, so it needs a data source
            // and prepare again before it can play.
            mMediaPlayer.reset();
        }
    }

    @Override
    public void seekTo(int progress) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(progress);
        }
    }

    @Override
    public int getDuration() {
        // This is 0 when no player exists; MediaPlayer reports milliseconds, or -1 when the
        // duration is not known.
        int duration = 0;
        if (mMediaPlayer != null) {
            duration = mMediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    protected void updateProgress() {
        super.updateProgress();
        long currentPosition = 0;
        if (mMediaPlayer != null) {
            // getCurrentPosition throws IllegalStateException in some player states, for example
            // after an error. The tick then only logs and skips the listener, and the timer still
            // fires again 10 ms later.
            try {
                currentPosition = mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException exception) {
                OomaLog.e("Illegal state at MediaPlayer.getCurrentPosition(): " + exception.getMessage());
                return;
            }
        }
        mListener.onProgressUpdate(currentPosition);
    }
}
