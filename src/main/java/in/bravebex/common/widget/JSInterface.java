package in.bravebex.common.widget;

import android.webkit.JavascriptInterface;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.BrowserResultEvent;
import in.bravebex.common.framework.IEmptyAction;

/**
 * Exposed to pages as "AndroidBraveBex". The script injected by JSWebClient calls onInputFocus when
 * an input field gets focus; the browser scene is then asked for text input. Called on the
 * WebView's JavaScript thread.
 */
public class JSInterface {
    private IEmptyAction onInputFocusAction = null;

    public void setOnInputFocusAction(IEmptyAction action) {
        onInputFocusAction = action;
    }

    @JavascriptInterface
    public void onInputFocus() {
        if (onInputFocusAction != null) {
            onInputFocusAction.execute();
        }
        // 2: the page requests text input
        EventBus.getDefault().post(new BrowserResultEvent(2, null));
    }
}
