/*
 * Turns a date into a Chinese relative label by its distance from the current clock, falling back
 * to a plain calendar date.
 */
package com.torvotro.medicineAssistant.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 相对时间：刚刚、N分钟前、N小时前、昨天、N天前，30天及以上显示日期
 */
public class RelativeDateFormat {
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String format(Date date) {
		long delta = System.currentTimeMillis() - date.getTime();
		// A future date gives a negative delta, so it also shows 刚刚.
		if (delta < MINUTE) return "刚刚";
		if (delta < HOUR) return delta / MINUTE + "分钟前";
		if (delta < DAY) return delta / HOUR + "小时前";
		if (delta < 2 * DAY) return "昨天";
		// Integer division truncates: 47 hours gives 昨天, and 50 hours gives 2天前.
		if (delta < 30 * DAY) return delta / DAY + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
