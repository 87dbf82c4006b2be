package com.dortevik.mobile.ui.voicemails.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player used by MediaPlayerNew: drives an android.media.MediaPlayer on the builder's Uri,
 * controlled through getPlayerControl, and reports the playback states of OomaMediaPlayer
 * (PREPARING on prepare, READY once prepared or when buffering ends, BUFFERING while the stream
 * stalls, ENDED at the end of the track) and errors to its listeners.
 */
public class MediaPlayerAPI16 implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private final ExtractorRendererBuilder mRendererBuilder;
    private final MediaPlayer mMediaPlayer;
    private final PlayerControl mPlayerControl;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Delivers errors from prepare on the main thread after prepare returns, as the player's own
     * errors arrive.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MediaPlayerAPI16(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mPlayerControl = new PlayerControl(mMediaPlayer);
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Sets the data source and starts preparing in the background; READY follows from onPrepared.
     */
    public void prepare() {
        try {
            mRendererBuilder.buildRenderers(mMediaPlayer);
            reportState(OomaMediaPlayer.STATE_PREPARING);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException exception) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(exception);
                }
            });
        }
    }

    /**
     * Frees the MediaPlayer; no state or error is reported afterwards.
     */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mPlayerControl.setPrepared(false);
        mMediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPlayerControl.setPrepared(true);
        reportState(OomaMediaPlayer.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        reportState(OomaMediaPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The player is in its error state and is not touched again through the control.
        mPlayerControl.setPrepared(false);
        reportError(new Exception("MediaPlayer error what=" + what + " extra=" + extra));
        // Handled, so MediaPlayer does not call onCompletion afterwards.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            reportState(OomaMediaPlayer.STATE_BUFFERING);
            return true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            reportState(OomaMediaPlayer.STATE_READY);
            return true;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        mPlayerControl.setBufferPercentage(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        for (Listener listener : mListeners) {
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private void reportState(int playbackState) {
        boolean playWhenReady = mPlayerControl.isPlaying();
        for (Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    private void reportError(Exception exception) {
        for (Listener listener : mListeners) {
            listener.onError(exception);
        }
    }

    public interface Listener {

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }
}
