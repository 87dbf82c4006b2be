/*
 * Shared base for the voicemail players: it holds the URL, context and listener, picks an
 * implementation by SDK level and runs a progress timer. play starts a Handler loop that calls
 * updateProgress every 10 ms; pause, release and reset stop it. Subclasses report their states
 * through MediaPlayerListener using the STATE_ codes below.
 */
package com.dortevik.mobile.ui.voicemails.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

public abstract class OomaMediaPlayer implements IOomaMediaPlayer {

    public static final int TRACK_DISABLED = -1;
    public static final int TRACK_DEFAULT = 0;

    /**
     * Codes 1 to 5 are playback states; STATE_ERROR is 10, set apart from them.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final int STATE_ERROR = 10;

    private static final int UPDATE_PROGRESS_TIMEOUT_MSEC = 10;

    private Handler mHandler;
    /**
     * Non-null exactly while a tick chain is scheduled; startTimer and stopTimer use it as the
     * running flag.
     */
    private Runnable mTimerRunnable;

    protected MediaPlayerListener mListener;

    protected boolean mIsPrepared;
    protected String mMp3Url;
    protected Context mContext;

    protected OomaMediaPlayer(Context context, String mp3Url, MediaPlayerListener l) {
        mContext = context;
        mMp3Url = mp3Url;
        mListener = l;
        // Handler() binds to the Looper of the constructing thread, so the player must be created
        // on a thread that has one, and the ticks run on that thread.
        mHandler = new Handler();
        // preparePlayer runs here, before the subclass constructor body and its field
        // initializers.
        preparePlayer();
    }

    public static IOomaMediaPlayer getInstance(Context context, String mp3Url, MediaPlayerListener l) {
        // Below API 16 (JELLY_BEAN) the platform MediaPlayer is used, otherwise the
        // ExoPlayer-based player; for example, SDK 15 gets MediaPlayerOld.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new MediaPlayerOld(context, mp3Url, l);
        } else {
            return new MediaPlayerNew(context, mp3Url, l);
        }
    }

    public void play() {
        startTimer();
    }

    public void pause() {
        stopTimer();
    }

    public void release() {
        stopTimer();
    }

    public void reset() {
        stopTimer();
    }

    protected void startTimer() {
        // This guard keeps a second play from starting a second, parallel tick chain.
        if (mTimerRunnable == null) {
            mTimerRunnable = new TimerRunnable();
            mHandler.postDelayed(mTimerRunnable, UPDATE_PROGRESS_TIMEOUT_MSEC);
        }
    }

    protected void stopTimer() {
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    protected void updateProgress() {
    }


    class TimerRunnable implements Runnable {

        @Override
        public void run() {
            updateProgress();
            // Reposts the field rather than this, so the loop goes on until stopTimer removes it
            // and clears the field.
            mHandler.postDelayed(mTimerRunnable, UPDATE_PROGRESS_TIMEOUT_MSEC);
        }
    }

    public interface MediaPlayerListener {

        void onStateChanged(int playbackState);

        /**
         * The elapsedTime value is the playback position in milliseconds.
         */
        void onProgressUpdate(long elapsedTime);

        void onBufferingUpdate(int percentage);
    }
}
