/*
 * Tests how SceneActivity drives a Scene: the lifecycle calls, drawing for each eye, and clicks
 * from head direction plus the trigger. RecordingSoundPool stands in for Robolectric's SoundPool.
 * It numbers loaded sounds from 1 and records each played id in a static list, which setUp clears.
 * Host loads two sounds in a fixed order. ButtonScene records each call it gets and holds one
 * button at its centre that counts clicks and plays sound 0. The tests show the scene, then
 * advance the main looper with run, move the head and pull the trigger, and check the records.
 */
package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Looper;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.launcher.FakeTrackerImplementation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/** The render loop as SceneActivity joins SceneManager, ResourcesManager and the GvrView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneActivityTest.RecordingSoundPool.class)
public class SceneActivityTest {
    /** Robolectric's SoundPool loads no asset files: this one numbers them and records what plays. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Static because Robolectric makes a shadow for each SoundPool. setUp clears it before
         * each test.
         */
        static final List<Integer> played = new ArrayList<>();
        private int loaded;

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            // Returns 1, 2, and so on in load order, one count for each shadow.
            return ++loaded;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            // Records the id it is given and returns it as the stream id.
            played.add(soundId);
            return soundId;
        }
    }

    /** A host as MainActivity is one: the sounds it adds, in its order. */
    public static class Host extends SceneActivity {
        public Host() {
            // The constructor passes a FakeTrackerImplementation to SceneActivity.
            super(new FakeTrackerImplementation());
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The order of addSound sets the indexes: click.mp3 is index 0 and is loaded first, so
            // it gets id 1.
            getSoundManager().addSound("click.mp3");
            getSoundManager().addSound("click2.mp3");
            getSoundManager().loadSounds(this);
        }
    }

    /** Records its lifecycle, holds one button at its centre. */
    static class ButtonScene extends Scene {
        final List<String> calls = new ArrayList<>();
        final ButtonControl button = new ButtonControl();
        int clicks;

        ButtonScene(SceneActivity activity) {
            super(activity.getSceneManager(), activity.getResourcesManager(), activity.getSoundManager());
        }

        @Override
        public void onCreate() {
            super.onCreate();
            calls.add("create");
            // A 4 by 4 button with its pivot at the centre. With the head at rotation (0, 0), the
            // view falls on it.
            button.setSize(4, 4);
            button.setPivot(0.5f, 0.5f);
            button.setBitmaps(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
            button.setOnClickListener(control -> {
                clicks++;
                // Index 0 is click.mp3, so a click records id 1.
                getSoundManager().playSound(0);
            });
            addControl(button);
        }

        @Override
        public void onStart() {
            super.onStart();
            calls.add("start");
        }

        @Override
        public void onUpdate(long millis) {
            super.onUpdate(millis);
            calls.add("update");
        }

        @Override
        public void onDraw(float[] view, float[] headView, float[] perspective, int eye) {
            super.onDraw(view, headView, perspective, eye);
            calls.add("draw" + eye);
        }
    }

    private Host host;

    @Before
    public void setUp() {
        RecordingSoundPool.played.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Auto click is turned off before any scene is shown.
        host.getResourcesManager().setAutoClick(false);
        host.getSceneManager().setUpdateInterval(0);
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void shownSceneIsCreatedStartedUpdatedAndDrawn() {
        ButtonScene scene = new ButtonScene(host);
        host.getSceneManager().showSceneDefault(scene);
        run(200);
        // create and start must be the first two calls, in that order. Update and the draws for
        // eyes 1 and 2 may come in any order after them.
        assertEquals(List.of("create", "start"), scene.calls.subList(0, 2));
        assertTrue(scene.calls.contains("update"));
        assertTrue(scene.calls.contains("draw1"));
        assertTrue(scene.calls.contains("draw2"));
    }

    @Test
    public void triggerClicksTheButtonTheHeadTurnsTo() {
        ButtonScene scene = new ButtonScene(host);
        host.getSceneManager().showSceneDefault(scene);
        run(200);
        // Rotation (1, 0) turns the head off the button, so the trigger that follows must give no
        // click.
        host.getGvrView().setHeadRotation(1f, 0f);
        run(200);
        host.getGvrView().pullTrigger();
        run(200);
        assertEquals(0, scene.clicks);

        host.getGvrView().setHeadRotation(0f, 0f);
        run(200);
        // Back at (0, 0), the button has focus before the trigger is pulled.
        assertTrue(scene.button.isFocused());
        host.getGvrView().pullTrigger();
        run(200);
        assertEquals(1, scene.clicks);
        // Exactly one sound was played, id 1, which is click.mp3 through index 0.
        assertEquals(List.of(1), RecordingSoundPool.played);
    }
}
