/*
 * Checks three player menus, each placed in a Scene on a SceneActivityTest.Host: LockModeFragment,
 * CommentsListFragment and RecommendationVideoMenuFragment. Each test adds its fragment, runs the
 * looper and reads the bound rows of its page menu through rows. It then checks their count and
 * text, or clicks one and checks what its listener received. Comments and recommendations come
 * from Answers, which is registered on the default EventBus and replies to each request event with
 * fixed data. tearDown unregisters Answers and every activated fragment, so no subscriber carries
 * over to the next test.
 */
package in.bravebex.youtube.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivityTest;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.video.R;
import in.bravebex.youtube.adapters.LockMenuAdapter;
import in.bravebex.youtube.events.RecommendationsReceivedEvent;
import in.bravebex.youtube.events.RecommendationsRequestEvent;
import in.bravebex.youtube.service.data.RecommendationItem;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player's menus fill their pages through their adapters, and a row's click reaches its listener. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenusTest {
    /** Answers the comments and recommendations requests as the handlers would. */
    public static class Answers {
        /**
         * Builds two comments, Ann's then Bob's, with each text nested as "message" inside the
         * payload bundle's "payload" entry. Both are posted at once on the posting thread, and the
         * event echoes back the request's own payload.
         */
        public void onEvent(SocialRequestEvent request) {
            ArrayList<ResourceItem> comments = new ArrayList<>();
            for (String name : new String[] {"Ann", "Bob"}) {
                Bundle message = new Bundle();
                message.putString("message", "hello from " + name);
                Bundle payload = new Bundle();
                payload.putBundle("payload", message);
                ResourceItem item = new ResourceItem();
                item.setPayload(payload);
                item.setCreator(name);
                item.setCreatorUid("uid-" + name);
                comments.add(item);
            }
            EventBus.getDefault().post(new SocialCommentsEvent(1, request.getPayload(), comments, 2));
        }

        /**
         * Three recommendations from JSON with ids youtube:next0 to youtube:next2. The last test
         * expects next1's value to be the part after the colon and its title to be "Next 1".
         */
        public void onEvent(RecommendationsRequestEvent request) throws Exception {
            ArrayList<RecommendationItem> items = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                items.add(RecommendationItem.fromJson(new JSONObject()
                        .put("_id", "youtube:next" + i).put("title", "Next " + i).put("icon", "http://img.example/" + i + ".jpg")));
            }
            // answered later, as the handler's executor does
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new RecommendationsReceivedEvent(1, items)));
        }
    }

    private final Answers answers = new Answers();
    /**
     * Fragments whose activate() ran. tearDown unregisters each one from the default bus.
     */
    private final List<Object> activated = new ArrayList<>();
    private SceneActivityTest.Host host;
    private Scene scene;

    @Before
    public void setUp() {
        // Registered before the host and scene exist, so request events posted at any later point
        // find a subscriber.
        EventBus.getDefault().register(answers);
        host = Robolectric.buildActivity(SceneActivityTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        // the sprites as LogoScene loads them
        host.getResourcesManager().loadSpriteBucket("shell.json", R.drawable.shell);
        host.getResourcesManager().loadSpriteBucket("videoplayer.json", R.drawable.videoplayer);
        // Polls in 500 ms looper steps, at most 200 times, until replay_btn_normal can be found.
        // setUp goes on even if the sprite never appears.
        for (int i = 0; i < 200 && host.getResourcesManager().findSprite("replay_btn_normal") == null; i++) {
            run();
        }
        scene = new Scene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        // The scene is shown before any test adds its fragment to it.
        host.getSceneManager().showSceneDefault(scene);
        run();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(answers);
        for (Object fragment : activated) {
            EventBus.getDefault().unregister(fragment);
        }
    }

    private static void run() {
        // Half a second of looper clock per call. That is enough for work posted to the main
        // handler, such as Answers' delayed recommendations, to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The bound rows of the page menu inside a fragment, in page order. */
    @SuppressWarnings("unchecked")
    private static <T extends Control> List<T> rows(FrameLayout fragment) {
        // Uses the first AbstractPageMenuControl among the fragment's direct children. Only
        // children tagged tag:visibled count as rows; all others are skipped.
        for (int i = 0; i < fragment.getChildrenCount(); i++) {
            if (fragment.getControl(i) instanceof AbstractPageMenuControl) {
                // Unchecked: the caller's T must match the menu's row type, otherwise the
                // assignment at the call site throws ClassCastException.
                AbstractPageMenuControl<T> menu = (AbstractPageMenuControl<T>) fragment.getControl(i);
                List<T> rows = new ArrayList<>();
                for (int j = 0; j < menu.getChildrenCount(); j++) {
                    if (menu.getControl(j).containsTag("tag:visibled")) {
                        rows.add((T) menu.getControl(j));
                    }
                }
                return rows;
            }
        }
        // A fragment with no page menu among its direct children fails the test here.
        throw new AssertionError("no page menu");
    }

    @Test
    public void lockMenuRowReportsItsMode() {
        List<LockModeFragment.LockMode> chosen = new ArrayList<>();
        LockModeFragment lock = new LockModeFragment(host.getSceneManager(), host.getResourcesManager(),
                host.getSoundManager(), chosen::add, new OnControlFocus() {
                    @Override
                    public void onFocusGained(Control control) {
                    }

                    @Override
                    public void onFocusLost(Control control) {
                    }
                }, LockModeFragment.MenuMode.REGULAR, LockModeFragment.LockMode.NORMAL_MODE);
        scene.addControl(lock);
        lock.show();
        run();

        List<LockMenuAdapter.LockItemHolder> rows = rows(lock);
        // Four rows in regular menu mode. Clicking the third (index 2) must pass LOCK_MODE to
        // chosen::add exactly once.
        assertEquals(4, rows.size());
        rows.get(2).getOnClickListener().click(rows.get(2));
        assertEquals(List.of(LockModeFragment.LockMode.LOCK_MODE), chosen);
    }

    @Test
    public void commentsListShowsTheAnsweredComments() {
        CommentsListFragment comments = new CommentsListFragment(host.getSceneManager(), host.getResourcesManager(),
                host.getSoundManager());
        // Size and resource id are set before the fragment is added and activated.
        comments.setSize(12, 10);
        comments.setResourceId("youtube:abc");
        scene.addControl(comments);
        comments.activate();
        activated.add(comments);
        run();

        List<CommentsListFragment.ResourceItemHolder> rows = rows(comments);
        // One row per comment Answers posted. The second row's views must show Bob as the full
        // name and his message text.
        assertEquals(2, rows.size());
        ViewControl second = rows.get(1).contentView;
        assertEquals("Bob", ((TextView) second.findViewById(R.id.fullName)).getText().toString());
        assertEquals("hello from Bob", ((TextView) second.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void recommendationOpensItsVideo() {
        List<RemoteVideoItemDescription> opened = new ArrayList<>();
        RecommendationVideoMenuFragment menu = new RecommendationVideoMenuFragment(host.getSceneManager(),
                host.getResourcesManager(), host.getSoundManager());
        menu.setSize(10, 8);
        // The id is set before activate, and the click listener before the first run.
        menu.setVideoId("youtube:abc");
        menu.setClickListener(opened::add);
        scene.addControl(menu);
        menu.activate();
        activated.add(menu);
        // The recommendations answer is posted to the main looper's handler, so it is delivered
        // only during this run.
        run();

        List<RecommendationVideoItemFragment> rows = rows(menu);
        assertEquals(3, rows.size());
        // Checks the row is shown before clicking it.
        assertTrue(rows.get(1).isVisible());
        rows.get(1).getOnClickListener().click(rows.get(1));
        assertEquals(1, opened.size());
        // The listener gets a description for youtube:next1. Its value drops the source prefix
        // ("next1"), while the title stays "Next 1".
        assertEquals("next1", opened.get(0).getValue());
        assertEquals("Next 1", opened.get(0).getTitle());
    }
}
