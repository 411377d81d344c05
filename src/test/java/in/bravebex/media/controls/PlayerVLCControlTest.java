/*
 * Steps PlayerVLCControl through a local file whose duration the retriever shadow reports as 10000
 * ms. It records isPlaying() in seen on each state-listener callback. frame advances the main
 * looper by the given time and then passes the same time to onUpdate, so playback time grows by
 * the sum of the frame lengths. The listener is attached after init, so seen holds only changes
 * from playStream or playUrl onward.
 */
package in.bravebex.media.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import in.bravebex.common.framework.ResourcesManager;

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

/** The VLC player control as VideoScene drives it: frames, seeks, pause and the end. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVLCControlTest {
    private static final String FILE = "/sdcard/Movies/clip.mp4";

    /** isPlaying() each time the state listener is told of a change, as the scenes read it. */
    private final List<Boolean> seen = new ArrayList<>();
    private PlayerVLCControl control;

    @Before
    public void setUp() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        control = new PlayerVLCControl(new ResourcesManager(RuntimeEnvironment.getApplication()));
        control.setSize(0, 11.5f);
        control.init();
        control.setStateListener(() -> seen.add(control.isPlaying()));
    }

    /**
     * frame(0) runs pending main-looper tasks without moving the clock, which the tests use to let
     * a start or resume take effect.
     */
    private void frame(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        control.onUpdate(millis);
    }

    @Test
    public void fileStartsOnTheFirstFrameAndPlaysToItsEnd() {
        control.playStream(FILE);
        // playStream returns before playback starts; the two zero-length frames that follow are
        // what start it, each reporting a change with isPlaying() true.
        assertFalse(control.isPlaying());
        frame(0);
        frame(0);
        assertTrue(control.isPlaying());
        assertEquals(List.of(true, true), seen);
        assertEquals(10000, control.getDuration());

        control.seekToPercent(0.75);
        // 0.75 × 10000 ms gives 7500 ms.
        assertEquals(7500, control.getPlaybackTime());

        control.togglePlayback();
        frame(2000);
        assertFalse(control.isPlaying());
        // The position did not move while paused, though 2000 ms of frames went by.
        assertEquals(7500, control.getPlaybackTime());
        control.togglePlayback();
        frame(0);
        assertEquals(List.of(true, true, false, false, true, true, true), seen);

        // From 7500 ms, another 2500 ms reaches the 10000 ms end; afterwards the last reported
        // state is not playing and the duration reads 0.
        frame(2500);
        assertFalse(control.isPlaying());
        assertEquals(false, seen.get(seen.size() - 1));
        assertEquals(0, control.getDuration());
    }

    @Test
    public void replayedUrlResumesAtTheSamePlaceOnceItPlays() {
        String url = "file://" + FILE;
        control.playUrl(url);
        frame(0);
        // 3000 ms of playback are played before the same URL is requested again.
        frame(3000);
        control.playUrl(url);
        frame(0);
        frame(0);
        // After two zero-length frames the replay reports the 3000 ms reached before, not 0.
        assertEquals(3000, control.getPlaybackTime());
    }

    @Test
    public void unreadableFileNeverPlays() {
        // The path is registered as failing on metadata reading, before playStream runs.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mkv"), new IllegalArgumentException());
        control.playStream("/sdcard/broken.mkv");
        frame(0);
        frame(0);
        assertFalse(control.isPlaying());
        // Both frames still call the listener, each time with isPlaying() false.
        assertEquals(List.of(false, false), seen);
    }
}
