package in.bravebex.common.events;

/**
 * From the web view to the browser scene: type 1 the page's URL changed, 2 the page asks for text
 * input.
 */
public class BrowserResultEvent {

    public final int type;
    public final String url;

    public BrowserResultEvent(int type, String url) {
        this.type = type;
        this.url = url;
    }
}
