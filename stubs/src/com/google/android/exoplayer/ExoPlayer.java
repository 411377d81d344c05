// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.ExoPlayer.
// The player interface, its state constants and listener, and a factory for the clock-driven player
// of this stand-in (ClockPlayer), which decodes nothing.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    final class Factory {
        /** The renderer count is the number of slots the caller's renderer array has. */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ClockPlayer(rendererCount);
        }
    }

    /** Called on the main looper. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** Something that takes messages from the player (a renderer). */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    /** IDLE → PREPARING → BUFFERING → READY; the renderers' sources are asked for the duration. */
    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    /** Delivered on the main looper. */
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** Delivered before this returns. */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void release();

    int getPlaybackState();

    /** In ms, or {@link #UNKNOWN_TIME}. */
    long getDuration();

    long getCurrentPosition();
}
