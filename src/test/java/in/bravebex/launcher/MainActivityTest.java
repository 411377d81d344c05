package in.bravebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;

import com.bravebex.main.R;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.scenes.LogoScene;
import com.bravebex.main.scenes.ShellScene;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.Scenes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the launcher's steps, then MainActivity's render loop from the logo to the shell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherStartsMainActivityWhichShowsTheLogoThenTheShellWithTheConfiguredTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: no events left by earlier runs in this sandbox
        EventBus.getDefault().removeAllStickyEvents();
        // every permission the app asks for was granted, and the phone lies sideways in the headset
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        RuntimeEnvironment.setQualifiers("+land");

        ShellLauncherActivity launcher = Robolectric.buildActivity(ShellLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        run(100);
        // the sign-in step: the person skips it; permissions and orientation need nothing more
        launcher.findViewById(in.bravebex.launchers.base.R.id.startup_skip).performClick();
        run(100);
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        main.getResourcesManager().setAutoClick(false);
        List<Scene> shown = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            run(100);
            Scene scene = Scenes.current(main.getSceneManager());
            if (scene != null && !shown.contains(scene)) {
                shown.add(scene);
            }
        }
        assertEquals(LogoScene.class, shown.get(0).getClass());
        assertEquals(ShellScene.class, shown.get(1).getClass());

        // the tiles ShellLauncherActivity's configuration names, in the grid's order
        List<String> tiles = new ArrayList<>();
        collectTiles(shown.get(1), false, tiles);
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.menu_video, R.string.menu_gallery, R.string.menu_market,
                R.string.menu_360_video, R.string.menu_apps, R.string.menu_browser, R.string.menu_youtube_3d,
                R.string.menu_camera, R.string.menu_youku_3d_video}) {
            expected.add(app.getString(id));
        }
        assertEquals(expected, tiles);
    }

    /** Frames run as wall-clock time passes, the engine's clock; sprite atlases load on their own threads. */
    private static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The titles of the app tiles, in the grid's order. */
    private static void collectTiles(Object control, boolean inShellFragment, List<String> tiles) {
        inShellFragment |= control instanceof ShellFragment;
        if (inShellFragment && control instanceof TextboxControl && !TextUtils.isEmpty(((TextboxControl) control).getText())) {
            tiles.add(((TextboxControl) control).getText());
        } else if (control instanceof ControlsGroup) {
            for (int i = 0; i < ((ControlsGroup) control).getChildrenCount(); i++) {
                collectTiles(((ControlsGroup) control).getControl(i), inShellFragment, tiles);
            }
        } else if (control instanceof FrameLayout) {
            for (int i = 0; i < ((FrameLayout) control).getChildrenCount(); i++) {
                collectTiles(((FrameLayout) control).getControl(i), inShellFragment, tiles);
            }
        }
    }
}
