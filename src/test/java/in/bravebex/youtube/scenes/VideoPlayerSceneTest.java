/*
 * Shows a VideoPlayerScene for youtube:abc while Streams answers its type-3 ApiRequestEvents from
 * a scripted list. A null entry is answered with a status-2 event and no items. A URL is answered
 * with two VideoItems, widths 3840 and 1280, that share that URL. The media shadows make BROKEN
 * fail and GOOD report 10000 ms. The test can therefore follow the scene from a failed list,
 * through a retry from the play button, to a stream that fails to play and then one that plays
 * once the scene is covered and shown again.
 */
package in.bravebex.youtube.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivityTest;
import in.bravebex.video.R;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.fragments.ExoPlayerControl;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.VideoItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The player asks for the streams again after a failure and plays the stream that fits the screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerSceneTest {
    private static final String BROKEN = "http://media.example/broken.mp4";
    private static final String GOOD = "http://media.example/good.mp4";

    /** The stream lists to answer with, one per request; null answers a failure. */
    public static class Streams {
        final List<String> answers = new ArrayList<>();
        /**
         * Both the index of the next scripted answer and the number of type-3 requests seen. A
         * request beyond the script throws IndexOutOfBoundsException inside the handler.
         */
        int asked;

        public void onEvent(ApiRequestEvent request) {
            // Only type 3 is scripted; any other ApiRequestEvent is left unanswered.
            if (request.requestType != 3) {
                return;
            }
            String url = answers.get(asked++);
            if (url == null) {
                // The failure echoes the request's extras and carries no items.
                EventBus.getDefault().post(new RemoteVideoStatusChangedEvent(2, request.extras));
                return;
            }
            ArrayList<VideoItem> items = new ArrayList<>();
            // Both widths share one URL, so whichever item the scene picks, whether it plays
            // depends only on the scripted URL.
            for (int width : new int[] {3840, 1280}) {
                VideoItem item = new VideoItem("abc");
                item.setUrl(url);
                item.setWidth(width);
                items.add(item);
            }
            EventBus.getDefault().post(new RemoteVideoStatusChangedEvent(1, request.extras, items));
        }
    }

    private final Streams streams = new Streams();
    private SceneActivityTest.Host host;

    @Before
    public void setUp() {
        EventBus.getDefault().register(streams);
        host = Robolectric.buildActivity(SceneActivityTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        host.getResourcesManager().loadSpriteBucket("shell.json", R.drawable.shell);
        host.getResourcesManager().loadSpriteBucket("videoplayer.json", R.drawable.videoplayer);
        for (int i = 0; i < 200 && host.getResourcesManager().findSprite("play_icon_normal") == null; i++) {
            run(10);
        }
        // Registered once per test: BROKEN throws on read, and GOOD reports the 10000 ms the last
        // assertion expects.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BROKEN, null), new IllegalArgumentException("404"));
        ShadowMediaMetadataRetriever.addMetadata(GOOD, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(streams);
        // Removes the scenes so none from this test stays shown afterwards.
        host.getSceneManager().removeAllScenes();
    }

    /** Lets the frames run, and the threads that load the media. */
    private static void run(long millis) {
        // Steps the clock in 10 ms slices, each followed by a 2 ms real sleep for the media
        // threads. Worked: run(500) takes 50 slices, while run(5) still takes one.
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ExoPlayerControl player(Scene scene) {
        for (int i = 0; i < scene.getChildrenCount(); i++) {
            // Returns the first direct child of the scene that is an ExoPlayerControl.
            if (scene.getControl(i) instanceof ExoPlayerControl) {
                return (ExoPlayerControl) scene.getControl(i);
            }
        }
        throw new AssertionError("no player");
    }

    @Test
    public void failedStreamsAreAskedForAgainUntilOnePlays() {
        streams.answers.addAll(Arrays.asList(null, BROKEN, GOOD));
        RemoteVideoItemDescription video = new RemoteVideoItemDescription();
        video.parseSpec("youtube:abc");
        video.setTitle("Alps");
        VideoPlayerScene scene = new VideoPlayerScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        scene.setDescription(video);
        host.getSceneManager().showSceneDefault(scene);
        run(500);
        // The first scripted answer is null, so after the first request the scene holds a failed
        // list.
        assertEquals(1, streams.asked);

        // the play button retries a list that failed
        scene.onPlayClick();
        run(1000);
        // The play button's retry is answered with BROKEN.
        assertEquals(2, streams.asked);

        // a stream that failed to play: back on the scene, the new list's stream of the same width plays
        Scene above = new Scene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        // Covering the scene with another one and dismissing it brings it back to the front, and
        // that leads to the third request.
        host.getSceneManager().showSceneDefault(above);
        run(200);
        above.dismiss();
        run(1000);
        assertEquals(3, streams.asked);
        // GOOD is playing, and its registered 10000 ms duration has reached the player.
        assertTrue(player(scene).isPlaying());
        assertEquals(10000, player(scene).getDuration());
    }
}
