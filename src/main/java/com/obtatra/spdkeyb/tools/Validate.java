package com.obtatra.spdkeyb.tools;

public class Validate {

	// 大陆手机号：11位，1开头，第二位3-9
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	// 去掉空格、制表符、回车和换行
	public static String replaceBlank(String str) {
		return str == null ? "" : str.replaceAll("[ \\t\\r\\n]", "");
	}
}
