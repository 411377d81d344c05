package com.bravebex.market.data;

/**
 * one screenshot of a store page: the thumbnail and, when the page has one, the full-size image
 */
public class ScreenshotItem {
    private final String thumbnailUrl;
    private final String imageUrl;
    private final String title;

    public ScreenshotItem(String thumbnailUrl, String imageUrl, String title) {
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
