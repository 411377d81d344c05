/*
 * Checks the scene framework's behaviour inside a Robolectric host activity: scene stacking and
 * lifecycle, dwell auto-click, gaze hit-testing on flat and curved controls, animation callbacks,
 * and alpha and visibility passing from a frame to its children. Tests advance time only through
 * run, which sleeps real time and idles the main looper by the same amount. Scenes come from
 * newScene, which logs lifecycle callbacks into a shared list. Controls reach the screen through
 * showWith, which shows a fresh scene before adding them.
 */
package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.CurvedRectangleControl;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.framework.animation.FloatAnimation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the scenes rest on, driven by the render loop of a SceneActivity. */
@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
    private SceneActivityTest.Host host;
    private SceneManager sceneManager;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the scene manager and
        // its resource and sound managers exist before a test touches them.
        host = Robolectric.buildActivity(SceneActivityTest.Host.class).setup().get();
        sceneManager = host.getSceneManager();
        sceneManager.setUpdateInterval(0);
    }

    /** The engine keeps time by the wall clock: frames run as time passes. */
    private void run(long millis) {
        // Steps in 20 ms slices until at least millis have passed, so run(50) makes three steps
        // and lets 60 ms go by. Sleeping moves the wall clock, and idleFor moves the looper's
        // clock by the same amount.
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it go on with less time than it
                // asked for.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Each callback calls super first, so the framework's own handling runs before the entry is
     * logged. Entries read name plus callback, so one list can show the order across several
     * scenes.
     */
    private Scene newScene(List<String> log, String name) {
        return new Scene(sceneManager, host.getResourcesManager(), host.getSoundManager()) {
            @Override
            public void onCreate() {
                super.onCreate();
                log.add(name + ".create");
            }

            @Override
            public void onStart() {
                super.onStart();
                log.add(name + ".start");
            }

            @Override
            public void onStop() {
                super.onStop();
                log.add(name + ".stop");
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                log.add(name + ".destroy");
            }
        };
    }

    private Scene showWith(Control... controls) {
        Scene scene = newScene(new ArrayList<>(), "s");
        sceneManager.showSceneDefault(scene);
        // One short run so the scene is created and started before controls are added to it.
        run(50);
        for (Control control : controls) {
            // A centred pivot puts each control's middle at its position, which the gaze tests
            // rely on.
            control.setPivot(0.5f, 0.5f);
            scene.addControl(control);
        }
        // Leaves time for frames that hit-test the gaze against the new controls.
        run(100);
        return scene;
    }

    @Test
    public void showsAndDismissalsAreQueuedUntilTheNextFrameAndStack() {
        List<String> log = new ArrayList<>();
        Scene first = newScene(log, "a");
        Scene second = newScene(log, "b");
        // Both shows go in before any frame runs, so the log stays empty until run lets the queued
        // work happen.
        sceneManager.showSceneDefault(first);
        sceneManager.showSceneDefault(second);
        assertTrue(log.isEmpty());

        run(50);
        // The first scene is created and started, then stopped as the second is stacked on top of
        // it.
        assertEquals(List.of("a.create", "a.start", "a.stop", "b.create", "b.start"), log);

        log.clear();
        second.dismiss();
        run(50);
        // Dismissing the top scene stops and destroys it and starts the one beneath again, which
        // had only been stopped.
        assertEquals(List.of("b.stop", "b.destroy", "a.start"), log);
        assertTrue(first.isStarted());
    }

    @Test
    public void hoveredControlIsAutoClickedAfterTheDwellOnly() {
        host.getResourcesManager().setAutoClick(true);
        RectangleControl target = new RectangleControl();
        // A 4 by 4 control centred at the origin sits under the level gaze, so it is focused once
        // showWith's frames run.
        target.setSize(4, 4);
        int[] clicks = {0};
        target.setOnClickListener(control -> clicks[0]++);
        showWith(target);
        assertTrue(target.isFocused());

        // About 1.6 s of focus so far, counting showWith's last 100 ms, is too short for the
        // dwell. The next second brings it to about 2.6 s and exactly one click.
        run(1500);
        assertEquals(0, clicks[0]);
        run(1000);
        assertEquals(1, clicks[0]);

        host.getResourcesManager().setAutoClick(false);
        sceneManager.showSceneDefault(newScene(new ArrayList<>(), "other"));
        RectangleControl still = new RectangleControl();
        still.setSize(4, 4);
        still.setOnClickListener(control -> clicks[0]++);
        run(50);
        // a scene reads the setting when it starts
        showWith(still);
        // This control sits in a scene started after auto-click was turned off, so 3 s of hovering
        // add no click and the count stays 1.
        run(3000);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void flatAndCurvedControlsAreHitWhereTheGazeMeetsThem() {
        // With centred pivots, the flat control spans y -8 to -4 and the curved one y 4 to 8,
        // leaving a gap around the level line.
        RectangleControl flat = new RectangleControl();
        flat.setSize(8, 4);
        flat.setY(-6);
        CurvedRectangleControl curved = new CurvedRectangleControl();
        curved.setSize(0, 4);
        curved.setRadius(16);
        curved.setArcAngle(Math.PI / 2);
        curved.setY(6);
        showWith(flat, curved);

        // looking level: between the two
        assertFalse(flat.isFocused());
        assertFalse(curved.isFocused());

        // the scene stands 16 in front of the eye, the eye 1 behind the origin
        float down = (float) Math.atan2(6, 17);
        host.getGvrView().setHeadRotation(0, down);
        run(100);
        assertTrue(flat.isFocused());
        // Pitching by down meets the flat control's middle, so its cursor sits halfway across,
        // near x = 0.5.
        assertEquals(0.5, flat.getCursor().x, 0.02);

        // The opposite pitch meets the curved control's middle, also near x = 0.5.
        host.getGvrView().setHeadRotation(0, -down);
        run(100);
        assertTrue(curved.isFocused());
        assertEquals(0.5, curved.getCursor().x, 0.02);

        // a quarter of the arc to one side lands a quarter along it
        host.getGvrView().setHeadRotation((float) (Math.PI / 8), -down);
        run(100);
        assertTrue(curved.isFocused());
        // A yaw of π/8 is a quarter of the π/2 arc. min(x, 1 - x) accepts a quarter from either
        // end, so the test does not fix which end x counts from.
        assertEquals(0.25, Math.min(curved.getCursor().x, 1 - curved.getCursor().x), 0.04);
    }

    @Test
    public void animationStartsUpdatesAndFinishesOnce() {
        Scene scene = showWith();
        List<String> log = new ArrayList<>();
        RectangleControl target = new RectangleControl();
        scene.addControl(target);
        // onUpdate writes the animated value to x, so the target's position shows how far the
        // animation has run.
        scene.startAnimation(new FloatAnimation(1, 300) {
            @Override
            public void onStart(Entity entity) {
                log.add("start");
            }

            @Override
            public void onUpdate(Entity entity, float position) {
                entity.setX(position);
            }

            @Override
            public void onFinish(Entity entity) {
                log.add("finish");
            }
        }, target, "move", null);
        // With 0 where the other animation has 300, this one logs its finish in the first frames,
        // after the first one's start and before its finish.
        scene.startAnimation(new FloatAnimation(1, 0) {
            @Override
            public void onFinish(Entity entity) {
                log.add("instant");
            }
        }, target, "instant", null);

        run(150);
        // Strictly between 0 and 1 shows the value is still moving at this point rather than
        // jumping to the end.
        assertTrue(target.getX() > 0 && target.getX() < 1);
        run(400);
        // After about 550 ms in all, x rests at 1 and the log holds each callback once, so no
        // finish is repeated.
        assertEquals(1, target.getX(), 0.001);
        assertEquals(List.of("start", "instant", "finish"), log);
    }

    @Test
    public void alphaAndVisibilityPassToChildren() {
        FrameLayout frame = new FrameLayout(sceneManager, host.getResourcesManager(), host.getSoundManager());
        frame.setSize(4, 4);
        showWith(frame);
        RectangleControl child = new RectangleControl();
        child.setSize(4, 4);
        child.setPivot(0.5f, 0.5f);
        frame.addControl(child);
        child.setAlpha(0.5f);
        frame.setAlpha(0.5f);
        run(100);
        // Alpha multiplies down the tree: the child's 0.5 under the frame's 0.5 gives 0.25. The 4
        // by 4 child centred under the gaze is the frame's focus.
        assertEquals(0.25f, child.getAlpha(), 0.001f);
        assertSame(child, frame.getFocus());

        frame.setVisible(false);
        run(100);
        // Hiding the frame takes focus from its child too, and the frame stops reporting it.
        assertFalse(child.isFocused());
        assertNotSame(child, frame.getFocus());
    }
}
