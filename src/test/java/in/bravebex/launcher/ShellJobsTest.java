package in.bravebex.launcher;

import static in.bravebex.launcher.ProgramStart.action;
import static in.bravebex.launcher.ProgramStart.find;
import static in.bravebex.launcher.ProgramStart.frameShowing;
import static in.bravebex.launcher.ProgramStart.run;
import static in.bravebex.launcher.ProgramStart.texts;
import static in.bravebex.launcher.ProgramStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.bravebex.gallery.scenes.FakeMediaStore;
import com.bravebex.gallery.scenes.GalleryScene;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.scenes.SettingsScene;
import com.bravebex.main.scenes.ShellScene;
import com.bravebex.main.scenes.ShellTutorialScene;
import com.bravebex.main.scenes.SignInScene;
import com.bravebex.main.scenes.UploadTutorialScene;
import com.bravebex.market.scenes.MarketScene;
import com.bravebex.video.scenes.VideoListScene;
import com.bravebex.video.services.LocalVideosService;
import com.bravebex.video.services.data.LocalVideoFileData;
import com.bravebex.video.services.events.FindLocalVideosRequestEvent;
import com.bravebex.video.services.events.LocalVideosFoundResultEvent;
import com.bravebex.vrapps.scenes.InstalledAppsScene;
import com.bravebex.vrapps.scenes.VrappsScene;
import com.bravebex.vree.scenes.VreeScene;

import de.greenrobot.event.EventBus;

