/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): the places of a category
 * around a point, nearest first (web service v3/place/around).
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.WebService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        final String keywords;
        final String category;
        final String city;

        public Query(String keywords, String category, String city) {
            this.keywords = keywords;
            this.category = category;
            this.city = city;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        Map<String, String> params = new HashMap<>();
        params.put("keywords", query.keywords);
        params.put("types", query.category);
        params.put("city", query.city);
        // With no bound set, bound is null here and this line throws; the SDK's PoiSearch instead
        // runs a plain keyword search in the city.
        params.put("location", WebService.location(bound.center));
        params.put("radius", String.valueOf(bound.radius));
        WebService.get("v3/place/around", params, new WebService.Answer() {
            @Override
            public void onAnswer(JsonElement data, int code) {
                ArrayList<PoiItem> pois = new ArrayList<>();
                for (int i = 0; data != null && i < data.getAsJsonArray().size(); i++) {
                    JsonObject place = data.getAsJsonArray().get(i).getAsJsonObject();
                    pois.add(new PoiItem(place.get("name").getAsString(), place.get("address").getAsString()));
                }
                if (listener != null) {
                    listener.onPoiSearched(data == null ? null : new PoiResult(pois), code);
                }
            }
        });
    }
}
