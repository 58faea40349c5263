/*
 * Reads, writes and clears values in the single private preferences file PREFS_NAME, and
 * round-trips LocationAddress objects as JSON through GsonHelper. putValue and getValue pick the
 * typed SharedPreferences call from the runtime type of the value or default, so a key must be
 * read back with a default of the type it was written with. Writes go through apply and return
 * before reaching disk. The KEY_ constants name the entries that other code stores.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

import com.tornerel.trafficpolice.bean.LocationAddress;

/**
 * SharedPreferences 读写工具
 */
public class SharedPrefsUtil {

    private SharedPrefsUtil() {
    }

    /**
     * A null address is ignored rather than clearing the key; removeValue does the clearing.
     */
    public static void saveLocationAddress(Context context, LocationAddress address, String key) {
        if (address == null) {
            return;
        }
        String tmp = GsonHelper.toJson(address);
        putValue(context, key, tmp);
    }

    public static LocationAddress getLocationAddress(Context context, String key) {
        // The empty-string default makes getValue take the getString path, so a missing key
        // returns "" and parseObject turns that into null.
        String s = (String) SharedPrefsUtil.getValue(context, key, "");
        Logger.log("Obj " + s + " ss");
        // Stored text with a JSON syntax error also gives null, through parseObject's catch.
        if (s != null) {
            return GsonHelper.parseObject(s, LocationAddress.class);
        }
        return null;
    }

    /**
     * Every method here uses this one file name in MODE_PRIVATE; changing it leaves all previously
     * stored values unread.
     */
    public static final String PREFS_NAME = "share_data";

    /**
     * 存入值
     *
     * @param context 上下文
     * @param key     键
     * @param object  值
     */
    public static void putValue(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Types outside this list fall to toString and are stored as strings, so they must be read
        // back with a String default; a null object throws at toString.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        // EditorCompat applies the edit asynchronously; readers in this process see the new value
        // at once.
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }


    /**
     * 获取
     *
     * @param context 上下文
     * @param key     键
     * @return 值
     */
    public static Object getValue(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default's type chooses the getter; if the key holds a different type,
        // SharedPreferences throws ClassCastException. A null or unsupported default returns null
        // without reading.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes only this key, and like putValue the change is applied asynchronously.
        editor.remove(key);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    /**
     * Callers elsewhere store entries under the keys below in PREFS_NAME; each value is the name
     * on disk, so renaming one loses data saved under the old name.
     */
    public static final String KEY_HAS_SPLASH = "has_splash";

    /**
     * Each scene pairs a HANDLE key with an ADDRESS key. Some values are lower-case and some
     * upper-case, and the stored name is the string itself, so the case must match exactly.
     */
    public static final String KEY_LOCATION_HANDLE_ENTRY = "location_handle_entry";//入口水印
    public static final String KEY_LOCATION_HANDLE_MOTUO = "location_handle_motuo";

    public static final String KEY_LOCATION_ADDRESS_ENTRY = "location_address_entry";
    public static final String KEY_LOCATION_ADDRESS_MOTUO = "location_address_motuo";

    public static final String KEY_LOCATION_HANDLE_BAN = "location_handle_ban";//禁令水印
    public static final String KEY_LOCATION_ADDRESS_BAN = "location_address_ban";
    public static final String KEY_LOCATION_HANDLE_BAN_BREAK = "location_handle_ban_break";//禁令水印
    public static final String KEY_LOCATION_ADDRESS_BAN_BREAK = "location_address_ban_break";

    public static final String KEY_LOCATION_HANDLE_PARK = "location_handle_park";//违停水印
    public static final String KEY_LOCATION_ADDRESS_PARK = "location_address_park";

    public static final String KEY_LOCATION_HANDLE_DIRECTION = "location_handle_direction";//方向盘水印
    public static final String KEY_LOCATION_ADDRESS_DIRECTION = "location_address_direction";//方向盘水印
    public static final String KEY_LOCATION_HANDLE_LINE = "location_handle_line";//方向盘专户水印
    public static final String KEY_LOCATION_ADDRESS_LINE = "location_address_line";//方向盘专户水印

    public static final String KEY_LOCATION_HANDLE_COURIER = "LOCATION_HANDLE_COURIER";
    public static final String KEY_LOCATION_ADDRESS_COURIER = "LOCATION_ADDRESS_COURIER";


    public static final String KEY_LOCATION_HANDLE_LOCK = "location_handle_lock";//违停锁水印
    public static final String KEY_LOCATION_ADDRESS_LOCK = "location_address_lock";//违停锁水印

    public static final String KEY_LOCATION_HANDLE_DIRECTION_TRUCK = "location_handle_direction_truck";//货车方向盘水印
    public static final String KEY_LOCATION_ADDRESS_DIRECTION_TRUCK = "location_address_direction_truck";//货车方向盘水印
    public static final String KEY_LOCATION_HANDLE_FORENSIC = "LOCATION_HANDLE_FORENSIC";
    public static final String KEY_LOCATION_ADDRESS_FORENSIC = "LOCATION_ADDRESS_FORENSIC";

    public static final String KEY_IS_FIRST = "is_first";
    public static final String KEY_EPOLICE_IS_SATELLITE = "epolice_is_satellite";

    public static final String KEY_UPLOAD_GPS_PATROL = "upload_gps_patrol";
    public static final String KEY_UPLOAD_GPS_OVER_TIME = "UPLOAD_GPS_OVER_TIME";

    public static final String KEY_AUTO_UPLOAD_MOTORBIKE = "AUTO_UPLOAD_MOTORBIKE";

    // 自动上报类型的sp key
    public static final String KEY_AUTO_UPLOAD_PARKED_QUICE = "AUTO_UPLOAD_PARKED_QUICE";
    public static final String KEY_AUTO_UPLOAD_PARKED_ACCIDENT = "AUTO_UPLOAD_PARKED_ACCIDENT";
    public static final String KEY_AUTO_UPLOAD_BAN_BREAK_TWICE = "AUTO_UPLOAD_BAN_BREAK_TWICE";
    public static final String KEY_AUTO_UPLOAD_BAN_BREAK_ONCE = "AUTO_UPLOAD_BAN_BREAK_ONCE";
    public static final String KEY_AUTO_UPLOAD_PARKED_TYPE_INFO = "AUTO_UPLOAD_PARKED_TYPE_INFO";
    public static final String KEY_AUTO_UPLOAD_PARKED_TYPE_LOCK = "AUTO_UPLOAD_PARKED_TYPE_LOCK";
    public static final String KEY_AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF = "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF";
    public static final String KEY_AUTO_UPLOAD_PARKED_TYPE_DEF = "AUTO_UPLOAD_PARKED_TYPE_DEF";

    public static final String KEY_USER_ACCOUNT = "user_account";//记录警号

    /**
     * 清空全部 shared 值
     */
    public static void clearAll(Context context) {
        // clear() empties the whole share_data file, including every key listed above, not just
        // the location entries.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }


}
