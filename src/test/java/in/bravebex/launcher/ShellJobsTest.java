/*
 * Drives each job the shell opens through the ProgramStart rule. Every test starts the shell,
 * sometimes with every tile and with named tutorials marked seen. It then aims the gaze at a tile,
 * action or view found by its shown text, pulls the trigger, waits for the expected scene and
 * checks that scene's texts or state. The private helpers at the end locate things: by text, by
 * key name, by position on the tile grid, or by reflection into private fields and the activity's
 * last content view. until gives up silently at its limit, so most waits are followed by an
 * assertion that repeats the condition.
 */
package in.bravebex.launcher;

import static in.bravebex.launcher.ProgramStart.action;
import static in.bravebex.launcher.ProgramStart.find;
import static in.bravebex.launcher.ProgramStart.frameShowing;
import static in.bravebex.launcher.ProgramStart.run;
import static in.bravebex.launcher.ProgramStart.texts;
import static in.bravebex.launcher.ProgramStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;

import com.bravebex.gallery.scenes.FakeMediaStore;
import com.bravebex.gallery.scenes.GalleryScene;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.scenes.ProfileScene;
import com.bravebex.main.scenes.SettingsConstants;
import com.bravebex.main.scenes.SettingsScene;
import com.bravebex.main.scenes.ShellScene;
import com.bravebex.main.scenes.ShellTutorialScene;
import com.bravebex.main.scenes.SignInScene;
import com.bravebex.main.scenes.UploadMessageScene;
import com.bravebex.main.scenes.UploadPreviewScene;
import com.bravebex.main.scenes.UploadScene;
import com.bravebex.main.scenes.UploadTutorialScene;
import com.bravebex.market.fragments.AppsFragment;
import com.bravebex.market.scenes.MarketScene;
import com.bravebex.video.scenes.VideoListScene;
import com.bravebex.vrapps.scenes.InstalledAppsScene;
import com.bravebex.vrapps.scenes.VrappsScene;
import com.bravebex.vree.scenes.VreeScene;

import de.greenrobot.event.EventBus;

