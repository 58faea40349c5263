/*
 * String helpers for display: trimming a ".00" suffix, null-tolerant concatenation, and mapping a
 * key car's GPS binding and online flag to a status code.
 */
package app.util;

import android.text.TextUtils;

import com.tornerel.trafficpolice.bean.KeyCarInfo;

/**
 * @description : 字符串帮助类
 */
public class StringUtils {
    /**
     * 去除字符串结尾的".00"，不以".00"结尾时返回空字符串
     */
    public static String stripZeroSuffix(String toFormat) {
        if (!TextUtils.isEmpty(toFormat) && toFormat.endsWith(".00")) {
            // "12.00" becomes "12".
            return toFormat.substring(0, toFormat.length() - 3);
        }
        return "";
    }

    /**
     * 连接字符串
     */
    public static String concat(String first, String second) {
        // Null or empty parts are skipped, so two empty parts give "".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            sb.append(second);
        }
        return sb.toString();
    }

    /**
     * 0在线 1离线 2未安装
     */
    public static int getCarOnlineStatus(KeyCarInfo keyCarInfos) {
        if(keyCarInfos == null) {
            return 2;
        }
        // GPS binding is checked before the online flag, so an unbound car reports 2 even when
        // isOnline is true.
        if (keyCarInfos.isBindGps == 0) {//未绑定GPS
            return 2;
        }
        if (!keyCarInfos.isOnline) {
            return 1;
        } else {
            return 0;
        }
    }
}
