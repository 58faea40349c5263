/*
 * Part of the small stand-in for the AMap search SDK (see WebService): the result code the app
 * compares with.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
