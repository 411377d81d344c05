/*
 * Drives the whole program start through the ProgramStart rule: the launcher activity's sign-in
 * and rating dialogs, then MainActivity and the scenes its render loop shows. Tests either pass
 * the launcher's steps or launch it with a view intent, start MainActivity, and then wait for or
 * sample the current scene. assertConfiguredShell compares the shell's tile titles with expected
 * string resources. serverState reads what the server class recorded so that sent feedback can be
 * checked.
 */
package in.bravebex.launcher;

import static in.bravebex.launcher.ProgramStart.action;
import static in.bravebex.launcher.ProgramStart.find;
import static in.bravebex.launcher.ProgramStart.run;
import static in.bravebex.launcher.ProgramStart.texts;
import static in.bravebex.launcher.ProgramStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RatingBar;

import com.bravebex.gallery.scenes.FakeMediaStore;
import com.bravebex.main.R;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.scenes.ExternalImageScene;
import com.bravebex.main.scenes.LogoScene;
import com.bravebex.main.scenes.ShellScene;

import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.Scenes;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/** The program's start: the launcher's steps (sign-in, rating), then MainActivity's render loop from the logo to the shell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As a JUnit rule it wraps each test, so ProgramStart can prepare and tear down around it.
     */
    @Rule
    public final ProgramStart program = new ProgramStart();

    @Test
    public void theLauncherStartsMainActivityWhichShowsTheLogoThenTheShellWithTheConfiguredTiles() throws Exception {
        ShellLauncherActivity launcher = program.passLauncherSteps();
        assertTrue(launcher.isFinishing());
        SceneActivity main = program.startMain();
        assertEquals(MainActivity.class, main.getClass());
        List<Scene> shown = new ArrayList<>();
        // Samples the current scene 60 times with run(100) between and keeps each new one in the
        // order first seen. A scene shown only between samples would be missed.
        for (int i = 0; i < 60; i++) {
            run(100);
            Scene scene = Scenes.current(main.getSceneManager());
            if (scene != null && !shown.contains(scene)) {
                shown.add(scene);
            }
        }
        // The logo must be the first scene seen and the shell the second.
        assertEquals(LogoScene.class, shown.get(0).getClass());
        assertEquals(ShellScene.class, shown.get(1).getClass());
        assertConfiguredShell((ShellScene) shown.get(1));
    }

    @Test
    public void aFileFromAnotherAppOpensThroughTheLauncherAndHomeIsThenTheConfiguredShell() throws Exception {
        File image = new File("src/main/res/drawable/save.png");
        // One media store row describing the image file, so the viewed file can be found.
        FakeMediaStore.install(new Object[]{1L, image.getPath(), image.getName(), 64, 64});
        // A view intent for the image starts the program through the launcher, which leads to the
        // image scene rather than home.
        program.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png"));
        program.startMain().getResourcesManager().setBooleanProperty("tutorial_shell", true);
        // Looking at the image scene's Home action and pulling goes home, which must be the
        // configured shell.
        program.lookAndPull(action(program.untilShown(ExternalImageScene.class), "Home"));
        ShellScene shell = program.untilShown(ShellScene.class);
        assertConfiguredShell(shell);
        action(shell, "Settings");
    }

    @Test
    public void aFileThatTheMediaStoreLacksStartsWithTheLogoInstead() throws Exception {
        File image = new File("src/main/res/drawable/save.png");
        // No row is installed this time, so the file is not found and the start falls back to the
        // logo.
        program.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png"));
        program.startMain();
        program.untilShown(LogoScene.class);
    }

    @Test
    public void aFileOpenedWhileTheLauncherWaitsAtTheSignInOpensInsteadOfHome() throws Exception {
        File image = new File("src/main/res/drawable/save.png");
        FakeMediaStore.install(new Object[]{1L, image.getPath(), image.getName(), 64, 64});
        ShellLauncherActivity launcher = program.launchFromHome();
        // The intent arrives while the launcher still waits at sign-in. It must finish the
        // launcher, after which MainActivity shows the image scene.
        program.sendToLauncher(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png"));
        until(launcher::isFinishing);
        program.startMain();
        program.untilShown(ExternalImageScene.class);
    }

    @Test
    public void aPhoneUserNamedOnceIsSignedInByTheNextColdStart() throws Exception {
        ShellLauncherActivity launcher = program.launchFromHome();
        // Sign-in by phone: the dialog's text field takes the number, and confirming it brings up
        // a name form in the launcher.
        launcher.findViewById(R.id.signin_button).performClick();
        AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(phone).getView()).setText("+1 555 0142");
        phone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> launcher.findViewById(R.id.nameEditText) != null);
        ((EditText) launcher.findViewById(R.id.nameEditText)).setText("phoebe");
        // Confirming the name finishes the launcher.
        launcher.findViewById(R.id.okButton).performClick();
        until(launcher::isFinishing);
        // the token is stored: the next start, a cold one, signs in by itself
        program.endProcess();
        RuntimeEnvironment.getApplication().onCreate();
        ShellLauncherActivity next = program.launchFromHome();
        until(next::isFinishing);
        assertTrue(next.isFinishing());
    }

    @Test
    public void theSeventhLaunchAsksForARatingAndALowOneSendsACommentToTheServer() throws Exception {
        // Seeds the stored launch count so that this launch is the one that asks for a rating.
        ContextWrapperExtensionsKt.setIntProperty(RuntimeEnvironment.getApplication(), "executecount", 5);
        program.launchFromHome();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(2);
        // A rating of 2 with the positive button leads to a second dialog asking for a comment.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) comment.findViewById(R.id.comment_text)).setText("More 360 channels");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only a prefix of the JSON sent, without the closing brace, so further fields may follow.
        // until waits for the server to record it.
        String sent = "{\"rating\":2,\"message\":\"More 360 channels\"";
        until(() -> serverState().contains(sent));
        assertTrue(serverState().contains(sent));
    }

    /** The server stand-in keeps feedback in its state alone. */
    private static String serverState() {
        try {
            // The field is private and static, so setAccessible opens it and get(null) reads it
            // without an instance. String.valueOf turns a null into the text null.
            Field state = StandInServer.class.getDeclaredField("state");
            state.setAccessible(true);
            return String.valueOf(state.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The tiles ShellLauncherActivity's configuration names, in the grid's order. */
    private static void assertConfiguredShell(ShellScene shell) {
        List<String> tiles = new ArrayList<>();
        // Titles come from the first ShellFragment found in the shell. TextUtils.isEmpty drops
        // both null and empty titles.
        for (String title : texts(find(shell, ShellFragment.class).get(0))) {
            if (!TextUtils.isEmpty(title)) tiles.add(title);
        }
        List<String> expected = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // The expected titles in grid order, resolved through the application's resources so they
        // match whatever the app's strings hold.
        for (int id : new int[]{R.string.menu_video, R.string.menu_gallery, R.string.menu_market,
                R.string.menu_360_video, R.string.menu_apps, R.string.menu_browser, R.string.menu_youtube_3d,
                R.string.menu_camera, R.string.menu_youku_3d_video}) {
            expected.add(app.getString(id));
        }
        assertEquals(expected, tiles);
    }
}
