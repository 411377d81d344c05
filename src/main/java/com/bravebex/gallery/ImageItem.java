package com.bravebex.gallery;

import java.util.ArrayList;

public class ImageItem {
    public String url;
    public boolean panoramic;
    public String filePath;
    public String title;
    public int width;
    public int height;
    public final long imageId;
    public float offsetX = 0;
    public float offsetY = 0;
    public double scrollX = 0;
    public double scrollY = 0;
    /**
     * Stays null when the file-path constructor is used, which is why adoptVariant checks for
     * null.
     */
    public ArrayList<ImageItem> variants = null;

    public ImageItem(long imageId, String title, String url) {
        this.imageId = imageId;
        this.title = title;
        this.url = url;
        this.filePath = null;
        this.variants = new ArrayList<>();
        this.panoramic = false;
    }

    public ImageItem(long imageId, String filePath, String title, int width, int height) {
        this.imageId = imageId;
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.title = title;
        this.url = null;
        // The image must be exactly 2:1 and at least 2048x1024. For example, 4096x2048 qualifies,
        // while 2048x1000 does not.
        this.panoramic = (width >= 2048 && height >= 1024 && height * 2 == width);
    }

    /**
     * The first panoramic variant wins and ends the scan. Until then, a variant only fills a
     * missing filePath, so earlier non-panoramic picks are never overwritten.
     */
    public void adoptVariant() {
        if (variants != null) {
            for (ImageItem variant : variants) {
                if (variant.panoramic) {
                    filePath = variant.filePath;
                    width = variant.width;
                    height = variant.height;
                    panoramic = true;
                    break;
                } else if (filePath == null) {
                    filePath = variant.filePath;
                    width = variant.width;
                    height = variant.height;
                }
            }
        }
    }
}
