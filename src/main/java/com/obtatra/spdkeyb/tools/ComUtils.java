package com.obtatra.spdkeyb.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComUtils {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static boolean StrIsEmpty(String str) {
		return str == null || str.equals("");
	}

	// 把服务器文字中的\\uXXXX转成字符，其他文字不变
	public static String unicodeToString(String str) {
		Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	// 文字中的数字为毫秒(isSecond为false)或秒；返回的日期文字形式为yyyy-MM-dd
	public static Date strToDate(String time, boolean isSecond) {
		long value = Long.parseLong(time.trim());
		return new java.sql.Date(isSecond ? value * 1000 : value);
	}

	public static String dateToStr(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static String transformDate(long millis) {
		return dateToStr(new Date(millis));
	}
}
