package in.bravebex.youtube.service.data;

import android.os.Bundle;

/**
 * One listed remote video, playlist or channel. The spec is "source:value", e.g. "youtube:abc123";
 * the value is the source's own id.
 */
public class RemoteVideoItemDescription {
    private String spec;
    private String value;
    private String title;
    private String thumbnailUrl;
    private Bundle extras;

    public RemoteVideoItemDescription() {
    }

    /**
     * Splits at the first ':'; a spec without one is its own value.
     */
    public void parseSpec(String spec) {
        this.spec = spec;
        value = spec.substring(spec.indexOf(':') + 1);
    }

    public String getSpec() {
        return spec;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
