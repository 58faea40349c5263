/*
 * Regex checks for plate, mobile and ID numbers, plus a dialer launcher; the ID check adds a
 * checksum test after the pattern match. Every check returns false for null or empty input.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * @description : 车牌号、手机号、身份证号校验及拨号
 */
public class PhoneUtils {

    /**
     * 车牌号：省份简称 + 字母 + 5位字母数字（末位可为学/警/港/澳），新能源为6位；字母不含I、O
     */
    private static final Pattern CAR_NO = Pattern.compile(
            "^[京津沪渝苏浙豫粤川陕冀辽吉皖闽鄂湘鲁晋黑赣贵甘桂琼云青蒙藏宁新][A-HJ-NP-Z]"
                    + "([A-HJ-NP-Z0-9]{4}[A-HJ-NP-Z0-9学警港澳]|[A-HJ-NP-Z0-9]{6})$");

    /**
     * 手机号：1开头的11位数字
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 身份证号：17位数字 + 校验位（数字或X）
     */
    private static final Pattern ID_CARD_NUMBER = Pattern.compile("^\\d{17}[\\dX]$");

    /**
     * Weights for the first 17 ID digits, in order; ID_CARD_CHECK_CODES is indexed by the weighted
     * sum mod 11.
     */
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CARD_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 是否为有效车牌号
     */
    public static boolean isCarNo(String carNo) {
        // Matching is case-sensitive, so a lower-case letter fails. "京A12345" passes as province,
        // A, four characters, then 5. An eighth character is accepted only through the
        // six-character branch.
        return !TextUtils.isEmpty(carNo) && CAR_NO.matcher(carNo).matches();
    }

    /**
     * 是否为有效手机号
     */
    public static boolean isPhoneNumber(String phone) {
        // Requires eleven digits starting with 1 and a second digit from 3 to 9; spaces and a
        // country code are not allowed.
        return !TextUtils.isEmpty(phone) && PHONE_NUMBER.matcher(phone).matches();
    }

    /**
     * 是否为有效身份证号（18位，校验末位）
     */
    public static boolean isIdCardNumber(String idNo) {
        if (TextUtils.isEmpty(idNo) || !ID_CARD_NUMBER.matcher(idNo).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The pattern guarantees the first 17 characters are digits, so subtracting '0' gives
            // 0 to 9.
            sum += (idNo.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // The remainder picks the expected last character. A sum of 189 gives 189 % 11 = 2, so the
        // last character must be X; a lower-case x has already failed the pattern.
        return idNo.charAt(17) == ID_CARD_CHECK_CODES[sum % 11];
    }

    /**
     * 打开拨号界面
     */
    public static void call(Context context, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the number is not
        // validated here.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (!(context instanceof Activity)) {
            // A non-activity context has no task to start into, so NEW_TASK is added.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
