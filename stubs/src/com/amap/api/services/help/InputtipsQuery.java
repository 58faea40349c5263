/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): what is typed, in a city.
 */
package com.amap.api.services.help;

/**
 * Lacks the SDK's setType and setLocation.
 */
public class InputtipsQuery {
    final String keyword;
    final String city;
    boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    /** Only places in the city. */
    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
