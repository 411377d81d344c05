/*
 * Pairs a fixed key string with a replaceable Sprite icon.
 */
package in.bravebex.common.components;

public class KeyItem {
    public final String key;
    public Sprite icon;

    public KeyItem(String key, Sprite icon) {
        this.key = key;
        this.icon = icon;
    }
}
