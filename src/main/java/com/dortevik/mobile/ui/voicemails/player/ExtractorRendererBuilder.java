package com.dortevik.mobile.ui.voicemails.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the voicemail Uri and the user agent for MediaPlayerAPI16, which has them set on its
 * MediaPlayer when it prepares.
 */
public class ExtractorRendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    /**
     * Sets the Uri as the player's data source, sending the user agent with its network requests,
     * and routes the audio on the voice call stream, as MediaPlayerOld does.
     */
    void buildRenderers(MediaPlayer mediaPlayer) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", mUserAgent);
        mediaPlayer.setDataSource(mContext, mUri, headers);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }
}
