package com.torvotro.medicineAssistant.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** yyyy-MM-dd HH:mm:ss */
	public static String format(Date date) {
		// A fresh SimpleDateFormat per call, so threads never share one. Formatting uses the
		// default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** yyyy-MM-dd */
	public static String formateToDay(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** yyyy-MM-dd HH:mm */
	public static String formateToMinute(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public static Date now() {
		return new Date();
	}

	/** 解析yyyy-MM-dd HH:mm:ss，时分秒可不补零，如"2015-06-01 8:5:00" */
	public static Date parseWithSecond(String str) throws ParseException {
		// Lenient parsing accepts unpadded fields. Text that does not fit the pattern throws
		// ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
	}
}
