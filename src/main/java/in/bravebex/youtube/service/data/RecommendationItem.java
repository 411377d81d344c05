package in.bravebex.youtube.service.data;

import android.os.Bundle;

import in.bravebex.social.services.network.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recommended resource as the server lists it: "_id" is its spec ("youtube:abc123"), the whole
 * object (metaTags, score, created ...) goes into the extras.
 */
public class RecommendationItem {
    private final String itemId;
    private final String title;
    private final String icon;
    private final Bundle extras;

    private RecommendationItem(String itemId, String title, String icon, Bundle extras) {
        this.itemId = itemId;
        this.title = title;
        this.icon = icon;
        this.extras = extras;
    }

    /**
     * Throws JSONException when "_id" is missing.
     */
    public static RecommendationItem fromJson(JSONObject json) throws JSONException {
        return new RecommendationItem(json.getString("_id"), json.optString("title"), json.optString("icon"),
                Tools.jsonToBundle(json, null));
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return itemId + " " + title;
    }
}
