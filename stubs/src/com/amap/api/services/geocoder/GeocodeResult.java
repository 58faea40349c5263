/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): the listener's type for
 * address-to-point results, which the app doesn't ask for.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
