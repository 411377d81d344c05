package in.bravebex.video.models;

import android.graphics.Bitmap;

/**
 * A video source plugin. type tells how it opens: "list" shows its videos, "categories" its
 * categories, "search" asks for keywords first. format lists what its videos are, e.g.
 * "spherical" or "3d".
 */
public class PluginItem {
    public String id;
    public String type;
    public String name;
    public String title;
    public Bitmap icon;
    public String[] format;
}
