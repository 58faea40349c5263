package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	// 默认的时间格式（年-月-日 时:分:秒）
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// 年-月-日
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	// 时:分:秒
	public static final String TIME_FORMAT = "HH:mm:ss";
	// 时:分
	public static final String HOUR_MINUTE_FORMAT = "HH:mm";
	// 月-日 时:分
	public static final String MONTH_DAY_TIME_FORMAT = "MM-dd HH:mm";
	// 年.月.日
	public static final String DOT_DATE_FORMAT = "yyyy.MM.dd";
	// 年月日
	public static final String CHINESE_DATE_FORMAT = "yyyy年MM月dd日";
	// 年月日 时分秒
	public static final String CHINESE_DATE_TIME_FORMAT = "yyyy年MM月dd日 HH:mm:ss";

	// 年-月-日 时：分
	public static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
	// 年/月/日 时：分
	public static final String SLASH_DATE_MINUTE_FORMAT = "yyyy/MM/dd HH:mm";

	/**
	 * 格式化日期
	 *
	 * @param format
	 *            日期格式化的格式
	 * @param millis
	 *            日期的毫秒数
	 * @return 返回格式化后的日期字符串，若<=0，返回空字符串
	 * @throws IllegalArgumentException
	 *             if the given pattern is invalid
	 */
	public static final String formatMillis(String format, long millis) {
		// Zero and negative millis both give "", so a 0 from parseToMillis formats as empty rather
		// than as the epoch.
		if (millis <= 0)
			return "";

		return new SimpleDateFormat(format).format(new Date(millis));
	}


	private DateUtils() {
	}

	// 星座数组
	private static String[] AStrology = new String[] { "魔羯座", "水瓶座", "双鱼座",
			"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座",
			"魔羯座" };

	// 每月中下一个星座开始的日期，如：1月20号起为水瓶座
	private static int[] sConst_Arr = new int[] { 20, 19, 21, 20, 21, 22, 23,
			23, 23, 24, 23, 22 };

	/**
	 * 根据日期返回对应的星座
	 * 
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getZodiacSign(int month, int day) {
		// 在星座数组中存储的星座下标
		int index = month - 1;
		// 如果输入的天数小于该月的分界日期，则返回该月前段的星座，否则返回下一个星座
		return day < sConst_Arr[index] ? AStrology[index] : AStrology[index + 1];
	}

	/**
	 * 根据出生日期获取年龄
	 *
	 * @param birthYear
	 *            出生年
	 * @param birthMonth
	 *            出生月
	 * @param birthDay
	 *            出生日
	 * @return 返回年龄，错误情况下返回 0
	 */
	public static int getAge(int birthYear, int birthMonth, int birthDay) {
		Calendar c = Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);
		int currentMonth = c.get(Calendar.MONTH) + 1;
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		int age = currentYear - birthYear;
		// A birthday not yet reached this year takes one off the year difference: born month 6 day
		// 15, with today month 6 day 14, gives difference minus 1.
		if (currentMonth <= birthMonth) {
			if (currentMonth == birthMonth) {
				if (currentDay < birthDay) {
					age--;
				}
			} else {
				age--;
			}
		}
		// A birth year in the future would give a negative age, which is clamped to 0.
		return age < 0 ? 0 : age;


	}

	/**
	 * 获取当前日期和时间字符串，"yyyy-MM-dd HH:mm:ss"
	 * 
	 * @return
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
		return format.format(new Date());
	}

	/**
	 * 按照传入的格式输出当前时间的日期
	 * 
	 * @param format
	 *            SimpleDateFormat格式
	 * @return
	 */
	public static String formatCurrentTime(String format) {
		// 按照输入的格式，显示当前时间的日期
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// 获取当前的时间
		return sdf.format(new Date());
	}

	/**
	 * 将毫秒时间戳转化为 HH:mm:ss
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String formatTimeOfDay(String timestamp) {

		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		// 类似：11:00:00
		return sdf.format(toDate(timestamp));
	}

	/**
	 * 格式化时间，将时间戳转化为yyyy-mm-dd HH:mm:ss
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String formatDateTime(String timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		// 类似：2016-05-20 11:00:00
		return sdf.format(toDate(timestamp));
	}

	/**
	 * 将时间戳转化为日期
	 * 
	 * @param timestamp
	 *            时间戳
	 * @param format
	 *            日期格式
	 * @return
	 */
	public static String formatTimestamp(String timestamp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(toDate(timestamp));
	}

	/**
	 * 将timestamp转化成 yyyy-mm-dd HH:mm
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String formatDateMinute(String timestamp) {
		return formatTimestamp(timestamp, DATE_MINUTE_FORMAT);

	}

	/**
	 * 获取昨天的日期"yyyy-MM-dd"
	 * 
	 * @return
	 */
	public static String getYesterdayDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		Date date = c.getTime();
		return sdf.format(date);
	}

	/**
	 * 基于当前时间的之后几秒钟所对应的时间数值
	 * 
	 * @param time
	 *            秒 的字符串
	 * @return 时间数值
	 */
	public static long getTimeAfterSeconds(String time) {
		Calendar calendar = Calendar.getInstance();
		int minute = calendar.get(Calendar.SECOND);
		int afterSeconds = Integer.valueOf(time);
		// Calendar is lenient by default, so a sum past 59 rolls into the following minutes:
		// second 50 plus 30 gives second 20 of the next minute.
		calendar.set(Calendar.SECOND, minute + afterSeconds);
		return calendar.getTimeInMillis();
	}

	/**
	 * 将时间转化为毫秒形式
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static long parseToMillis(String date, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date parse = sdf.parse(date);
			return parse.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is returned both for parse failures and for the epoch itself.
		return 0;
	}

	/**
	 * 通过时间戳 获取时间，解析失败时返回当前时间
	 * 
	 * @param paramsTime
	 *            string 时间
	 * @return
	 */

	public static Date toDate(String paramsTime) {
		// Starts as the current time and is kept when the string is null or not a long, so callers
		// never get null and cannot tell a bad input from "now".
		Date mDate = new Date();
		try {
			mDate.setTime(Long.parseLong(paramsTime.trim()));
		} catch (Exception e) {

		}
		return mDate;
	}

	/**
	 * 将毫秒数格式化为 mm:ss
	 * 
	 * @param millis
	 * @return
	 */
	public static String formatDuration(int millis) {
		// 毫秒数当成分秒显示
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		// With GMT+0 the millis are formatted as elapsed time, not local clock time. Only minutes
		// and seconds are shown, so 3,725,000 ms (1 h 2 min 5 s) gives "02:05".
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		try {
			return format.format(millis);
		} catch (Exception e) {
			return "00:00";
		}
	}

	/**
	 * 将date对象格式化
	 * 
	 * @param formart
	 *            默认"yyyy-MM-dd HH:mm:ss"
	 * @param date
	 * @return
	 */
	public static String formatDate(String formart, Date date) {
		if (date == null) {
			return "";
		}
		// A null or empty pattern falls back to the same pattern as DATE_TIME_FORMAT.
		if (formart == null || formart.equals("")) {
			formart = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formart);
		return sdf.format(date);
	}
}
