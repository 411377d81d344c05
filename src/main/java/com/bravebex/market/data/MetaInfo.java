package com.bravebex.market.data;

/**
 * one entry of a store page's metadata section: the label shown, the itemprop that names the
 * entry, and the entry's value as HTML
 */
public class MetaInfo {
    private final String label;
    private final String key;
    private final String value;

    public MetaInfo(String label, String key, String value) {
        this.label = label;
        this.key = key;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