import in.bravebex.browser.scenes.BrowserScene;
import in.bravebex.camera.scenes.CameraScene;
import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.events.UserInputConfigurationEvent;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.widget.CustomWebView;
import in.bravebex.coub.scenes.CoubScene;
import in.bravebex.youtube.fragments.CameraFragment;
import in.bravebex.youtube.fragments.ExoPlayerControl;
import in.bravebex.youtube.fragments.PlayerControlsFragment;
import in.bravebex.youtube.fragments.SingleCommentFragment;
import in.bravebex.youtube.scenes.ChannelScene;
import in.bravebex.youtube.scenes.RemoteVideoSearchScene;
import in.bravebex.youtube.scenes.SearchResultScene;
import in.bravebex.youtube.scenes.VideoPlayerScene;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Each job the shell opens, from the program's start: the person turns the head onto a tile or an action and pulls
 * the trigger, and the job's scene appears and does its first piece of work against the stand-ins (the server,
 * the media store, the package manager, the camera, the web view).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    @Rule
    public final ProgramStart program = new ProgramStart();

    // ---- the tiles of ShellLauncherActivity's configuration

    @Test
    public void videoListsTheFoldersOfVideosOnTheDevice() throws Exception {
        // the scan walks the storage that SECONDARY_STORAGE names (surefire sets it)
        File movies = new File(System.getenv("SECONDARY_STORAGE"), "Movies");
        // mkdirs and createNewFile return false instead of failing when the folder or file already
        // exists, so a repeated run in the same storage still finds alps.mp4.
        movies.mkdirs();
        new File(movies, "alps.mp4").createNewFile();
        // The name passed sets that resources property to true, next to tutorial_shell, as if that
        // tutorial had been seen.
        ShellScene shell = program.startShell("tutorial_video");
        program.lookAndPull(tile(shell, "Video"));
        VideoListScene videos = program.untilShown(VideoListScene.class);
        // until only polls and never fails, so the assertion below repeats the check and prints
        // the texts actually seen.
        until(() -> texts(videos).contains("Movies"));
        assertTrue(texts(videos).toString(), texts(videos).contains("Movies"));
    }

    @Test
    public void galleryPagesThroughThePhotosOfTheMediaStore() throws Exception {
        // Sixteen rows, one more than the fifteen cells of the first page, leave exactly one photo
        // for the second page: 16 - 15 = 1.
        Object[][] photos = new Object[16][];
        for (int i = 0; i < 16; i++) {
            // Each row is built from i, so row 3 is {3L, "/sdcard/DCIM/3.jpg", "3.jpg", 800, 600}.
            photos[i] = new Object[]{(long) i, "/sdcard/DCIM/" + i + ".jpg", i + ".jpg", 800, 600};
        }
        FakeMediaStore.install(photos);
        ShellScene shell = program.startShell();
        program.lookAndPull(tile(shell, "Gallery"));
        GalleryScene gallery = program.untilShown(GalleryScene.class);
        // The cells are only counted once the scene reports photos; counting earlier would see an
        // empty grid.
        until(() -> gallery.getCount() > 0);
        // fifteen cells on the grid's first page, the last photo on the second
        assertEquals(15, cells(gallery));
        // The second ButtonControl found depth first under the gallery is the one pulled to reach
        // the next page.
        program.lookAndPull(find(gallery, ButtonControl.class).get(1));
        assertEquals(1, cells(gallery));
    }

    @Test
    public void marketListsTheServersApps() throws Exception {
        ShellScene shell = program.startShell("tutorial_market");
        program.lookAndPull(tile(shell, "Market"));
        MarketScene market = program.untilShown(MarketScene.class);
        // containsAll ignores order and extra texts, so other titles on screen do not disturb the
        // check.
        List<String> apps = List.of("VR Coaster", "Chess Room VR", "Space Walk");
        until(() -> texts(market).containsAll(apps));
        assertTrue(texts(market).toString(), texts(market).containsAll(apps));
    }

    @Test
    public void marketSearchListsOnlyTheAppsFound() throws Exception {
        ShellScene shell = program.startShell("tutorial_market");
        program.lookAndPull(tile(shell, "Market"));
        MarketScene market = program.untilShown(MarketScene.class);
        // Waiting for a listed app first makes the later check compare a loaded list, not an empty
        // one.
        until(() -> texts(market).contains("Space Walk"));
        // action reads the scene's private action bar by reflection and returns the smallest frame
        // there showing the label.
        program.lookAndPull(action(market, "Search"));
        SimpleInputScene input = program.untilShown(SimpleInputScene.class);
        // key only searches keyboard layouts that are visible, and the language is switched to
        // English (US) before the letters below are typed.
        program.lookAndPull(key(input, "switchLanguage"));
        program.lookAndPull(find(input, ViewControl.class).stream().filter(item -> texts(item).contains("English (US)")).findFirst().get());
        // Each key is aimed at and pulled in turn; "enter" ends the input.
        for (String key : List.of("c", "o", "a", "s", "t", "e", "r", "enter")) {
            program.lookAndPull(key(input, key));
        }
        // The returned scene is not used; the checks below read the market reference kept from
        // before the search.
        program.untilShown(MarketScene.class);
        // Only the first visible AppsFragment is read, so lists in hidden tabs do not count.
        List<String> found = texts(find(market, AppsFragment.class).stream().filter(Control::isVisible).findFirst().get());
        // Both halves are needed: an unfiltered list also contains VR Coaster, and only the
        // absence of Space Walk shows the filter.
        assertTrue(found.toString(), found.contains("VR Coaster") && !found.contains("Space Walk"));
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
    public void youku3dPlaylistPlaysItsVideo() throws Exception {
        ShellScene shell = program.startShell("tutorial_3d_channel");
        program.lookAndPull(tile(shell, "Youku 3D"));
        ChannelScene channel = program.untilShown(ChannelScene.class);
        until(() -> texts(channel).contains("Youku 3D picks"));
        // view returns the first ViewControl, depth first, whose rendered texts contain the title;
        // it throws if none does.
        program.lookAndPull(view(channel, "Youku 3D picks"));
        SearchResultScene playlist = program.untilShown(SearchResultScene.class);
        until(() -> texts(playlist).contains("Panda valley 3D"));
        program.lookAndPull(view(playlist, "Panda valley 3D"));
        VideoPlayerScene player = program.untilShown(VideoPlayerScene.class);
        ExoPlayerControl video = find(player, ExoPlayerControl.class).get(0);
        // The method reference serves as the BooleanSupplier that until polls each 100 ms.
        until(video::isPlaying);
        assertTrue(video.isPlaying());
    }

    @Test
    public void vrAppsOffersTheInstalledAppsToAdd() throws Exception {
        // A launcher-category activity for the shadow package manager; nonLocalizedLabel supplies
        // the label the scene is expected to show.
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Star Gazer";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.stargazer";
        app.activityInfo.name = "com.example.stargazer.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        // The application info carries the same package name as the activity, so both describe one
        // app.
        app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
        // Registered for the MAIN action with the LAUNCHER category, so queries for launchable
        // activities return this entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        // Two tutorials are marked seen because the test goes on from the apps scene into the
        // market.
        ShellScene shell = program.startShell("tutorial_vrapps", "tutorial_market");
        program.lookAndPull(tile(shell, "Apps"));
        VrappsScene apps = program.untilShown(VrappsScene.class);
        program.lookAndPull(action(apps, "Add"));
        InstalledAppsScene installed = program.untilShown(InstalledAppsScene.class);
        until(() -> texts(installed).contains("Star Gazer"));
        assertTrue(texts(installed).toString(), texts(installed).contains("Star Gazer"));
        // its market button opens the market on the Featured tab (the first of the tabs' two lists)
        Field market = InstalledAppsScene.class.getDeclaredField("marketButton");
        market.setAccessible(true);
        program.lookAndPull((Control) market.get(installed));
        List<AppsFragment> tabs = find(program.untilShown(MarketScene.class), AppsFragment.class);
        // Of the two AppsFragments found depth first in the market, the first must be visible and
        // the second hidden.
        assertTrue(tabs.get(0).isVisible() && !tabs.get(1).isVisible());
    }

    @Test
    public void browserLoadsItsHomePage() throws Exception {
        ShellScene shell = program.startShell("tutorial_browser");
        program.lookAndPull(tile(shell, "Browser"));
        program.untilShown(BrowserScene.class);
        // loadedUrl stays null until the activity has put a CustomWebView last in its content view
        // and that view has loaded something.
        until(() -> loadedUrl() != null);
        assertEquals("http://home.example", loadedUrl());
    }

    @Test
    public void cameraPreviewsWhileTheActivityIsInFront() throws Exception {
        ShellScene shell = program.startShell("tutorial_camera");
        program.lookAndPull(tile(shell, "Camera"));
        program.untilShown(CameraScene.class);
        // camera is a static field, so get(null) reads it without an instance.
        Field camera = CameraFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(null)).isPreviewing());
        // the activity goes to the background and comes back
        program.lifecycle().pause();
        assertTrue(shadowOf((Camera) camera.get(null)).isReleased());
        program.lifecycle().resume();
        assertTrue(shadowOf((Camera) camera.get(null)).isPreviewing());
    }

    // ---- the action bar: the person looks down to it

    @Test
    public void settingsOpenAndTurnAutoclickOn() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Settings"));
        SettingsScene settings = program.untilShown(SettingsScene.class);
        // textBox matches the whole text with equals, so a longer or shorter label would not be
        // found.
        program.lookAndPull(textBox(settings, "Click by looking (autoclick)"));
        assertTrue(settings.getResourcesManager().isAutoClick());
    }

    @Test
    public void farSceneDistanceMovesTheShell() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Settings"));
        SettingsScene settings = program.untilShown(SettingsScene.class);
        // Constants.sceneDistance is static and outlives this test, so the finally block restores
        // it even when an assertion fails; otherwise later tests could start at the far distance.
        try {
            program.lookAndPull(textBox(settings, "Far"));
            program.lookAndPull(action(settings, "Back"));
            program.untilShown(ShellScene.class);
            // With a delta of 0 the shell's z must equal maxDistance exactly.
            assertEquals(SettingsConstants.maxDistance, shell.getZ(), 0);
        } finally {
            Constants.sceneDistance = Constants.DEFAULT_SCENE_DISTANCE;
        }
    }

    @Test
    public void tutorialOpensOverTheShell() throws Exception {
        ShellScene shell = program.startShell();
        program.lookAndPull(action(shell, "Tutorial"));
        // dialogue reads the private scene field of the current dialogue, so a dialogue must be
        // open at this point.
        assertTrue(dialogue(shell) instanceof ShellTutorialScene);
    }

    @Test
    public void speakingFillsANewComment() throws Exception {
        // withEveryTile makes startShell post the default module configuration as a sticky event
        // before the main activity is built.
        ShellScene shell = program.withEveryTile().startShell();
        program.lookAndPull(action(shell, "Sign in"));
        // Signing in leads to the profile scene, which is left with Back to return to the shell.
        signInOnTheFacebookPage("alice");
        program.lookAndPull(action(program.untilShown(ProfileScene.class), "Back"));
        program.lookAndPull(view(shell, "Alpine flight 360"));
        VideoPlayerScene player = program.untilShown(VideoPlayerScene.class);
        ExoPlayerControl video = find(player, ExoPlayerControl.class).get(0);
        until(video::isPlaying);
        assertTrue(video.isPlaying());
        // out of the program it pauses, and stays so on return
        program.lifecycle().pause();
        assertFalse(video.isPlaying());
        program.lifecycle().resume();
        assertFalse(video.isPlaying());
        // the input configuration's own defaults: English, speech first
        EventBus.getDefault().postSticky(new UserInputConfigurationEvent());
        Field add = SingleCommentFragment.class.getDeclaredField("addCommentButton");
        add.setAccessible(true);
        // addCommentButton is private to the first SingleCommentFragment found under the player.
        program.lookAndPull((Control) add.get(find(player, SingleCommentFragment.class).get(0)));
        Bundle said = new Bundle();
        // The recognizer's result bundle carries candidate phrases under RESULTS_RECOGNITION; here
        // there is one.
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("What a view")));
        // triggerOnResults hands the bundle to the listener of the most recently created
        // recognizer, as if the person had spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
        // One 100 ms run lets the main looper deliver what the listener posted before the
        // dialogue's texts are read.
        run(100);
        assertTrue(texts(dialogue(player)).toString(), texts(dialogue(player)).contains("What a view"));
    }

    // ---- the video feed

    @Test
    public void youkuVideoOfTheFeedPlaysItsStreams() throws Exception {
        ShellScene shell = program.startShell();
        // Without this wait, view would throw because no feed item shows the title yet.
        until(() -> texts(shell).contains("Great Wall 360"));
        program.lookAndPull(view(shell, "Great Wall 360"));
        VideoPlayerScene player = program.untilShown(VideoPlayerScene.class);
        ExoPlayerControl video = find(player, ExoPlayerControl.class).get(0);
        until(video::isPlaying);
        // the length of the stream's playlist, and its qualities
        assertTrue(texts(player).toString(), texts(player).contains("0:10"));
        Field quality = PlayerControlsFragment.class.getDeclaredField("qualityButton");
        quality.setAccessible(true);
        program.lookAndPull((Control) quality.get(find(player, PlayerControlsFragment.class).get(0)));
        // The quality menu opens as a dialogue and slides in, so a second passes before its labels
        // are read.
        run(1000);
        // The menu must list all three qualities; any extra entries do not fail the check.
        assertTrue(texts(dialogue(player)).toString(), texts(dialogue(player)).containsAll(List.of("1080p", "720p", "360p")));
    }

    @Test
    public void activityEventWithoutTagsOpensItsVideo() throws Exception {
        ShellScene shell = program.startShell();
        until(() -> texts(shell).contains("reacted to Great Wall 360"));
        // frameShowing picks the smallest frame containing the text, so the pull lands on the
        // event item and not on the whole feed.
        program.lookAndPull(frameShowing(shell, "reacted to Great Wall 360"));
        program.untilShown(VideoPlayerScene.class);
    }

    @Test
    public void feedVideoShowsItsLengthTakesAQualityAndTheNextVideoStartsAtItsStart() throws Exception {
        ShellScene shell = program.withEveryTile().startShell();
        until(() -> texts(shell).contains("Alpine flight 360"));
        program.lookAndPull(view(shell, "Alpine flight 360"));
        VideoPlayerScene player = program.untilShown(VideoPlayerScene.class);
        // the length of the stream's header
        assertTrue(texts(player).toString(), texts(player).contains("0:10"));
        Field quality = PlayerControlsFragment.class.getDeclaredField("qualityButton");
        quality.setAccessible(true);
        program.lookAndPull((Control) quality.get(find(player, PlayerControlsFragment.class).get(0)));
        // the menu slides in
        run(1000);
        // The menu cell showing 1080p is picked inside the dialogue; the player must then show
        // that label itself.
        program.lookAndPull(view(dialogue(player), "1080p"));
        assertTrue(texts(player).toString(), texts(player).contains("1080p"));
        // at its end, the recommendations
        until(player::hasCurrentDialogue);
        Scene recommendations = dialogue(player);
        until(() -> texts(recommendations).contains("Reef dive 3D"));
        // its list slides into place
        run(1000);
        program.lookAndPull(view(recommendations, "Reef dive 3D"));
        // The player's control is looked up again after the pick, and the new video is checked
        // through it.
        ExoPlayerControl next = find(player, ExoPlayerControl.class).get(0);
        until(next::isPlaying);
        // A position below 1000 once playing shows the next video did not continue from where the
        // first one stopped.
        assertTrue("at " + next.getCurrentPosition(), next.getCurrentPosition() < 1000);
    }

    // ---- jobs that ShellLauncherActivity's configuration leaves out: the configuration's own defaults hold them

    @Test
    public void coubListsCoubsFromCoubCom() throws Exception {
        ShellScene shell = program.withEveryTile().startShell();
        // nextPage is needed because this tile sits on the grid's second page.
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
        // The first two ButtonControls found depth first are taken as the left and right arrows.
        List<ButtonControl> arrows = find(vree, ButtonControl.class);
        until(() -> arrows.get(1).isVisible());
        // Once the right arrow shows, the left must be hidden: the expected pair is [false, true].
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
        // loadedUrl is also the assertion message, so a failure shows the page that was actually
        // loaded.
        assertTrue(loadedUrl(), loadedUrl().contains("publish_actions"));
    }

    @Test
    public void uploadSendsTwoVideosOfTheDeviceToFacebookAndTheProfileListsThem() throws Exception {
        File camera = new File(System.getenv("SECONDARY_STORAGE"), "DCIM");
        camera.mkdirs();
        List<String> names = List.of("reef", "dunes");
        for (String name : names) {
            try (RandomAccessFile file = new RandomAccessFile(new File(camera, name + ".mp4"), "rw")) {
                // setLength gives each file 300 * 1024 = 307200 bytes without writing content;
                // try-with-resources closes it.
                file.setLength(300 * 1024);
            }
        }
        // scene starts as the shell and becomes a ProfileScene after each upload.
        ActionsScene scene = program.withEveryTile().startShell();
        for (String name : names) {
            // The second pass starts on the profile, so it goes Home before choosing Upload video.
            if (scene instanceof ProfileScene) {
                program.lookAndPull(action(scene, "Home"));
                scene = program.untilShown(ShellScene.class);
            }
            program.lookAndPull(action(scene, "Upload video"));
            program.untilShown(UploadTutorialScene.class);
            program.pullTrigger();
            // Sign-in is repeated on each pass.
            signInOnTheFacebookPage("alice");
            UploadScene upload = program.untilShown(UploadScene.class);
            // contains compares whole strings, so the list must show exactly "reef" or "dunes",
            // the file name without .mp4.
            until(() -> texts(upload).contains(name));
            // the tabs switch to the albums and back
            program.lookAndPull(view(upload, "Albums"));
            program.lookAndPull(view(upload, "All videos"));
            program.lookAndPull(frameShowing(upload, name));
            UploadPreviewScene preview = program.untilShown(UploadPreviewScene.class);
            // The first ViewControl whose texts include "Publish" is taken as the publish button.
            program.lookAndPull(find(preview, ViewControl.class).stream().filter(v -> texts(v).contains("Publish")).findFirst().get());
            // The confirmation's OK action must lead to the profile, which ends the pass.
            program.lookAndPull(action(program.untilShown(UploadMessageScene.class), "OK"));
            scene = program.untilShown(ProfileScene.class);
        }
        // the own card and reactions, then the uploads, named by their files without a title
        ActionsScene profile = scene;
        until(() -> texts(profile).containsAll(List.of("1 friends", "Great Wall 360")));
        assertTrue(texts(profile).toString(), texts(profile).containsAll(List.of("1 friends", "Great Wall 360")));
        // frameShowing on "Uploads" switches the profile to its list of uploads.
        program.lookAndPull(frameShowing(profile, "Uploads"));
        until(() -> texts(profile).containsAll(names));
        assertTrue(texts(profile).toString(), texts(profile).containsAll(names));
    }

    @Test
    public void youtubeSearchSkipsItsTutorialOnceSeen() throws Exception {
        ShellScene shell = program.withEveryTile().startShell("tutorial_search_youtube");
        program.lookAndPull(tile(shell, "YouTube"));
        // A null current dialogue means the search scene opened with no tutorial over it.
        assertNull(program.untilShown(RemoteVideoSearchScene.class).getCurrentDialogue());
    }

    // ----

    private static Control tile(ShellScene shell, String title) {
        // Only the first ShellFragment is searched, so equal texts in the feed or the action bar
        // are not matched.
        return frameShowing(find(shell, ShellFragment.class).get(0), title);
    }

    /** The rendered layout that shows this text: a feed item, a menu cell. */
    private static ViewControl view(Object root, String text) {
        // orElseThrow without an argument throws NoSuchElementException when nothing shows the
        // text.
        return find(root, ViewControl.class).stream().filter(v -> texts(v).contains(text)).findFirst().orElseThrow();
    }

    private static TextboxControl textBox(Scene scene, String text) {
        for (TextboxControl box : find(scene, TextboxControl.class)) {
            // text.equals tolerates a box whose text is null.
            if (text.equals(box.getText())) return box;
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** The tiles' second page, by the arrow right of the grid. */
    private void nextPage(ShellScene shell) {
        ShellFragment tiles = find(shell, ShellFragment.class).get(0);
        // This ButtonControl is a different class from the one imported above, hence the full
        // name.
        in.bravebex.common.controls20.ButtonControl next = null;
        for (in.bravebex.common.controls20.ButtonControl arrow : find(tiles, in.bravebex.common.controls20.ButtonControl.class)) {
            // Keeps the arrow with the greatest x; on equal x the first one found stays.
            if (next == null || arrow.getX() > next.getX()) next = arrow;
        }
        program.lookAndPull(next);
        // the second page's tiles slide in
        run(1000);
    }

    private static long cells(GalleryScene gallery) {
        // Only visible ImageControls whose click listener is the gallery itself count as cells;
        // other images in the scene do not.
        return find(gallery, ImageControl.class).stream()
                .filter(cell -> cell.getOnClickListener() == gallery && cell.isVisible()).count();
    }

    /** The key of the keyboard's shown layout that types this. */
    private static Control key(Scene scene, String name) throws ReflectiveOperationException {
        // keys is a private array on each layout, indexed by each key sprite's uid: a sprite with
        // uid 3 types keys[3].key.
        Field keys = KeyboardLayoutFragment.class.getDeclaredField("keys");
        keys.setAccessible(true);
        for (KeyboardLayoutFragment layout : find(scene, KeyboardLayoutFragment.class)) {
            for (SpriteControl key : find(layout, SpriteControl.class)) {
                // isVisible is checked first, so the keys of hidden layouts are never looked up.
                if (layout.isVisible() && ((KeyItem[]) keys.get(layout))[(int) key.getUid()].key.equals(name)) return key;
            }
        }
        throw new AssertionError("no key " + name);
    }

    private static Scene dialogue(Scene scene) throws ReflectiveOperationException {
        // scene is a private field of the nested Scene.DialogueScene class and holds the scene the
        // dialogue shows.
        Field field = Scene.DialogueScene.class.getDeclaredField("scene");
        field.setAccessible(true);
        return (Scene) field.get(scene.getCurrentDialogue());
    }

    /** The person picks their name on the stand-in's Facebook page, and the web view goes on to where it leads. */
    private void signInOnTheFacebookPage(String name) throws Exception {
        // The sign-in page must have loaded in the web view before it is fetched again here.
        until(() -> loadedUrl() != null);
        // The page is fetched over plain HTTP from the URL the web view loaded and read as UTF-8.
        String page = new String(new URL(loadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Captures the href of the link whose text is exactly the name before the closing '<'; the
        // name goes into the pattern unquoted, so it must hold no regex metacharacters.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">" + name + "<").matcher(page);
        assertTrue(page, link.find());
        // The href comes from HTML, so &amp; becomes &; it is resolved against the page's URL.
        HttpURLConnection pick = (HttpURLConnection) new URL(new URL(loadedUrl()), link.group(1).replace("&amp;", "&")).openConnection();
        // With redirects off, the Location header of the response can be read instead of followed.
        pick.setInstanceFollowRedirects(false);
        CustomWebView web = webView();
        // getHeaderField opens the connection; its redirect target is handed to the web view's
        // client as a page just started, as the web view would report it.
        shadowOf(web).getWebViewClient().onPageStarted(web, pick.getHeaderField("Location"), null);
    }

    /** The web view the activity made for the scene, if it made one. */
    private CustomWebView webView() {
        // The activity adds its web view last to the content view, so only the last child is
        // checked; anything else gives null.
        ViewGroup content = program.activity().findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof CustomWebView ? (CustomWebView) last : null;
    }

    /** What that web view loaded last. */
    private String loadedUrl() {
        // Null when there is no web view; otherwise the shadow's record of the last URL it loaded.
        return webView() == null ? null : shadowOf(webView()).getLastLoadedUrl();
    }
}
