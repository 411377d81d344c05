package in.bravebex.social.services.data;

import java.util.List;

/**
 * A video uploaded to Facebook as the app's server knows it: the resource id, title, icon, and
 * either the owner's Facebook id (as listed) or the duration and tags (as sent after an upload).
 */
public class UploadData {
    private final String id;
    private final String title;
    private final String icon;
    private final String owner;
    private final int duration;
    private final List<String> metaTags;

    public UploadData(String id, String title, String icon, String owner) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.owner = owner;
        this.duration = 0;
        this.metaTags = null;
    }

    public UploadData(String id, String title, String icon, int duration, List<String> metaTags) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.owner = null;
        this.duration = duration;
        this.metaTags = metaTags;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getOwner() {
        return owner;
    }

    public int getDuration() {
        return duration;
    }

    public List<String> getMetaTags() {
        return metaTags;
    }
}
