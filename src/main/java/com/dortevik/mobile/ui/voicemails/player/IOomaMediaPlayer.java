/*
 * Playback contract for a voicemail audio player: prepare, play, pause, seek in milliseconds,
 * reset, release and duration.
 */
package com.dortevik.mobile.ui.voicemails.player;

public interface IOomaMediaPlayer {
    void preparePlayer();

    boolean isPlaying();

    void play();

    void pause();

    void release();

    void seekTo(int msec);

    void reset();

    int getDuration();
}