import in.bravebex.browser.scenes.BrowserScene;
import in.bravebex.camera.scenes.CameraScene;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.widget.CustomWebView;
import in.bravebex.coub.scenes.CoubScene;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.youtube.fragments.CameraFragment;
import in.bravebex.youtube.scenes.ChannelScene;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job the shell opens, from the program's start: the person turns the head onto a tile or an action and pulls
 * the trigger, and the job's scene appears and does its first piece of work against the stand-ins (the server,
 * the media store, the package manager, the camera, the web view).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    @Rule
    public final ProgramStart program = new ProgramStart();
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    // ---- the tiles of ShellLauncherActivity's configuration

    /** The device's storage as the folder scan would find it: one folder of video files. */
    public class StorageScan {
        final File folder;

        StorageScan(File folder) {
            this.folder = folder;
        }

        public void onEvent(FindLocalVideosRequestEvent request) {
            List<LocalVideoFileData> videos = new ArrayList<>();
            for (File file : folder.listFiles()) {
                videos.add(new LocalVideoFileData(file.getPath(), folder.getPath(), null));
            }
            EventBus.getDefault().post(new LocalVideosFoundResultEvent(request, videos));
        }
    }

    @Test
    public void videoListsTheFoldersOfVideosOnTheDevice() throws Exception {
        File movies = storage.newFolder("Movies");
        new File(movies, "alps.mp4").createNewFile();
        new File(movies, "reef.mp4").createNewFile();
        StorageScan scan = new StorageScan(movies);
        EventBus.getDefault().register(scan);
        try {
            // LocalVideosService's scan walks fixed storage roots (/storage, /sdcard, /mnt...), which on this
            // machine are the machine's own folders: StorageScan answers for it
            ShellScene shell = program.without(LocalVideosService.class).startShell("tutorial_video");
            program.lookAndPull(tile(shell, "Video"));
            VideoListScene videos = program.untilShown(VideoListScene.class);
            until(() -> texts(videos).contains("Movies"));
            assertTrue(texts(videos).toString(), texts(videos).contains("Movies"));
        } finally {
            EventBus.getDefault().unregister(scan);
        }
    }

    @Test
    public void galleryShowsThePhotosOfTheMediaStore() throws Exception {
        FakeMediaStore.install(
                new Object[]{1L, "/sdcard/DCIM/a.jpg", "a.jpg", 800, 600},
                new Object[]{2L, "/sdcard/DCIM/b.jpg", "b.jpg", 4096, 2048},
                new Object[]{3L, "/sdcard/DCIM/c.jpg", "c.jpg", 600, 800});
        ShellScene shell = program.startShell();
        program.lookAndPull(tile(shell, "Gallery"));
        GalleryScene gallery = program.untilShown(GalleryScene.class);
        until(() -> gallery.getCount() > 0);
        assertEquals(3, gallery.getCount());
        // a cell for each, on the grid's first page
        assertEquals(3, find(gallery, ImageControl.class).stream()
                .filter(cell -> cell.getOnClickListener() == gallery && cell.isVisible()).count());
    }

    @Test
    public void marketListsTheServersApps() throws Exception {
        ShellScene shell = program.startShell("tutorial_market");
        program.lookAndPull(tile(shell, "Market"));
        MarketScene market = program.untilShown(MarketScene.class);
        List<String> apps = List.of("VR Coaster", "Chess Room VR", "Space Walk");
        until(() -> texts(market).containsAll(apps));
        assertTrue(texts(market).toString(), texts(market).containsAll(apps));
    }

    @Test
    public void remoteVideoListsTheChannelsPlaylistsFromTheServer() throws Exception {
        ShellScene shell = program.startShell("tutorial_360_channel");
        program.lookAndPull(tile(shell, "360 video"));
        ChannelScene channel = program.untilShown(ChannelScene.class);
        until(() -> texts(channel).contains("360 journeys"));
        assertTrue(texts(channel).toString(), texts(channel).contains("360 journeys"));
    }

    @Test
    public void vrAppsOffersTheInstalledAppsToAdd() throws Exception {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Star Gazer";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.stargazer";
        app.activityInfo.name = "com.example.stargazer.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        ShellScene shell = program.startShell("tutorial_vrapps");
        program.lookAndPull(tile(shell, "Apps"));
        VrappsScene apps = program.untilShown(VrappsScene.class);
        program.lookAndPull(action(apps, "Add"));
        InstalledAppsScene installed = program.untilShown(InstalledAppsScene.class);
        until(() -> texts(installed).contains("Star Gazer"));
        assertTrue(texts(installed).toString(), texts(installed).contains("Star Gazer"));
    }

    @Test
    public void browserLoadsItsHomePage() throws Exception {
        ShellScene shell = program.startShell("tutorial_browser");
        program.lookAndPull(tile(shell, "Browser"));
        program.untilShown(BrowserScene.class);
        until(() -> loadedUrl() != null);
        assertEquals("http://home.example", loadedUrl());
    }

    @Test
    public void cameraStartsItsPreview() throws Exception {
        ShellScene shell = program.startShell("tutorial_camera");
        program.lookAndPull(tile(shell, "Camera"));
        program.untilShown(CameraScene.class);
        Field camera = CameraFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(null)).isPreviewing());
    }

    // ---- the action bar: the person looks down to it

    @Test
    public void settingsOpenAndTurnAutoclickOn() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Settings"));
        SettingsScene settings = program.untilShown(SettingsScene.class);
        program.lookAndPull(textBox(settings, "Click by looking (autoclick)"));
        assertTrue(settings.getResourcesManager().isAutoClick());
    }

    @Test
    public void tutorialOpensOverTheShell() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Tutorial"));
        assertTrue(dialogue(shell) instanceof ShellTutorialScene);
    }

    @Test
    public void signInOpensTheFacebookSignInPage() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Sign in"));
        program.untilShown(SignInScene.class);
        until(() -> loadedUrl() != null);
        assertEquals(SocialConstants.buildFacebookAuthUrl(new String[0]), loadedUrl());
    }

    // ---- jobs that ShellLauncherActivity's configuration leaves out: the configuration's own defaults hold them

    @Test
    public void coubListsCoubsFromCoubCom() throws Exception {
        ShellScene shell = program.withEveryTile().startShell();
        nextPage(shell);
        program.lookAndPull(tile(shell, "Coub"));
        CoubScene coub = program.untilShown(CoubScene.class);
        until(() -> coub.getCount() > 0);
        assertEquals(3, coub.getCount());
    }

    @Test
    public void images360ShowTheFirstPanoramaOfTheMediaStore() throws Exception {
        FakeMediaStore.install(
                new Object[]{1L, "/sdcard/DCIM/a.jpg", "a.jpg", 4096, 2048},
                new Object[]{2L, "/sdcard/DCIM/b.jpg", "b.jpg", 800, 600},
                new Object[]{3L, "/sdcard/DCIM/c.jpg", "c.jpg", 2048, 1024});
        ShellScene shell = program.withEveryTile().startShell("tutorial_vree");
        nextPage(shell);
        program.lookAndPull(tile(shell, "360 images"));
        VreeScene vree = program.untilShown(VreeScene.class);
        List<ButtonControl> arrows = find(vree, ButtonControl.class);
        until(() -> arrows.get(1).isVisible());
        assertEquals(List.of(false, true), List.of(arrows.get(0).isVisible(), arrows.get(1).isVisible()));
    }

    @Test
    public void uploadShowsItsTutorialThenAsksToSignInForPublishing() throws Exception {
        ShellScene shell = program.withEveryTile().startShell();
        program.lookAndPull(action(shell, "Upload video"));
        program.untilShown(UploadTutorialScene.class);
        // a pull anywhere on the tutorial's one page goes on
        program.pullTrigger();
        program.untilShown(SignInScene.class);
        until(() -> loadedUrl() != null);
        assertTrue(loadedUrl(), loadedUrl().contains("publish_actions"));
    }

    // ----

    private static Control tile(ShellScene shell, String title) {
        return frameShowing(find(shell, ShellFragment.class).get(0), title);
    }

    private static TextboxControl textBox(Scene scene, String text) {
        for (TextboxControl box : find(scene, TextboxControl.class)) {
            if (text.equals(box.getText())) return box;
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** The tiles' second page, by the arrow right of the grid. */
    private void nextPage(ShellScene shell) {
        ShellFragment tiles = find(shell, ShellFragment.class).get(0);
        in.bravebex.common.controls20.ButtonControl next = null;
        for (in.bravebex.common.controls20.ButtonControl arrow : find(tiles, in.bravebex.common.controls20.ButtonControl.class)) {
            if (next == null || arrow.getX() > next.getX()) next = arrow;
        }
        program.lookAndPull(next);
        // the second page's tiles slide in
        run(1000);
    }

    private static Scene dialogue(Scene scene) throws ReflectiveOperationException {
        Field field = Scene.DialogueScene.class.getDeclaredField("scene");
        field.setAccessible(true);
        return (Scene) field.get(scene.getCurrentDialogue());
    }

    /** What the web view the activity made for the scene loaded last, if it made one. */
    private String loadedUrl() {
        ViewGroup content = program.activity().findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof CustomWebView ? shadowOf((CustomWebView) last).getLastLoadedUrl() : null;
    }
}
