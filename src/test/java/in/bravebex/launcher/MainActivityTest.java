package in.bravebex.launcher;

import static in.bravebex.launcher.ProgramStart.find;
import static in.bravebex.launcher.ProgramStart.run;
import static in.bravebex.launcher.ProgramStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import com.bravebex.main.R;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.scenes.LogoScene;
import com.bravebex.main.scenes.ShellScene;

import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.Scenes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the launcher's steps, then MainActivity's render loop from the logo to the shell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ProgramStart program = new ProgramStart();

    @Test
    public void theLauncherStartsMainActivityWhichShowsTheLogoThenTheShellWithTheConfiguredTiles() throws Exception {
        ShellLauncherActivity launcher = program.passLauncherSteps();
        assertTrue(launcher.isFinishing());
        SceneActivity main = program.startMain();
        assertEquals(MainActivity.class, main.getClass());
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
        for (String title : texts(find(shown.get(1), ShellFragment.class).get(0))) {
            if (!TextUtils.isEmpty(title)) tiles.add(title);
        }
        List<String> expected = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (int id : new int[]{R.string.menu_video, R.string.menu_gallery, R.string.menu_market,
                R.string.menu_360_video, R.string.menu_apps, R.string.menu_browser, R.string.menu_youtube_3d,
                R.string.menu_camera, R.string.menu_youku_3d_video}) {
            expected.add(app.getString(id));
        }
        assertEquals(expected, tiles);
    }
}
