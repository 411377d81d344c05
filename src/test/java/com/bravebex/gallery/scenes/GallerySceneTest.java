package com.bravebex.gallery.scenes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gallery's pages of photos from the media store, and a photo opened by its cell. */
@RunWith(RobolectricTestRunner.class)
public class GallerySceneTest {
    /** A host that notes each scene the scene manager shows. */
    public static class Host extends SceneActivity {
        static final List<String> shown = new ArrayList<>();

        public Host() {
            super((name, params) -> {
                if ("Scene_Show".equals(name)) shown.add(params.getString("SceneId"));
            });
        }
    }

    private Host host;

    @Before
    public void setUp() {
        Host.shown.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
    }

    /** Frames run as wall-clock time passes; the scene reads the store on its own thread. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static <T extends Control> List<T> children(FrameLayout frame, Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (int i = 0; i < frame.getChildrenCount(); i++) {
            if (type.isInstance(frame.getControl(i))) result.add(type.cast(frame.getControl(i)));
        }
        return result;
    }

    private static List<Integer> shownPhotos(GridMenuControl grid, Scene scene) {
        final List<Integer> uids = new ArrayList<>();
        for (ImageControl cell : children(grid, ImageControl.class)) {
            if (cell.getOnClickListener() == scene && cell.isVisible()) uids.add((int) cell.getUid());
        }
        uids.sort(null);
        return uids;
    }

    @Test
    public void fifteenPhotosAPageAndACellOpensItsPhoto() {
        final Object[][] photos = new Object[20][];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = new Object[]{i + 1L, "/sdcard/DCIM/p" + i + ".jpg", "p" + i + ".jpg", 800, 600};
        }
        FakeMediaStore.install(photos);
        final GalleryScene scene = new GalleryScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(scene);
        run(400);

        GridMenuControl grid = null;
        for (int i = 0; i < scene.getChildrenCount(); i++) {
            if (scene.getControl(i) instanceof GridMenuControl) grid = (GridMenuControl) scene.getControl(i);
        }
        assertEquals(20, scene.getCount());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), shownPhotos(grid, scene));

        final ButtonControl next = children(grid, ButtonControl.class).get(1);
        next.click();
        run(100);
        assertEquals(List.of(15, 16, 17, 18, 19), shownPhotos(grid, scene));

        for (ImageControl cell : children(grid, ImageControl.class)) {
            if (cell.getOnClickListener() == scene && cell.getUid() == 17) cell.click();
        }
        run(100);
        assertEquals(List.of("GalleryScene", "GalleryFullImageScene"), Host.shown);
    }
}
