package com.obtatra.spdkeyb.tools;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Encrypt {

	// 字符串的MD5，32位大写十六进制
	public static String getMD5(String str) {
		byte[] md = getMD5(str.getBytes(Charset.forName("UTF-8")));
		char[] hex = new char[md.length * 2];
		for (int i = 0; i < md.length; i++) {
			hex[i * 2] = NetInterface.HexEnum[(md[i] >> 4) & 0x0F];
			hex[i * 2 + 1] = NetInterface.HexEnum[md[i] & 0x0F];
		}
		return new String(hex);
	}

	// 原始16字节摘要
	public static byte[] getMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// 当前Unix秒数，4个字符，每个字符一个字节，高位在前
	public static String get4BTimeStamp() {
		long now = System.currentTimeMillis() / 1000;
		char[] ts = new char[4];
		for (int i = 0; i < 4; i++) {
			ts[i] = (char) ((now >> (8 * (3 - i))) & 0xFF);
		}
		return new String(ts);
	}

	// 当前本地时间，7个字符：年-2000、月、日、时、分、秒、星期(1周一…7周日)
	public static String get7BTimeStamp() {
		Calendar c = Calendar.getInstance();
		int week = c.get(Calendar.DAY_OF_WEEK) - 1;
		char[] ts = {(char) (c.get(Calendar.YEAR) - 2000), (char) (c.get(Calendar.MONTH) + 1),
				(char) c.get(Calendar.DAY_OF_MONTH), (char) c.get(Calendar.HOUR_OF_DAY),
				(char) c.get(Calendar.MINUTE), (char) c.get(Calendar.SECOND), (char) (week == 0 ? 7 : week)};
		return new String(ts);
	}

	// 十六进制的锁字符：第k位(最低位为0)表示编号k+1的锁，编号从小到大
	public static Integer[] ChartoNum(String str) {
		int bits = Integer.parseInt(str, 16);
		List<Integer> nums = new ArrayList<Integer>();
		for (int k = 0; (bits >> k) != 0; k++) {
			if (((bits >> k) & 1) == 1) {
				nums.add(k + 1);
			}
		}
		return nums.toArray(new Integer[nums.size()]);
	}
}
