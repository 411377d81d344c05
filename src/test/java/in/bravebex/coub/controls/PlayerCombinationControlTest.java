/*
 * Checks that the combined player reports readiness only after both of its media players have
 * prepared, and that it then starts and pauses them together. Robolectric's shadow media player is
 * given a duration and a prepare delay for each source. The test moves the main looper's clock to
 * release each prepare in turn.
 */
package in.bravebex.coub.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.framework.ResourcesManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The coub player is ready only when its video and its separate audio are both prepared. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCombinationControlTest {
    private static final String VIDEO = "https://coub.com/media/1/mobile.mp4";
    private static final String AUDIO = "https://coub.com/media/1/mid.mp3";

    @Test
    public void readyAfterBothPreparedThenPlaysAndPausesBoth() {
        // MediaInfo takes a duration and a preparation delay in ms, so the video prepares after
        // 100 ms and the audio after 300 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(4000, 300));
        ResourcesManager resources = new ResourcesManager(RuntimeEnvironment.getApplication());
        PlayerCombinationControl player = new PlayerCombinationControl(resources);
        player.setSize(0, 9);
        new ControlsGroup(null, resources, null).addControl(player);
        List<Integer> prepared = new ArrayList<>();
        player.setOnPreparedListener(() -> prepared.add(player.getStatus()));

        player.playUrl(VIDEO, AUDIO);
        assertEquals(1, player.getStatus());
        assertTrue(player.needUpdate());
        // Cleared here so the needUpdate check after preparing shows a fresh request.
        player.resetUpdate();

        // At 200 ms only the video is prepared, so the status stays 1 and the listener has not
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, player.getStatus());
        assertTrue(prepared.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // At 400 ms the audio is ready too, and the listener runs once and sees status 3. The
        // player waits for a play call rather than starting on its own.
        assertEquals(List.of(3), prepared);
        assertTrue(player.needUpdate());
        assertFalse(player.isPlaying());

        player.onPlayOrPause(true);
        assertTrue(player.isPlaying());
        player.onPause();
        assertFalse(player.isPlaying());
    }
}
