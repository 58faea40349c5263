/*
 * Wraps Gson for converting between JSON and beans. Parsing and toJsonString honour only @Expose
 * fields, while toJson serializes every field. Subclasses inherit toJsonString, which toJsonArray
 * calls on each list element that is a GsonHelper.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * gson解析json封装类
 */
public class GsonHelper {

    /**
     * 将json解析成javabean对象list，解析出错时返回已解析的部分
     */
    public static <T> List<T> parseList(String json, Class<T> cls) {
        // Stays null for empty input or when the outer array fails to parse; a later failure
        // returns the elements parsed so far.
        List<T> l = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                l = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is fetched as a string and handed to a fresh Gson instance on
                    // its own.
                    String obj = jsonArray.getString(i);
                    l.add(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(obj, cls));
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return l;
    }

    public static <T> T parseObject(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, cls);
        } catch (JsonSyntaxException e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * javabean 转 json
     */
    public static String toJson(Object o) {
        return new Gson().toJson(o);
    }


    /**
     * 将list中的GsonHelper对象逐个转json，组成json数组字符串
     */
    public static String toJsonArray(List<?> extend) {
        if (extend == null || extend.size() <= 0) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (Object o : extend) {
            // Non-GsonHelper elements are skipped, and each accepted one is put as a JSON string,
            // so the array holds quoted strings rather than nested objects.
            if (GsonHelper.class.isAssignableFrom(o.getClass())) {
                String json = ((GsonHelper) o).toJsonString();
                if (json != null) {
                    array.put(json);
                }
            }
        }

        return array.toString();
    }


    public String toJsonString() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this, this.getClass());
    }

    public static boolean isNotEmpty(List list) {
        return list != null && !list.isEmpty();
    }

}
