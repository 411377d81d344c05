package in.bravebex.browser.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import in.bravebex.common.framework.SceneActivityTest;
import in.bravebex.common.widget.CustomWebView;
import in.bravebex.common.widget.JSInterface;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The browser as the shell opens it: the web view from the activity, a page's text field, search. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSceneTest {
    private SceneActivityTest.Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SceneActivityTest.Host.class).setup().get();
        host.getSceneManager().setUpdateInterval(0);
        // the tutorial was seen before
        host.getResourcesManager().setBooleanProperty("tutorial_browser", true);
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pageFieldTakesTypedTextAndSearchStillSearches() throws Exception {
        BrowserScene scene = new BrowserScene(host.getSceneManager(), host.getResourcesManager(), host.getSoundManager());
        host.getSceneManager().showSceneDefault(scene);
        run(200);
        // the web view the activity made for the scene
        ViewGroup content = host.findViewById(android.R.id.content);
        CustomWebView webView = (CustomWebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("http://home.example", shadowOf(webView).getLastLoadedUrl());
        assertFalse(scene.hasCurrentDialogue());

        // the page's script, on the web view's own thread, when a text field gets focus
        JSInterface js = (JSInterface) shadowOf(webView).getJavascriptInterface("AndroidBraveBex");
        Thread page = new Thread(js::onInputFocus);
        page.start();
        page.join();
        run(200);
        assertTrue(scene.hasCurrentDialogue());

        // the input scene hands over what was typed
        scene.onInputFinish("hello world");
        run(100);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains(JSONObject.quote("hello world")));

        scene.onActionClicked(1);
        scene.onInputFinish("vr cats");
        run(100);
        assertEquals("http://www.google.com/search?q=vr+cats", shadowOf(webView).getLastLoadedUrl());
    }
}
