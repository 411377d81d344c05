// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.MediaCodecAudioTrackRenderer.
// Plays no sound; it keeps the volume it is given.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** The message carries the volume, a Float from 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector selector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super(sources);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType != MSG_SET_VOLUME) {
            super.handleMessage(messageType, message);
        }
    }
}
