/*
 * Turns a long or int into a Chinese numeral string, in everyday or financial digit characters.
 * format walks the decimal digits from the most significant, writing each digit with 十/百/千 inside
 * a four-digit group, and asks getUnit for the 万/亿/兆 suffix at group boundaries.
 */
package app.util;

/**
 * 阿拉伯数字转中文
 */

public class ChineseNumberFormatter {

    /**
     * 数字单位
     */
    private static final String[] UNIT_LARGE = {"", "万", "亿", "兆"};

    /**
     * Indexed by the place within a four-digit group, that is pos % 4, so index 0 adds nothing.
     */
    private static final String[] UNIT_SMALL = {"", "十", "百", "千"};
    /**
     * 数字
     */
    private static final char[] DIGITS_SIMPLE = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
    /**
     * 财务专用汉字
     */
    private static final char[] DIGITS_FORMAL = {'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};


    public static String format(long num, boolean traditional) {
        final char[] digits = traditional ? DIGITS_FORMAL : DIGITS_SIMPLE;
        if (num == 0) {
            return String.valueOf(digits[0]);
        }

        String val = String.valueOf(num);
        char[] valArr = val.toCharArray();
        int valLen = val.length();

        StringBuffer sb = new StringBuffer();
        int zeroNum = 0;
        for (int i = 0; i < valLen; ++i) {
            int n = Integer.parseInt(String.valueOf(valArr[i]));

            int pos = valLen - i - 1;
            int posMod4 = pos % 4;
            if (n == 0) {
                ++zeroNum;
                // A group boundary gets its large unit unless the whole group was zeros; at pos 8
                // and 16 it still gets 亿/兆 after up to seven zeros, so 1000000000000 gives 一万 and
                // then 亿, that is 一万亿.
                if (posMod4 == 0 && zeroNum < 4 || pos % 8 == 0 && zeroNum < 8) {
                    sb.append(getUnit(pos));
                    zeroNum = 0;
                }
            } else {
                // A run of zeros collapses to one 零, written only when a nonzero digit follows:
                // 10010 gives 一万零一十, and trailing zeros add nothing.
                if (zeroNum > 0) {
                    sb.append(digits[0]);
                }
                zeroNum = 0;

                if (posMod4 == 0) {   // 个位、万位、亿位等，带大单位
                    sb.append(digits[n] + UNIT_SMALL[posMod4] + getUnit(pos));
                } else {
                    // A leading 1 in the tens place drops the 一, so 15 gives 十五 while 115 gives
                    // 一百一十五.
                    if ((posMod4 == 1) && (i == 0) && (n == 1)) {
                        sb.append(UNIT_SMALL[posMod4]);
                    } else {
                        sb.append(digits[n] + UNIT_SMALL[posMod4]);
                    }
                }
            }
        }

        return sb.toString();
    }

    public static String format(long num) {
        return format(num, false);
    }

    public static String format(int num, boolean traditional) {
        return format((long) num, traditional);
    }

    public static String format(int num) {
        return format(num, false);
    }

    /**
     * pos 4 and 12 give 万, pos 8 gives 亿, pos 16 gives 兆 and pos 0 gives an empty suffix.
     */
    private static String getUnit(int pos) {
        int d = pos / 4;
        String unit = UNIT_LARGE[d % 2];
        if (pos % 8 == 0 && pos > 0) {
            unit += UNIT_LARGE[d / 2 + 1];
        }
        return unit;
    }

}
