/*
 * Tests opening local videos in VideoListScene and playing one. The Scan subscriber answers each
 * FindLocalVideosRequestEvent with twelve files: eleven clips in /sdcard/Movies and one in DCIM.
 * setUp gives each Movies clip a duration through ShadowMediaMetadataRetriever and builds the Host
 * activity. The test shows the scene and runs frames with run. It clicks the Movies folder, pages
 * forward and clicks clip09.mp4. It then reads the current scene by reflection and expects a
 * VideoScene whose player is playing with that clip's duration.
 */
package com.bravebex.video.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.bravebex.video.fragments.fileVideos.FilesPageMenuFragment;
import com.bravebex.video.fragments.fileVideos.FoldersPageMenuFragment;
import com.bravebex.video.services.data.LocalVideoFileData;
import com.bravebex.video.services.events.FindLocalVideosRequestEvent;
import com.bravebex.video.services.events.LocalVideosFoundResultEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivityTest;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.scenes.VideoScene;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Local videos as the shell opens them: folders, a folder's pages, a file on the second page plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoListSceneTest {
    /** The folder scan's answer: eleven clips in Movies, one in DCIM, no metadata yet. */
    public static class Scan {
        /**
         * EventBus calls onEvent on the posting thread, so the result is posted back before the
         * request's post returns. The result carries the request it answers.
         */
        public void onEvent(FindLocalVideosRequestEvent request) {
            List<LocalVideoFileData> videos = new ArrayList<>();
            for (int i = 0; i < 11; i++) {
                // Eleven files, clip00 to clip10, all in the Movies folder. The null third
                // argument leaves them without metadata.
                videos.add(new LocalVideoFileData(clip(i), "/sdcard/Movies", null));
            }
            videos.add(new LocalVideoFileData("/sdcard/DCIM/trip.mp4", "/sdcard/DCIM", null));
            EventBus.getDefault().post(new LocalVideosFoundResultEvent(request, videos));
        }
    }

    /**
     * The same instance is registered in setUp and unregistered in tearDown.
     */
    private final Scan scan = new Scan();
    private SceneActivityTest.Host host;

    static String clip(int i) {
        // %02d pads to two digits: clip(9) gives /sdcard/Movies/clip09.mp4, which matches the
        // title that clickItem looks for.
        return String.format("/sdcard/Movies/clip%02d.mp4", i);
    }

    @Before
    public void setUp() {
        for (int i = 0; i < 11; i++) {
            // Clip i gets (i + 1) * 1000 ms, so clip09 lasts 10000 ms, the duration the test
            // checks at the end. trip.mp4 gets no duration.
            ShadowMediaMetadataRetriever.addMetadata(clip(i), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + (i + 1) * 1000);
        }
        EventBus.getDefault().register(scan);
        // setup() takes the activity through create, start and resume before the scene is shown.
        host = Robolectric.buildActivity(SceneActivityTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        host.getResourcesManager().setBooleanProperty("tutorial_video", true);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(scan);
    }

    /** Frames for the given time; the item animations count wall-clock time, so that passes too. */
    private void run(long millis) throws InterruptedException {
        // Each 50 ms step sleeps for real and then advances the main looper by the same time, so
        // looper tasks and wall-clock animations move together. For example, 1000 ms is 20 steps.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Looks only at direct children, in index order, without descending into nested frames.
     */
    private static <T> List<T> children(FrameLayout frame, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < frame.getChildrenCount(); i++) {
            if (type.isInstance(frame.getControl(i))) {
                found.add(type.cast(frame.getControl(i)));
            }
        }
        return found;
    }

    /**
     * Returns the first matching control, or null if none matches.
     */
    private static <T> T child(Scene scene, Class<T> type) {
        for (int i = 0; i < scene.getChildrenCount(); i++) {
            if (type.isInstance(scene.getControl(i))) {
                return type.cast(scene.getControl(i));
            }
        }
        return null;
    }

    /** The shown item of a page menu whose title reads text; a click goes to its own listener. */
    private static void clickItem(FrameLayout pageMenu, String text) {
        // Takes the first page menu control inside the fragment.
        AbstractPageMenuControl<?> menu = children(pageMenu, AbstractPageMenuControl.class).get(0);
        for (FrameLayout item : children(menu, FrameLayout.class)) {
            ViewControl view = (ViewControl) item.getControl(0);
            // Items of pages not on screen stay children with alpha 0. The alpha check keeps the
            // match to the page being shown.
            if (item.getAlpha() > 0 && text.equals(((TextView) view.findViewById(R.id.title)).getText().toString())) {
                // Calls the item's listener directly, without aiming the head at it or pulling the
                // trigger.
                view.getOnClickListener().click(view);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void fileOnTheSecondPageOfAFolderPlays() throws Exception {
        VideoListScene scene = new VideoListScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(scene);
        run(1000);

        FoldersPageMenuFragment folders = child(scene, FoldersPageMenuFragment.class);
        clickItem(folders, "Movies");
        run(1000);
        FilesPageMenuFragment files = child(scene, FilesPageMenuFragment.class);
        assertTrue(files.isVisible());

        // nine to a page: the next arrow brings clip09 and clip10
        Control next = children(files, ButtonControl.class).get(1);
        // The second ButtonControl child is taken as the next arrow.
        next.getOnClickListener().click(next);
        run(1000);
        // clip09 is the tenth clip, so it is only shown after the page turn.
        clickItem(files, "clip09.mp4");
        run(1000);

        // getCurrentScene is not public, so it is called by reflection.
        Method current = SceneManager.class.getDeclaredMethod("getCurrentScene");
        current.setAccessible(true);
        Scene shown = (Scene) current.invoke(host.getSceneManager());
        assertTrue(shown instanceof VideoScene);
        PlayerVLCControl player = child(shown, PlayerVLCControl.class);
        assertNotNull(player);
        assertTrue(player.isPlaying());
        // 10000 is the duration that setUp gave clip09: (9 + 1) * 1000.
        assertEquals(10000, player.getDuration());
    }
}
