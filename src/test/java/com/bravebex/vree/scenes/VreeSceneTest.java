package com.bravebex.vree.scenes;

import static org.junit.Assert.assertEquals;

import com.bravebex.gallery.scenes.FakeMediaStore;
import com.bravebex.gallery.scenes.GallerySceneTest;

import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 360 photos are the store's panoramic ones, and the arrows scroll through them. */
@RunWith(RobolectricTestRunner.class)
public class VreeSceneTest {
    @Test
    public void arrowsScrollThroughThePanoramicPhotosOnly() {
        FakeMediaStore.install(
                new Object[]{1L, "/sdcard/DCIM/a.jpg", "a.jpg", 4096, 2048},
                new Object[]{2L, "/sdcard/DCIM/b.jpg", "b.jpg", 800, 600},
                new Object[]{3L, "/sdcard/DCIM/c.jpg", "c.jpg", 2048, 1024});
        final GallerySceneTest.Host host = Robolectric.buildActivity(GallerySceneTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        host.getResourcesManager().setBooleanProperty("tutorial_vree", true);
        final VreeScene scene = new VreeScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(scene);
        GallerySceneTest.run(400);

        final List<ButtonControl> arrows = new ArrayList<>();
        for (int i = 0; i < scene.getChildrenCount(); i++) {
            final Control control = scene.getControl(i);
            if (control instanceof ButtonControl) arrows.add((ButtonControl) control);
        }
        final ButtonControl prev = arrows.get(0);
        final ButtonControl next = arrows.get(1);
        assertEquals(List.of(false, true), List.of(prev.isVisible(), next.isVisible()));

        next.click();
        GallerySceneTest.run(100);
        assertEquals(List.of(true, false), List.of(prev.isVisible(), next.isVisible()));

        prev.click();
        GallerySceneTest.run(100);
        assertEquals(List.of(false, true), List.of(prev.isVisible(), next.isVisible()));
    }
}
