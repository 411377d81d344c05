package in.bravebex.camera.scenes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.bravebex.gallery.scenes.GallerySceneTest;

import java.lang.reflect.Field;

import in.bravebex.youtube.fragments.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera tile: the preview runs while the scene is up and the camera is let go when it leaves. */
@RunWith(RobolectricTestRunner.class)
public class CameraSceneTest {
    /** CameraFragment keeps its one camera to itself. */
    private static Camera camera() throws ReflectiveOperationException {
        final Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(null);
    }

    @Test
    public void previewRunsWhileShownAndTheCameraIsReleasedOnHome() throws Exception {
        final GallerySceneTest.Host host = Robolectric.buildActivity(GallerySceneTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        host.getResourcesManager().setBooleanProperty("tutorial_camera", true);
        final CameraScene scene = new CameraScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(scene);
        GallerySceneTest.run(200);
        assertTrue(shadowOf(camera()).isPreviewing());

        scene.onActionClicked(0);
        GallerySceneTest.run(200);
        assertFalse(shadowOf(camera()).isPreviewing());
        assertTrue(shadowOf(camera()).isReleased());
    }
}
