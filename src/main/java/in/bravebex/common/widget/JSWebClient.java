/*
 * Wraps an optional app-supplied WebViewClient and adds input tracking. Navigation and page start
 * and finish callbacks go to the delegate first, then to the default handling. After each finished
 * page, a script is injected that hooks input elements. Focusing or clicking one stores it in
 * window.__cashedFocusedInput and calls the AndroidBraveBex bridge, and setFocusedInputText later
 * writes text into that stored element.
 */
package in.bravebex.common.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import in.bravebex.common.utils.HLog;

public class JSWebClient extends WebViewClient {
    /**
     * While null, only the default WebViewClient behavior applies.
     */
    private WebViewClient delegate = null;

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate != null) {
            // If the delegate handles the link, loading is overridden; otherwise super decides.
            if (delegate.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }

        super.onPageFinished(view, url);

        // The script's first pass runs 2 s after load and then repeats every 2 s. Marking each
        // input with the full-drive attribute keeps it from being hooked twice, and every finished
        // page load starts its own interval.
        HLog.info("JSWebClient", "loadUrl");

        // Periodically hooks new input fields so that focusing one is remembered and reported to the app
        view.loadUrl("javascript:(function(){" +
                "function addEvents(inputs) {" +
                "    for(var i = 0; i < inputs.length; i++) {" +
                "        var input = inputs[i];" +
                "        input.addEventListener(\"focus\", function(){" +
                "               window.__cashedFocusedInput = this;" +
                "               AndroidBraveBex.onInputFocus();" +
                "        });" +
                "        input.addEventListener(\"click\", function(){" +
                "               window.__cashedFocusedInput = this;" +
                "               AndroidBraveBex.onInputFocus();" +
                "        });" +
                "        input.setAttribute(\"full-drive\", true);" +
                "    }" +
                "};" +
                "setInterval(function(){" +
                "    var inputs = document.querySelectorAll(\"input:not([full-drive=true])\");" +
                "    addEvents(inputs);" +
                "}, 2000);" +
                "})();");
    }

    public void setFocusedInputText(WebView view, String text) {
        // JSONObject.quote turns the text into a quoted, escaped JavaScript string, so quotes or
        // line breaks in it cannot end the literal; He said "hi" becomes "He said \"hi\"". The
        // element is then blurred and the cache cleared, so a second call without a new focus
        // changes nothing.
        view.loadUrl("javascript:(function(){" +
                "  if(window.__cashedFocusedInput != null) {" +
                "    window.__cashedFocusedInput.value = " + JSONObject.quote(text) + ";" +
                "    if(window.__cashedFocusedInput.blur) window.__cashedFocusedInput.blur();" +
                "  };" +
                "  window.__cashedFocusedInput = null;" +
                "})();");
    }
}
