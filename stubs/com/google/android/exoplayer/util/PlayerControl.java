/*
 * Stand-in for com.google.android.exoplayer.util.PlayerControl of the r1 media player library,
 * which cannot be had here; it plays through android.media.MediaPlayer and holds only the members
 * the app calls.
 */
package com.google.android.exoplayer.util;

import android.media.MediaPlayer;

/**
 * Media controls over an android.media.MediaPlayer, in milliseconds. The owner of the player
 * reports when it is prepared; until then the MediaPlayer is not touched: a seek is kept as the
 * position, start is kept and both are applied once the player is prepared.
 */
public class PlayerControl {

    private final MediaPlayer mMediaPlayer;
    private boolean mPrepared;
    private boolean mPlayWhenReady;
    private int mPendingSeekMs;
    private int mBufferPercentage;

    public PlayerControl(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /**
     * Called by the owner with true once the player is prepared, applying a kept seek and start,
     * and with false once it has failed or been released, after which the player is not touched.
     */
    public void setPrepared(boolean prepared) {
        mPrepared = prepared;
        if (prepared) {
            if (mPendingSeekMs != 0) {
                mMediaPlayer.seekTo(mPendingSeekMs);
            }
            if (mPlayWhenReady) {
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Called by the owner with the percentage of the stream buffered so far.
     */
    public void setBufferPercentage(int percent) {
        mBufferPercentage = percent;
    }

    public void start() {
        mPlayWhenReady = true;
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mPlayWhenReady = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void seekTo(int timeMillis) {
        if (mPrepared) {
            mMediaPlayer.seekTo(timeMillis);
        } else {
            mPendingSeekMs = timeMillis;
        }
    }

    /**
     * Returns 0 until the player is prepared.
     */
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : mPendingSeekMs;
    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }
}
