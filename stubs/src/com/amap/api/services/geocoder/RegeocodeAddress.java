/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): the address of a point.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    /**
     * Unlike the SDK's class, this holds no province, city or other parts.
     */
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
