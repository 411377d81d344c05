package in.bravebex.common.components;

/**
 * Told when the browser's page URL changes.
 */
public interface IWebBrowserPageListener {
    void onUrlChanged(String url);
}
