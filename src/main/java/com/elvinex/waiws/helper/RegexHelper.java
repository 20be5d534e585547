package com.elvinex.waiws.helper;

/**
 * 输入格式校验。
 */
public class RegexHelper {

	/**
	 * 大陆手机号：1 开头，第二位 3-9，共 11 位数字。
	 */
	public static boolean isMobile(String s) {
		// matches() needs the whole string to fit, so spaces or a "+86" prefix fail. A null
		// throws.
		return s.matches("1[3-9]\\d{9}");
	}
}
