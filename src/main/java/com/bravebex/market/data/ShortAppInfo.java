/*
 * Holds the summary of one app from a list response, read field by field from a JSON object.
 */
package com.bravebex.market.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortAppInfo {
    private String iconUrl;
    private String id;
    private String title;
    private String developer;
    private double score;
    private double rating;
    private boolean free;

    public ShortAppInfo() {
    }

    /**
     * The opt getters do not throw on missing keys. Missing strings become empty, score becomes
     * 0.0, rating becomes NaN and free becomes false.
     */
    public ShortAppInfo(JSONObject obj) throws JSONException {
        this.id = obj.optString("_id");
        this.title = obj.optString("title");
        this.developer = obj.optString("developer");
        this.iconUrl = obj.optString("icon");
        this.score = obj.optDouble("score", 0.0D);
        this.rating = obj.optDouble("rating");
        this.free = obj.optBoolean("free");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public double getScore() {
        return score;
    }

}
