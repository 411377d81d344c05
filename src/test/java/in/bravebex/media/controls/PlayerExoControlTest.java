/*
 * Drives PlayerExoControl under Robolectric with separate video and audio URLs, as the HUD does.
 * setUp registers a 10000 ms duration for the video URL and sizes and inits the control before any
 * test plays. Each test registers its own audio metadata or failure before calling playUrl. The
 * frames helper steps the main looper and onUpdate in 100 ms increments so loading and playback
 * state can advance between assertions.
 */
package in.bravebex.media.controls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import in.bravebex.common.framework.ResourcesManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The HUD player control as PlayerHUDScene drives it, with YouTube's separate video and audio streams. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExoControlTest {
    private static final String VIDEO = "http://media.example/video.mp4";
    private static final String AUDIO = "http://media.example/audio.m4a";

    private PlayerExoControl control;

    @Before
    public void setUp() {
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        control = new PlayerExoControl(new ResourcesManager(RuntimeEnvironment.getApplication()));
        control.setSize(0, 11.5f);
        control.init();
    }

    /** Frames while the looper and the loading threads run, until the control plays or time is up. */
    private void frames(long millis) throws InterruptedException {
        // The bound is inclusive, so frames(500) runs six frames (0, 100, …, 500) and frames(0)
        // still runs one.
        for (long passed = 0; passed <= millis; passed += 100) {
            // The short real sleep lets the background loading threads make progress, because
            // idling the shadow looper only runs main-thread tasks.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            control.onUpdate(100);
        }
    }

    @Test
    public void playsPausesAndEndsWhenSoughtToTheEnd() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(AUDIO, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        control.playUrl(VIDEO, AUDIO);
        frames(500);
        assertTrue(control.isPlaying());

        control.pausePlayback();
        assertFalse(control.isPlaying());
        control.togglePlayback();
        assertTrue(control.isPlaying());

        // 1.0 of the 10000 ms duration is the very end, so one more 100 ms frame is expected to
        // leave the control not playing.
        control.seekToPercent(1.0);
        frames(100);
        assertFalse(control.isPlaying());
    }

    @Test
    public void unreadableAudioStreamStopsThePlayer() throws Exception {
        // The audio source alone fails when its metadata is read, and the whole control is
        // expected not to play; the following playUrl with null audio then plays the video by
        // itself.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AUDIO, null), new IllegalArgumentException("403"));
        control.playUrl(VIDEO, AUDIO);
        frames(500);
        assertFalse(control.isPlaying());

        control.playUrl(VIDEO, null);
        frames(500);
        assertTrue(control.isPlaying());
    }
}
