/*
 * Formats timestamps as text for lists and messages, and checks whether one time lies within a
 * span of another. Each format call builds its own SimpleDateFormat in the device time zone, so no
 * formatter is shared between threads. Same-day and yesterday checks compare calendar fields, not
 * 24-hour windows.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.IportalApp;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化与时间范围判断。
 * A range check "last within N minutes of now" holds for 0 <= now - last < N minutes, so a time in
 * the future (clock changed) counts as out of range and the caller refreshes.
 */
public class DateUtil {

	/**
	 * A long, so products such as minutes * MINUTE are computed in long arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L;
	/** 应用验证码的有效时长（分钟） */
	private static final int VALID_CODE_MINUTES = 20;

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static String convertDateToString(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	public static Date convertLongToDate(long time) {
		return new Date(time);
	}

	public static String convertLongToDateString(long time) {
		return convertDateToString(new Date(time));
	}

	public static String convertLongToDateStringDd(long time) {
		return format("yyyy-MM-dd", new Date(time));
	}

	public static String getDateMinuteStr(long time) {
		return format("HH:mm", new Date(time));
	}

	public static String getDateSimpleStr(long time) {
		return format("yyyy-MM-dd", new Date(time));
	}

	public static String getDateStr3(long time) {
		return format("yyyy-MM-dd HH:mm", new Date(time));
	}

	/** 提交时间：秒数 */
	public static long getSubTime(long time) {
		// Integer division drops the milliseconds, for example 1999 gives 1.
		return time / 1000;
	}

	/** 刷新时间（convertDateToString 的结果）的友好显示 */
	public static String getDateStr(String dateString) {
		Date date;
		try {
			// Only text in the convertDateToString pattern parses; anything else is returned
			// unchanged.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateString);
		} catch (ParseException e) {
			return dateString;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// For example, a diff of 90 seconds gives 90000 / 60000 = 1, shown as "1分钟前". A time in
		// the future skips both branches and gets the full message format.
		if (diff >= 0 && diff < MINUTE) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * MINUTE) {
			return diff / MINUTE + "分钟前";
		}
		return getDateStr2(date);
	}

	/** 消息时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd HH:mm" */
	public static String getDateStr2(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Compares year and day of year in the default time zone, so 23:59 and 00:01 are different
		// days.
		if (isInSameDay(now.getTimeInMillis(), date.getTime())) {
			return format("HH:mm", date);
		}
		Calendar yesterday = Calendar.getInstance();
		// Subtracting one calendar day also works across month and year ends.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isInSameDay(yesterday.getTimeInMillis(), date.getTime())) {
			return "昨天 " + format("HH:mm", date);
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format("MM-dd HH:mm", date);
		}
		return format("yyyy-MM-dd HH:mm", date);
	}

	public static boolean isInMinutes(long last, long now, int minutes) {
		long diff = now - last;
		// The bound is exclusive: a time exactly 10 minutes old is not within 10 minutes.
		return diff >= 0 && diff < minutes * MINUTE;
	}

	public static boolean isInTenMinutes(long last) {
		return isInMinutes(last, System.currentTimeMillis(), 10);
	}

	public static boolean isInTwentyMinutes(long last) {
		return isInMinutes(last, System.currentTimeMillis(), 20);
	}

	public static boolean isInThreetyMinutes(long last) {
		return isInMinutes(last, System.currentTimeMillis(), 30);
	}

	/** 两条消息相隔不到15分钟（先后不论） */
	public static boolean isInFifteenMinutes(long first, long second) {
		// The absolute value makes the order of the two times irrelevant.
		return Math.abs(second - first) < 15 * MINUTE;
	}

	/** 相隔不到24小时（先后不论） */
	public static boolean isInOneDay(long first, long second) {
		return Math.abs(second - first) < 24 * 60 * MINUTE;
	}

	public static boolean isInSameDay(long first, long second) {
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(first);
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(second);
		// Both fields must match, so the same day of the year in different years is not the same
		// day.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** 应用验证码是否仍在有效期内（签发后20分钟；时间戳可为秒或毫秒） */
	public static boolean isValidTimeStamp(Context context, IportalApp app) {
		JSONObject code = SettingManager.getValidCode(context, app);
		// No stored code means not valid.
		if (code == null) {
			return false;
		}
		long stamp;
		try {
			// A missing key gives "", which fails to parse and counts as not valid.
			stamp = Long.parseLong(code.optString("iportal.timestamp", "").trim());
		} catch (NumberFormatException e) {
			return false;
		}
		// Values below this threshold are taken as seconds. A ten-digit stamp such as 1500000000
		// is scaled by 1000; a thirteen-digit millisecond value is left as is.
		if (stamp < 100000000000L) {
			stamp *= 1000;
		}
		// Valid from issue until just under 20 minutes later; a stamp ahead of the clock counts as
		// not valid.
		return isInMinutes(stamp, System.currentTimeMillis(), VALID_CODE_MINUTES);
	}
}
