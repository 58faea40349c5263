/*
 * Part of the small stand-in for the AMap search SDK (see core.WebService): the places whose name or
 * address holds what is typed (web service v3/assistant/inputtips).
 */
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.WebService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int code);
    }

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        Map<String, String> params = new HashMap<>();
        params.put("keywords", query.keyword);
        params.put("city", query.city);
        params.put("citylimit", String.valueOf(query.cityLimit));
        WebService.get("v3/assistant/inputtips", params, new WebService.Answer() {
            @Override
            public void onAnswer(JsonElement data, int code) {
                List<Tip> tips = new ArrayList<>();
                for (int i = 0; data != null && i < data.getAsJsonArray().size(); i++) {
                    JsonObject place = data.getAsJsonArray().get(i).getAsJsonObject();
                    // Each Tip gets only a name, an address and a point in this stub, while the
                    // SDK's Tip also carries the POI id, district and adcode.
                    tips.add(new Tip(place.get("name").getAsString(), place.get("address").getAsString(),
                            WebService.point(place)));
                }
                if (listener != null) {
                    listener.onGetInputtips(tips, code);
                }
            }
        });
    }
}
