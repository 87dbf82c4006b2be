/*
 * Streams a voicemail from its URL through MediaPlayerAPI16 and drives it with the ExoPlayer
 * PlayerControl that object exposes. The player is built once in preparePlayer, which the base
 * constructor calls. Each public control first runs the base timer logic, then acts on
 * PlayerControl if a player exists. State callbacks from the player set mIsPrepared, stop the
 * progress timer at the end, and forward every state to the MediaPlayerListener.
 */
package com.dortevik.mobile.ui.voicemails.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

public class MediaPlayerNew extends OomaMediaPlayer implements MediaPlayerAPI16.Listener {

    private static final String USER_AGENT = "OomaVmPlayer";

    /**
     * Must stay without an initializer: preparePlayer runs inside the superclass constructor
     * before this class's field initializers, and an initializer such as = null would then clear
     * the player it just built.
     */
    private MediaPlayerAPI16 mMediaPlayer;
    private PlayerControl mPlayerControl;

    public MediaPlayerNew(Context context, String mp3Url, MediaPlayerListener l) {
        super(context, mp3Url, l);
    }

    @Override
    public void preparePlayer() {

        // With this guard, repeated calls do nothing once a player exists.
        if (mMediaPlayer == null) {

            mIsPrepared = false;

            // Util.getUserAgent builds the user-agent string for the HTTP requests from the given
            // name plus app and platform details.
            String userAgent = Util.getUserAgent(mContext, USER_AGENT);
            mMediaPlayer = new MediaPlayerAPI16(new ExtractorRendererBuilder(mContext, userAgent, Uri.parse(mMp3Url)));
            mPlayerControl = mMediaPlayer.getPlayerControl();
            mMediaPlayer.addListener(this);

            // The start position is set to 0 ms before prepare, so playback begins at the start of
            // the message.
            mPlayerControl.seekTo(0);
            mMediaPlayer.prepare();
        }
    }

    @Override
    public void release() {
        // Base release stops the progress timer before the player is released, so no tick reads a
        // released player.
        super.release();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            isPlaying = mPlayerControl.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public void play() {
        // Base play starts the progress timer even when no player exists; start then goes through
        // PlayerControl.
        super.play();
        if (mMediaPlayer != null) {
            mPlayerControl.start();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mMediaPlayer != null) {
            mPlayerControl.pause();
        }
    }

    @Override
    public void seekTo(int progress) {
        if (mMediaPlayer != null) {
            mPlayerControl.seekTo(progress);
        }
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mMediaPlayer != null) {
            duration = mPlayerControl.getDuration();
        }
        return duration;
    }

    @Override
    protected void updateProgress() {
        super.updateProgress();
        long currentPosition = 0;
        if (mMediaPlayer != null) {
            currentPosition = mPlayerControl.getCurrentPosition();
            mListener.onBufferingUpdate(mPlayerControl.getBufferPercentage());
        }
        mListener.onProgressUpdate(currentPosition);
    }


    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The switch assumes MediaPlayerAPI16 reports states with the same numbers as the STATE_
        // constants in OomaMediaPlayer.
        switch (playbackState) {
            case OomaMediaPlayer.STATE_IDLE:
                break;
            case OomaMediaPlayer.STATE_BUFFERING:
                break;
            case OomaMediaPlayer.STATE_READY:
                // Only the ready state marks the player as prepared.
                mIsPrepared = true;
                break;
            case OomaMediaPlayer.STATE_ENDED:
                // At the end the tick chain is stopped, so progress updates cease.
                stopTimer();
                break;
        }
        // Every state, including idle and buffering, is forwarded unchanged.
        mListener.onStateChanged(playbackState);
    }

    @Override
    public void onError(Exception e) {
        // Any exception is reduced to STATE_ERROR; the exception itself is not passed on.
        mListener.onStateChanged(OomaMediaPlayer.STATE_ERROR);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

}
