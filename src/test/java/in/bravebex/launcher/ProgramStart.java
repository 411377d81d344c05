package in.bravebex.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravebex.main.environment.MainModuleConfigurationEvent;
import com.bravebex.main.scenes.ShellScene;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.Scenes;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandInServer;

/**
 * The program's start as Android and a person take it, for the tests that begin at the launcher: every permission
 * granted, the phone sideways in the headset, the launcher from the home screen with its sign-in step skipped, then
 * the activity it starts with the services that one starts; frames run as wall-clock time passes (the engine's
 * clock); the head turns and the trigger is pulled through the GvrView stand-in. What it started goes after the test.
 */
public class ProgramStart extends ExternalResource {
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private boolean everyTile;
    private final List<ActivityController<? extends ShellLauncherActivity>> launchers = new ArrayList<>();
    private ActivityController<? extends SceneActivity> main;

    /** The shell as a launcher sets it up with the configuration's own defaults (every tile and action). */
    public ProgramStart withEveryTile() {
        everyTile = true;
        return this;
    }

    @Override
    protected void before() throws Exception {
        StandInServer.start();
        // no events left by earlier runs in this sandbox
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    protected void after() {
        if (main != null) {
            main.get().getSceneManager().removeAllScenes();
            main.pause().stop().destroy();
        }
        for (ActivityController<? extends ShellLauncherActivity> launcher : launchers) {
            launcher.pause().stop().destroy();
        }
        endProcess();
    }

    /** The process ends: its services and sticky events go. */
    public void endProcess() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The app's activity for the intent, every permission granted, the phone sideways. */
    public ShellLauncherActivity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        RuntimeEnvironment.setQualifiers("+land");
        String name = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0).activityInfo.name;
        launchers.add(Robolectric.buildActivity(Class.forName(name).asSubclass(ShellLauncherActivity.class), intent).setup());
        run(100);
        // Android creates the services the app started after the launcher's first step
        startServices();
        return launchers.get(launchers.size() - 1).get();
    }

    /** Another app hands the running launcher, a single task, a new intent. */
    public void sendToLauncher(Intent intent) {
        launchers.get(launchers.size() - 1).newIntent(intent);
        run(100);
    }

    public ShellLauncherActivity launchFromHome() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The launcher's steps: the person skips the sign-in; permissions and orientation need nothing more. */
    public ShellLauncherActivity passLauncherSteps() throws Exception {
        ShellLauncherActivity launcher = launchFromHome();
        launcher.findViewById(in.bravebex.launchers.base.R.id.startup_skip).performClick();
        run(100);
        return launcher;
    }

    /** The activity the launcher started, and the services started so far. */
    public SceneActivity startMain() throws ClassNotFoundException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(SceneActivity.class), started).setup();
        main.get().getResourcesManager().setAutoClick(false);
        startServices();
        return main.get();
    }

    /** The services started so far, as Android creates them. */
    private void startServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            service.startCommand(0, services.size() + 1);
            services.add(service);
        }
    }

    /** From the launcher to the shell, its tiles in place; its tutorial and those named were seen on an earlier day. */
    public ShellScene startShell(String... tutorialsSeen) throws Exception {
        passLauncherSteps();
        if (everyTile) {
            EventBus.getDefault().postSticky(new MainModuleConfigurationEvent());
        }
        startMain();
        main.get().getResourcesManager().setBooleanProperty("tutorial_shell", true);
        for (String tutorial : tutorialsSeen) {
            main.get().getResourcesManager().setBooleanProperty(tutorial, true);
        }
        return untilShown(ShellScene.class);
    }

    public <T extends Scene> T untilShown(Class<T> type) {
        until(() -> type.isInstance(current()));
        assertTrue("no " + type.getSimpleName() + " but " + current(), type.isInstance(current()));
        // it fades in, its parts slide into place
        run(1000);
        return type.cast(current());
    }

    /** Runs frames until the condition holds, ten seconds at most; the test then checks what it sees. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(100);
        }
    }

    public Scene current() {
        return Scenes.current(main.get().getSceneManager());
    }

    /** Turns the head so the gaze meets the control's centre, waits for the cursor to settle on it, pulls the trigger. */
    public void lookAndPull(Control control) {
        float[] centre = {control.getWidth() / 2, control.getHeight() / 2, 0, 1};
        float[] world = new float[4];
        Matrix.multiplyMV(world, 0, control.getMatrix(), 0, centre, 0);
        // the engine's fixed camera (SceneManager): from z = -1 towards the origin, up along -y
        float[] camera = new float[16];
        Matrix.setLookAtM(camera, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0);
        float[] seen = new float[4];
        Matrix.multiplyMV(seen, 0, camera, 0, world, 0);
        // the head view turns by -yaw about y, then by -pitch about x: bring the point onto the gaze, -z
        double yaw = -Math.atan2(seen[0], -seen[2]);
        double pitch = Math.atan2(seen[1], Math.hypot(seen[0], seen[2]));
        main.get().getGvrView().setHeadRotation((float) yaw, (float) pitch);
        for (int i = 0; i < 20 && !control.isFocused(); i++) {
            run(50);
        }
        assertTrue("the gaze does not reach " + control, control.isFocused());
        pullTrigger();
    }

    public void pullTrigger() {
        main.get().getGvrView().pullTrigger();
        run(300);
    }

    /** Frames run as wall-clock time passes, the engine's clock; atlases, services and loaders work on their own threads. */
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

    /** The controls of a type under a scene or control, depth first. */
    public static <T> List<T> find(Object root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ControlsGroup) {
            for (int i = 0; i < ((ControlsGroup) root).getChildrenCount(); i++) {
                found.addAll(find(((ControlsGroup) root).getControl(i), type));
            }
        } else if (root instanceof FrameLayout) {
            for (int i = 0; i < ((FrameLayout) root).getChildrenCount(); i++) {
                found.addAll(find(((FrameLayout) root).getControl(i), type));
            }
        }
        return found;
    }

    /** The texts shown under a scene or control: its text boxes and the text views of its rendered layouts. */
    public static List<String> texts(Object root) {
        List<String> texts = new ArrayList<>();
        for (Control control : find(root, Control.class)) {
            if (control instanceof TextboxControl && control.isVisible()) {
                texts.add(((TextboxControl) control).getText());
            } else if (control instanceof ViewControl && control.isVisible() && ((ViewControl) control).getView() != null) {
                addTexts(((ViewControl) control).getView(), texts);
            }
        }
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The smallest frame under root that shows this text: a tile, a list item, a button. */
    public static FrameLayout frameShowing(Object root, String text) {
        FrameLayout found = null;
        for (FrameLayout frame : find(root, FrameLayout.class)) {
            if (texts(frame).contains(text) && (found == null || find(found, FrameLayout.class).contains(frame))) {
                found = frame;
            }
        }
        assertTrue("nothing shows " + text, found != null);
        return found;
    }

    /** Android's side of the activity: paused while the person is out of the program, resumed on return. */
    public ActivityController<? extends SceneActivity> lifecycle() {
        return main;
    }

    /** The action bar's item with this label; the bar is the scene's own, not one of its controls. */
    public static Control action(ActionsScene scene, String label) throws ReflectiveOperationException {
        Field menu = ActionsScene.class.getDeclaredField("actionsMenu");
        menu.setAccessible(true);
        return frameShowing(menu.get(scene), label);
    }

    public Activity activity() {
        return main.get();
    }
}
