package com.zalvovan.bnsmw.data;

import java.util.Map;

/**
 * One emoticon set as MetaDataManager keeps it (its emoticonSet row and the set's meta values); the
 * emoticon popup reads its name, its number of emoticons and its meta values.
 */
public class EmoticonSet {
    private String name;
    private int version;
    private int order;
    private String downloadUrl;
    private int total;
    private Map<String, String> meta;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The number of emoticons in the set, which the popup reads.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the map as it was set, and null until setMeta is called.
     */
    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }
}
