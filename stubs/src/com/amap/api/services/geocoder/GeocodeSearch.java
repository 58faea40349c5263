/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): the address of a point
 * (web service v3/geocode/regeo).
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.WebService;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        Map<String, String> params = new HashMap<>();
        params.put("location", WebService.location(query.point));
        params.put("radius", String.valueOf((int) query.radius));
        WebService.get("v3/geocode/regeo", params, new WebService.Answer() {
            @Override
            public void onAnswer(JsonElement data, int code) {
                if (listener != null) {
                    // The result's address holds only the formatted address in this stub, while
                    // the SDK's RegeocodeAddress also fills province, city, district and more.
                    listener.onRegeocodeSearched(data == null ? null : new RegeocodeResult(new RegeocodeAddress(
                            data.getAsJsonObject().get("formatted_address").getAsString())), code);
                }
            }
        });
    }
}
