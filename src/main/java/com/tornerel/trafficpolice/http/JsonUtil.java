/*
 * Gson and org.json helpers that never throw. Every failure is printed and mapped to a fallback:
 * null from fromJson, "" from toJson and the key lookup, and an empty JSONArray from toJSONArray.
 * A new Gson is built on each call.
 */
package com.tornerel.trafficpolice.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import org.json.JSONArray;

public class JsonUtil {
    /**
     * 将json转换为对象
     */
    public static <T> T fromJson(String json, Class<T> classObj) {
        Gson gson = new Gson();
        T obj = null;
        try {
            // Returns null both for bad JSON and for a JSON null input, so callers cannot tell the
            // two apart.
            obj = gson.fromJson(json, classObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static <T> T fromJson(String json, Type type) {
        Gson gson = new Gson();
        T obj = null;
        try {
            // Use this overload for generic targets such as HttpResult<List<X>>, where a Class
            // object would lose the type argument.
            obj = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static String toJson(Object object) {
        Gson gson = new Gson();
        String json = "";
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gson returns the text "null" for a null object, so the empty-string guard is defensive.
        return json == null ? "" : json;
    }
    public static JSONArray toJSONArray(String json) {
        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On malformed input the caller gets an empty array instead of null. For example, "abc"
        // gives [].
        return array == null ? new JSONArray() : array;
    }

    /**
     * 获取json的数据
     */
    public static String getJsonStringValueAsObject(String jsonString, String key) {
        String result = "";
        try {
            JsonElement jsonElement = new JsonParser().parse(jsonString);
            // For {"a":1} and key "a" this returns "1". A missing key makes get return null, which
            // throws and yields "". A nested object or array value also throws in getAsString and
            // yields "".
            result = jsonElement.getAsJsonObject().get(key).getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result == null ? "" : result;

    }
}
