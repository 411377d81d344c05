package in.bravebex.video.models;

import android.graphics.Bitmap;

/**
 * One result of a plugin: a category (isCategory, categoryId) or a video. A video is played from
 * url, a media location handed to VLC as it is, or else from uri.
 */
public class PluginResultItem {
    public String title;
    public Bitmap preview;
    public boolean isCategory;
    public String categoryId;
    public String url;
    public String uri;
}
