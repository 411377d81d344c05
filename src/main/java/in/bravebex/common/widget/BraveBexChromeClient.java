/*
 * Bridges WebView browser-chrome callbacks to the app. JavaScript alert and confirm dialogs become
 * JSAlertEvent and JSConfirmEvent posts on the shared EventBus. Title changes report the view's
 * current URL to an optional page listener and as a BrowserResultEvent. The remaining callbacks
 * only log before deferring to WebChromeClient. The listener is fixed at construction, so a
 * different listener needs a new instance.
 */
package in.bravebex.common.widget;

import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.IWebBrowserPageListener;
import in.bravebex.common.events.BrowserResultEvent;
import in.bravebex.common.events.JSAlertEvent;
import in.bravebex.common.events.JSConfirmEvent;
import in.bravebex.common.utils.HLog;

public class BraveBexChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * The process-wide default bus, whose registered subscribers decide whether dialog events are
     * posted at all.
     */
    protected EventBus eventBus = EventBus.getDefault();
    private IWebBrowserPageListener pageListener;

    public BraveBexChromeClient(IWebBrowserPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logs every page console message, then keeps the default handling.
        HLog.debug(getClass().getCanonicalName(), consoleMessage.toString());

        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * The media player callbacks only log, and nothing in this class registers itself with a
     * MediaPlayer.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        HLog.debug(getClass().getCanonicalName(), "onCompletion");

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HLog.debug(getClass().getCanonicalName(), "onPrepared");
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true suppresses the default alert dialog. A subscriber gets the JsResult and
        // is responsible for confirming or cancelling it. The event is posted only when a
        // subscriber exists; without one the result is cancelled, so the page's script goes on.
        if (eventBus.hasSubscriberForEvent(JSAlertEvent.class)) {
            eventBus.post(new JSAlertEvent(url, message, result));
        } else {
            result.cancel();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Same contract as onJsAlert: a JSConfirmEvent subscriber must confirm or cancel the
        // result. With no subscriber the confirm is cancelled, so the page's confirm() returns
        // false.
        if (eventBus.hasSubscriberForEvent(JSConfirmEvent.class)) {
            eventBus.post(new JSConfirmEvent(url, message, result));
        } else {
            result.cancel();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // A title arriving is the point at which the URL is reported, and the null check covers a
        // client created without a listener.
        if (pageListener != null)
            pageListener.onUrlChanged(view.getUrl());
        // Posted on every title change, with or without a listener.
        EventBus.getDefault().post(new BrowserResultEvent(1, view.getUrl()));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        HLog.debug("onShowCustomView", view.getClass().toString());
        super.onShowCustomView(view, callback);

    }

    @Override
    public void onHideCustomView() {
        HLog.debug("onHideCustomView", "some");
        super.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Logs and defers to the default, which creates no new window.
        HLog.debug("onCreateWindow", view.getClass().toString());
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }
}
