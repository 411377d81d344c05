package com.bravebex.main.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.text.TextUtils;

import com.bravebex.main.R;
import com.bravebex.main.environment.MainModuleConfigurationEvent;
import com.bravebex.main.fragments.SelectFragment;
import com.bravebex.main.fragments.ShellFragment;
import com.bravebex.main.interfaces.ISignInListener;
import com.bravebex.vrapps.events.OpenMarketEvent;
import com.bravebex.vrapps.scenes.VrappsScene;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.model.ProfileItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell as the configuration event sets it out: its action bar, its tiles, the market on request; profile tabs; sign-in results. */
@RunWith(RobolectricTestRunner.class)
public class ShellSceneTest {
    /** A host that notes each scene the scene manager shows. */
    public static class Host extends SceneActivity {
        static final List<String> shown = new ArrayList<>();

        public Host() {
            super((name, params) -> {
                if ("Scene_Show".equals(name)) shown.add(params.getString("SceneId"));
            });
        }
    }

    private Host host;

    @Before
    public void setUp() {
        Host.shown.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        host.getResourcesManager().setBooleanProperty("tutorial_shell", true);
        EventBus.getDefault().postSticky(new MainModuleConfigurationEvent());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Frames run as wall-clock time passes; sprite atlases load on their own threads. */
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

    private static <T> List<T> find(ControlsGroup group, FrameLayout frame, Class<T> type) {
        final List<T> result = new ArrayList<>();
        final int count = group != null ? group.getChildrenCount() : frame.getChildrenCount();
        for (int i = 0; i < count; i++) {
            final Control control = group != null ? group.getControl(i) : frame.getControl(i);
            if (type.isInstance(control)) result.add(type.cast(control));
            if (control instanceof FrameLayout) result.addAll(find(null, (FrameLayout) control, type));
        }
        return result;
    }

    private static List<Integer> actionIds(ShellScene scene) {
        final List<Integer> ids = new ArrayList<>();
        for (ActionsScene.ActionItem item : scene.getActions()) ids.add(item.getId());
        return ids;
    }

    private void loadSprites() {
        host.getResourcesManager().loadSpriteBucket("shell.json", R.drawable.shell);
        for (int i = 0; i < 100 && host.getResourcesManager().findSprite("menu_market") == null; i++) run(20);
    }

    @Test
    public void defaultConfigurationGivesItsActionsAndTilesAndTheMarketOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        loadSprites();
        final ShellScene shell = new ShellScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(shell);
        run(600);

        // settings, tutorial, sign-in (no profile yet), upload
        assertEquals(List.of(0, 1, 13, 15), actionIds(shell));

        // the first page of tiles, by their order; browser and camera wait for their permissions
        final ShellFragment tiles = find(shell, null, ShellFragment.class).get(0);
        final List<String> titles = new ArrayList<>();
        FrameLayout market = null;
        for (FrameLayout holder : find(null, tiles, FrameLayout.class)) {
            final List<TextboxControl> text = find(null, holder, TextboxControl.class);
            if (text.size() == 1 && !TextUtils.isEmpty(text.get(0).getText())) {
                titles.add(text.get(0).getText());
                if ("Market".equals(text.get(0).getText())) market = holder;
            }
        }
        assertEquals(List.of("Video", "Gallery", "Youku 360", "Market", "360 video", "Apps", "YouTube", "YouTube 3D", "Coub"), titles);

        market.getOnClickListener().click(market);
        run(200);
        assertEquals(List.of("ShellScene", "MarketScene"), Host.shown);

        // the VR apps list asks for the market above itself
        EventBus.getDefault().post(new OpenMarketEvent(VrappsScene.class.getCanonicalName(), 1));
        run(200);
        assertEquals(List.of("ShellScene", "MarketScene", "MarketScene"), Host.shown);
    }

    @Test
    public void profileTabsFollowTheConfiguration() {
        loadSprites();
        final ProfileItem own = new ProfileItem();
        own.setUid("u1");
        own.setUsername("me");
        own.setOwnProfile(true);
        final ProfileScene scene = new ProfileScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        scene.setProfile(own);
        host.getSceneManager().showSceneDefault(scene);
        run(200);

        final List<SelectFragment.SelectType> types = new ArrayList<>();
        for (SelectFragment.FilterItem item : find(scene, null, SelectFragment.class).get(0).getItems()) types.add(item.getType());
        assertEquals(List.of(SelectFragment.SelectType.REACTIONS, SelectFragment.SelectType.UPLOADS, SelectFragment.SelectType.BOOKMARKS), types);
    }

    @Test
    public void signInReportsTheProfileAndCloses() {
        final List<Object> calls = new ArrayList<>();
        final SignInScene scene = new SignInScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        scene.setListener(new ISignInListener() {
            @Override
            public void onSignedIn() {
                calls.add("signed in");
            }

            @Override
            public void onProfileSignedIn(ProfileItem profile) {
                calls.add(profile);
            }
        });
        host.getSceneManager().showSceneDefault(scene);
        run(200);

        final ProfileItem profile = new ProfileItem();
        EventBus.getDefault().post(new AuthenticatedEvent(2));
        EventBus.getDefault().post(new AuthenticatedEvent(0));
        EventBus.getDefault().post(new AuthenticatedEvent(1, null, profile, null));
        run(200);
        assertEquals(2, calls.size());
        assertEquals("signed in", calls.get(0));
        assertSame(profile, calls.get(1));
        assertEquals(false, scene.isStarted());
    }
}
