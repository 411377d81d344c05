// Stand-in for ExoPlayer 1.x (not served by Maven Central): the player that ExoPlayer.Factory makes.
// It decodes nothing. It walks the player states, asks the renderers' sources for the duration, keeps
// the position by the clock while it plays, ends at the duration, and calls its listeners on the
// main looper.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decodes and renders nothing, unlike the ExoPlayer 1.x player, which plays the renderers' media
 * on a playback thread. Here prepare only asks the renderers' sources for a duration, on a thread
 * of its own. The position runs by SystemClock uptime while the player is ready and set to play,
 * playback ends when that clock reaches the duration, and listeners hear of state changes and
 * errors through a main-looper Handler.
 */
final class ClockPlayer implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int rendererCount;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long durationMs = UNKNOWN_TIME;
    /** The position when the clock last started or stopped. */
    private long positionMs;
    /** Uptime at which the clock started, or -1 while it stands. */
    private long clockStartMs = -1;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            long left = durationMs - getCurrentPosition();
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                setState(STATE_ENDED);
            }
        }
    };

    ClockPlayer(int rendererCount) {
        this.rendererCount = rendererCount;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (released || state != STATE_IDLE) {
            throw new IllegalStateException("prepare() needs an idle player");
        }
        if (renderers.length != rendererCount) {
            throw new IllegalArgumentException(renderers.length + " renderers for " + rendererCount + " slots");
        }
        final TrackRenderer[] prepared = renderers.clone();
        for (TrackRenderer renderer : prepared) {
            if (renderer == null) {
                throw new NullPointerException("empty renderer slot");
            }
        }
        setState(STATE_PREPARING);
        // The sources may have to load to know the duration, so they are asked on a thread of
        // their own, as the real player prepares on its playback thread.
        new Thread("ClockPlayer:prepare") {
            @Override
            public void run() {
                long durationUs = TrackRenderer.UNKNOWN_TIME_US;
                IOException error = null;
                try {
                    for (TrackRenderer renderer : prepared) {
                        durationUs = Math.max(durationUs, renderer.getDurationUs());
                    }
                } catch (IOException e) {
                    error = e;
                }
                final long knownUs = durationUs;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrepared(knownUs, failure);
                    }
                });
            }
        }.start();
    }

    private void onPrepared(long durationUs, IOException error) {
        if (released) {
            return;
        }
        if (error != null) {
            setState(STATE_IDLE);
            notifyError(new ExoPlaybackException(error));
            return;
        }
        durationMs = durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
        positionMs = clamp(positionMs);
        setState(STATE_BUFFERING);
        setState(STATE_READY);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            stopClock();
            this.playWhenReady = playWhenReady;
            startClock();
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        stopClock();
        this.positionMs = clamp(positionMs);
        startClock();
        // A seek in a prepared player buffers again before it is ready; before prepare the
        // position is kept for it.
        if (state == STATE_READY || state == STATE_ENDED) {
            setState(STATE_BUFFERING);
            setState(STATE_READY);
        }
    }

    /**
     * The real player hands the message to its target on its playback thread; this one runs it
     * later on the main looper.
     */
    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                blockingSendMessage(target, messageType, message);
            }
        });
    }

    /**
     * Runs handleMessage at once on the calling thread, where the real player blocks the caller
     * until its playback thread has handled the message.
     */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        if (released) {
            return;
        }
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            notifyError(e);
        }
    }

    @Override
    public void release() {
        stopClock();
        released = true;
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (clockStartMs >= 0) {
            position += SystemClock.uptimeMillis() - clockStartMs;
        }
        return clamp(position);
    }

    private long clamp(long position) {
        position = Math.max(0, position);
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    private void setState(int newState) {
        if (state != newState) {
            stopClock();
            state = newState;
            startClock();
            notifyState();
        }
    }

    /** The clock runs only while the player is ready and meant to play. */
    private void startClock() {
        if (playWhenReady && state == STATE_READY && !released) {
            clockStartMs = SystemClock.uptimeMillis();
            if (durationMs != UNKNOWN_TIME) {
                handler.postDelayed(endOfMedia, durationMs - positionMs);
            }
        }
    }

    private void stopClock() {
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        handler.removeCallbacks(endOfMedia);
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void notifyError(final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }
}
