/*
 * Collects the details of one store app page: icon, title, author, category, description, video,
 * locales, release notes, screenshots and labelled metadata entries. Setters and add methods fill
 * it while a page is parsed. The list getters return the internal lists themselves, so callers
 * see, and can change, the same instances.
 */
package com.bravebex.market.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class AppInfo {
    private String iconUrl;
    private String videoUrl;
    private String videoImageUrl;
    private String title;
    private String authorName;
    private String authorUrl;
    private String categoryName;
    private String categoryUrl;

    private ArrayList<String> locales = new ArrayList<>();
    private String description;
    private ArrayList<String> whatsNew = new ArrayList<>();
    private ArrayList<ScreenshotItem> screenshots = new ArrayList<>();
    private ArrayList<MetaInfo> metaInfos = new ArrayList<>();

    public ArrayList<String> getWhatsNew() {
        return whatsNew;
    }

    public ArrayList<ScreenshotItem> getScreenshots() {
        return screenshots;
    }

    public ArrayList<MetaInfo> getMetaInfos() {
        return metaInfos;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void addLocale(String locale) {
        locales.add(locale);
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Author and category are each set as a url and name pair, and a later call replaces both
     * values.
     */
    public void setAuthor(String url, String name) {
        this.authorUrl = url;
        this.authorName = name;
    }

    public void setCategory(String url, String name) {
        this.categoryUrl = url;
        this.categoryName = name;
    }

    /**
     * A blank title is stored as null and any other title is trimmed, so " Home " becomes "Home".
     */
    public void addScreenshot(String fullVersion, String zoomedVersion, String title) {
        screenshots.add(new ScreenshotItem(fullVersion, zoomedVersion,
                TextUtils.isEmpty(title) ? null : title.trim()));
    }

    public void setDescription(String text) {
        this.description = text;
    }

    public void addWhatsNew(String text) {
        whatsNew.add(text);
    }

    public void addMetaInfo(String title, String itemProp, String value) {
        metaInfos.add(new MetaInfo(title, itemProp, value));
    }

    /**
     * Returns the value of the first entry whose key equals itemProp, or null when none matches.
     * itemProp must not be null, because equals is called on it.
     */
    public String getMetaValue(String itemProp) {
        if (metaInfos != null) {
            for (MetaInfo item : metaInfos) {
                if (itemProp.equals(item.getKey())) {
                    return item.getValue();
                }
            }
        }
        return null;
    }

    public void setVideo(String imageUrl, String videoUrl) {
        this.videoImageUrl = imageUrl;
        this.videoUrl = videoUrl;
    }
}
