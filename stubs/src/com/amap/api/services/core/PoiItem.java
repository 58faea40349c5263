/*
 * Part of the small stand-in for the AMap search SDK (see WebService): a place found by PoiSearch.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;

    /**
     * Unlike AMap's PoiItem, this holds no id or point.
     */
    public PoiItem(String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    /** The place's address. */
    public String getSnippet() {
        return snippet;
    }
}
