/*
 * Checks DateUtils, ChineseNumberFormatter, DistanceUtil and StringUtils, each through small
 * worked cases that probe boundaries: zero and negative input, birthdays falling today or
 * tomorrow, zeros inside numbers, null strings and missing GPS.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.bean.KeyCarInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date, number, distance and string rules that the list, detail and statistics screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void dateRules() {
        // A time of 0 or below formats as "", not as a date.
        assertEquals("", DateUtils.formatMillis(DateUtils.DATE_FORMAT, 0));
        assertEquals("", DateUtils.formatMillis(DateUtils.DATE_FORMAT, -1));
        // 3725000 ms is 62 min 5 s. Only minutes modulo 60 and seconds are shown, so the result is
        // "02:05".
        assertEquals("02:05", DateUtils.formatDuration(3725000));
        assertEquals("魔羯座", DateUtils.getZodiacSign(1, 19));
        // Jan 19 and Jan 20 sit on either side of a sign boundary, and Dec 22 checks the year
        // wrap.
        assertEquals("水瓶座", DateUtils.getZodiacSign(1, 20));
        assertEquals("魔羯座", DateUtils.getZodiacSign(12, 22));
        Calendar at = Calendar.getInstance();
        at.set(2026, Calendar.DECEMBER, 14, 8, 30, 0);
        // A null pattern falls back to "yyyy-MM-dd HH:mm:ss", and toDate reads a millisecond
        // string back to the same instant.
        assertEquals("2026-12-14 08:30:00", DateUtils.formatDate(null, at.getTime()));
        assertEquals("2026-12-14 08:30:00", DateUtils.formatDate(null, DateUtils.toDate(String.valueOf(at.getTimeInMillis()))));

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR) - 30;
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // A birthday falling today counts the full 30 years.
        assertEquals(30, DateUtils.getAge(year, month, day));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // With the birthday tomorrow the year is not complete yet, so the age is 29.
        assertEquals(29, DateUtils.getAge(tomorrow.get(Calendar.YEAR) - 30, tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH)));
        // A birth date in the future gives 0, never a negative age.
        assertEquals(0, DateUtils.getAge(today.get(Calendar.YEAR) + 1, 1, 1));
    }

    @Test
    public void chineseNumbers() {
        assertEquals("零", ChineseNumberFormatter.format(0));
        assertEquals("十五", ChineseNumberFormatter.format(15));
        // A skipped place inserts one 零: 105 reads as one hundred, zero, five, and 10010 as one
        // ten-thousand, zero, one ten.
        assertEquals("一百零五", ChineseNumberFormatter.format(105));
        assertEquals("一万零一十", ChineseNumberFormatter.format(10010));
        assertEquals("一亿", ChineseNumberFormatter.format(100000000));
        // Passing true switches to the formal digit characters.
        assertEquals("壹千贰百叁十肆", ChineseNumberFormatter.format(1234, true));
    }

    @Test
    public void distanceBetweenPoints() {
        // One degree of longitude along the equator is about 111198 m, with a 5 m tolerance.
        assertEquals(111198, DistanceUtil.distance(0, 0, 1, 0), 5);
        assertEquals(0, DistanceUtil.distance(116.4, 39.9, 116.4, 39.9), 0.001);
        // The plain overload takes longitude then latitude, while LatLng takes latitude then
        // longitude; both give the same distance.
        assertEquals(DistanceUtil.distance(116.40, 39.90, 116.41, 39.91),
                DistanceUtil.distance(new LatLng(39.90, 116.40), new LatLng(39.91, 116.41)), 0.001);
    }

    @Test
    public void stringRules() {
        assertEquals("12", StringUtils.stripZeroSuffix("12.00"));
        // Only a ".00" suffix is stripped; any other input, null included, gives "".
        assertEquals("", StringUtils.stripZeroSuffix("12.50"));
        assertEquals("", StringUtils.stripZeroSuffix(null));
        assertEquals("ab", StringUtils.concat("a", "b"));
        // A null part is treated as empty.
        assertEquals("b", StringUtils.concat(null, "b"));

        assertEquals(2, StringUtils.getCarOnlineStatus(null));
        KeyCarInfo car = new KeyCarInfo();
        car.isBindGps = 0;
        car.isOnline = true;
        // Without GPS bound the status is 2, the same as for a null car, even when the car is
        // online.
        assertEquals(2, StringUtils.getCarOnlineStatus(car));
        car.isBindGps = 1;
        // With GPS bound the status is 0 online and 1 offline.
        assertEquals(0, StringUtils.getCarOnlineStatus(car));
        car.isOnline = false;
        assertEquals(1, StringUtils.getCarOnlineStatus(car));
    }
}
