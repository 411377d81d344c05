// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.MediaPlayer.
// Decodes nothing. It keeps the playing state and the time by the clock while it plays, takes the
// length from its Media, ends at it, and posts its events on the main looper.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setVideoSurface(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void attachViews() {
        }
    };
    private Media media;
    private EventListener eventListener;
    private boolean playing;
    private boolean released;
    /** The time when the clock last started or stopped, in ms. */
    private long timeMs;
    /** Uptime at which the clock started, or -1 while it stands. */
    private long clockStartMs = -1;

    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            long left = getLength() - getTime();
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                stopClock();
                playing = false;
                post(Event.EndReached);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is released");
        }
    }

    /** The audio output module, e.g. "opensles_android"; nothing is played through it here. */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** 0..100; returns 0 on success. */
    public int setVolume(int volume) {
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Replaces the media; playback of the old one stops. */
    public void setMedia(Media media) {
        stopClock();
        playing = false;
        timeMs = 0;
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Opens the media if it has not been parsed yet (an error event if it cannot be opened), then
     * plays from the current time, or from the start after the end.
     */
    public void play() {
        if (released || media == null || playing) {
            return;
        }
        post(Event.Opening);
        if (!media.isParsed() && !media.parse()) {
            post(Event.EncounteredError);
            return;
        }
        if (getLength() > 0 && timeMs >= getLength()) {
            timeMs = 0;
        }
        playing = true;
        startClock();
        post(Event.Playing);
    }

    public void pause() {
        if (playing) {
            stopClock();
            playing = false;
            post(Event.Paused);
        }
    }

    public void stop() {
        if (media != null) {
            stopClock();
            playing = false;
            timeMs = 0;
            post(Event.Stopped);
        }
    }

    /** May be called more than once. */
    public void release() {
        stopClock();
        playing = false;
        released = true;
        eventListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** A media of known length can be sought in. */
    public boolean isSeekable() {
        return getLength() > 0;
    }

    /** In ms; -1 without media or when its length is not known. */
    public long getLength() {
        return media == null ? -1 : media.getDuration();
    }

    /** In ms; -1 without media. */
    public long getTime() {
        if (media == null) {
            return -1;
        }
        long time = timeMs;
        if (clockStartMs >= 0) {
            time += SystemClock.uptimeMillis() - clockStartMs;
        }
        return getLength() > 0 ? Math.min(time, getLength()) : time;
    }

    /** 0..1 of the length; -1 when it cannot be told. */
    public float getPosition() {
        return getLength() > 0 ? (float) getTime() / getLength() : -1f;
    }

    public void setPosition(float position) {
        if (getLength() > 0) {
            boolean running = clockStartMs >= 0;
            stopClock();
            timeMs = (long) (Math.max(0f, Math.min(1f, position)) * getLength());
            if (running) {
                startClock();
            }
        }
    }

    private void startClock() {
        clockStartMs = SystemClock.uptimeMillis();
        if (getLength() > 0) {
            handler.postDelayed(endReached, getLength() - timeMs);
        }
    }

    private void stopClock() {
        if (media != null) {
            timeMs = getTime();
        }
        clockStartMs = -1;
        handler.removeCallbacks(endReached);
    }

    /** The listener set when the event is delivered hears it. */
    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onEvent(new Event(type));
                }
            }
        });
    }
}
