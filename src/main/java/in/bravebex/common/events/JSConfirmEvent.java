package in.bravebex.common.events;

import android.webkit.JsResult;

/**
 * A page's JavaScript confirm(), to be shown in VR; the dialog's answer goes to result. The title is the
 * page's URL.
 */
public class JSConfirmEvent {

    private final String url;
    private final String message;
    private final JsResult result;

    public JSConfirmEvent(String url, String message, JsResult result) {
        this.url = url;
        this.message = message;
        this.result = result;
    }

    public String getTitle() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public JsResult getResult() {
        return result;
    }
}
