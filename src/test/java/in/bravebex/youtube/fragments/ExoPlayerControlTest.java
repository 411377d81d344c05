/*
 * Drives ExoPlayerControl under Robolectric the way a player scene would. Each listener callback
 * is logged in heard as "playWhenReady:state", or as "error", so the tests can assert the exact
 * order of callbacks. Durations and read failures come from ShadowMediaMetadataRetriever entries
 * registered for each URL. Playback time moves only when the main looper's clock is idled, so
 * positions follow the idled milliseconds. setUp sizes and initialises the control, then attaches
 * the listener, all before any test calls playUrl.
 */
package in.bravebex.youtube.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;

import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The YouTube player control as VideoPlayerScene drives it: states, clock, seeks and errors. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerControlTest {
    private static final String VIDEO = "http://media.example/clip.mp4";

    /**
     * Shared by all three callbacks in arrival order. Tests index into it (4, 5, 6), so those
     * indices depend on exactly how many callbacks came earlier; clearing it resets them.
     */
    private final List<String> heard = new ArrayList<>();
    private ExoPlayerControl control;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        control = new ExoPlayerControl(new ResourcesManager(context), context);
        control.setSize(0, 9);
        control.init();
        // onVideoSizeChanged does nothing, so heard holds only state changes and errors.
        control.setListener(new ExoPlayerWrapper.Listener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                heard.add(playWhenReady + ":" + playbackState);
            }

            @Override
            public void onError(Exception e) {
                heard.add("error");
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int rotation, float ratio) {
            }
        });
    }

    /** Runs the main looper, and the threads that load the media, until the listener hears last. */
    private void awaitHeard(String last) throws InterruptedException {
        // At most 400 rounds of idling plus a 5 ms real sleep, about two seconds of wall time. The
        // sleep lets the loading threads, which run outside the looper, make progress between
        // rounds.
        for (int i = 0; i < 400 && !heard.contains(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // On timeout the message prints the whole log, showing what arrived instead of last.
        assertTrue(heard + " lacks " + last, heard.contains(last));
    }

    private static void play(long millis) {
        // Moves the looper's clock forward by millis and runs whatever falls due; the assertions
        // expect the player's position to move by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void streamPlaysPausesSeeksAndEnds() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        control.playUrl(VIDEO, null);
        awaitHeard("true:4");
        // Preparation yields exactly these four callbacks, so the seek's callbacks begin at index
        // 4.
        assertEquals(List.of("false:2", "true:2", "true:3", "true:4"), heard);
        // Taken from the 10000 ms duration registered for VIDEO above.
        assertEquals(10000, control.getDuration());
        control.onUpdate(16);

        play(4000);
        assertEquals(4000, control.getCurrentPosition());
        assertTrue(control.isPlaying());

        // to a whole 100 ms, after buffering again
        control.seekToPercent(0.4567);
        // Idling for zero ms still runs pending messages, which is enough for the seek to settle.
        // Worked: 0.4567 of 10000 ms is 4567 ms, and the position lands on 4500.
        play(0);
        assertEquals(4500, control.getCurrentPosition());
        // The seek adds exactly two callbacks, at indices 4 and 5.
        assertEquals(List.of("true:3", "true:4"), heard.subList(4, 6));

        control.togglePlayback();
        // Playback is off, so three seconds of clock leave the position at 4500 and the toggle's
        // callback sits at index 6.
        play(3000);
        assertFalse(control.isPlaying());
        assertEquals(4500, control.getCurrentPosition());
        assertEquals("false:4", heard.get(6));

        control.play();
        // 6000 ms covers the remaining 5500 ms up to the 10000 ms end. The last callback is then
        // state 5 with playWhenReady still true, even though isPlaying is false.
        play(6000);
        assertEquals("true:5", heard.get(heard.size() - 1));
        assertFalse(control.isPlaying());
        assertEquals(10000, control.getCurrentPosition());
    }

    @Test
    public void replayingTheUrlResumesWhereThePlayerWas() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        control.playUrl(VIDEO, null);
        awaitHeard("true:4");
        play(3000);

        heard.clear();
        // A second playUrl with the same URL after 3000 ms runs preparation again, yet the
        // position carries over instead of starting from zero.
        control.playUrl(VIDEO, null);
        awaitHeard("true:4");
        assertEquals(3000, control.getCurrentPosition());
        play(1000);
        assertEquals(4000, control.getCurrentPosition());
    }

    @Test
    public void unreadableStreamAndMissingPlaylistAreErrors() throws Exception {
        // The retriever throws for this data source, and the control must report that through
        // onError.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(VIDEO, null), new IllegalArgumentException("404"));
        control.playUrl(VIDEO, null);
        awaitHeard("error");
        assertFalse(control.isPlaying());

        heard.clear();
        // Source type 2 is set before this playUrl. Nothing answers on port 9 of the loopback
        // address, so the .m3u8 load must end in an error.
        control.setSourceType(2);
        control.playUrl("http://127.0.0.1:9/none.m3u8", null);
        awaitHeard("error");
        // the playlist's failure may come before or after the player's first state
        assertEquals("error", heard.get(heard.size() - 1));
    }
}
