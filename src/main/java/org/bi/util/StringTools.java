/*
 * Static string helpers: emptiness tests, quoting values into SQL IN-list literals, lenient int
 * and double parsing with defaults, and regex checks for mobile numbers, email addresses, user ids
 * and plain numbers. There are also a storage-length count and masking of phone numbers and emails
 * for display. Patterns are compiled once and shared, and null arguments get a fallback result
 * instead of an exception.
 */
package org.bi.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字符串工具：判空、拼接SQL列表、数字转换、账号格式校验、脱敏
 */
public class StringTools {

	/** 中国大陆11位手机号 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
	/** 邮箱 */
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** 用户账号：字母数字（库中以大写保存） */
	private static final Pattern USER_ID_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");
	/** 数字：可带符号和小数 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

	/** 脱敏用的掩码 */
	private static final String MASK = "****";

	private StringTools() {
	}

	/**
	 * null 或 "" 为空
	 */
	public static boolean isEmpty(String str) {
		// A string of spaces counts as non-empty here, unlike the private isEmpty in SendEmail.
		return null == str || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 数组转为SQL in 列表：每个元素加单引号，逗号分隔，如 'a','b'。
	 * 元素中的单引号双写；null 元素写为 null；数组为空时返回 ""
	 */
	public static String arryToStr(String[] array) {
		// For example, {"a", "O'Neil", null} gives 'a','O''Neil',null, and an empty array gives
		// "".
		StringBuilder sb = new StringBuilder();
		if (null == array) {
			return "";
		}
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			appendQuoted(sb, array[i]);
		}
		return sb.toString();
	}

	/**
	 * 列表转为SQL in 列表：每个元素加单引号，以 separator 分隔，如 'a','b'（与 arryToStr 相同的引号规则）
	 */
	public static String listToStr(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (null == list) {
			return "";
		}
		// A null separator falls back to a comma.
		String sep = null == separator ? "," : separator;
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			appendQuoted(sb, list.get(i));
		}
		return sb.toString();
	}

	private static void appendQuoted(StringBuilder sb, String value) {
		if (null == value) {
			sb.append("null");
		} else {
			// Doubling each single quote keeps the value inside one SQL string literal.
			sb.append('\'').append(value.replace("'", "''")).append('\'');
		}
	}

	/**
	 * 转为int：可带小数（截去小数部分），不能转换或超出范围时返回默认值
	 */
	public static int convertIntoInt(String str, int defaultValue) {
		if (isEmpty(str)) {
			return defaultValue;
		}
		String text = str.trim();
		try {
			// Plain integers take the fast path. Text such as "12.9" or "1e3" fails here and falls
			// through to BigDecimal.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// 再按小数解析
		}
		try {
			// BigDecimal accepts decimals and exponents, and intValue truncates toward zero, so
			// "12.9" gives 12, "-3.7" gives -3 and "1e3" gives 1000.
			BigDecimal value = new BigDecimal(text);
			// The range test comes first because intValue would silently wrap an out-of-range
			// value. For example, "3e9" returns the default.
			if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
					|| value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0) {
				return defaultValue;
			}
			return value.intValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 转为double：不能转换或不是有限数时返回默认值
	 */
	public static double convertIntoDouble(String str, double defaultValue) {
		if (isEmpty(str)) {
			return defaultValue;
		}
		try {
			double value = Double.parseDouble(str.trim());
			// parseDouble accepts "NaN" and "Infinity", and overflows "1e400" to infinity. All of
			// these map to the default.
			return Double.isNaN(value) || Double.isInfinite(value) ? defaultValue : value;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 是否为数字（可带正负号和小数点）
	 */
	public static boolean CheckNum(String str) {
		// The input is trimmed. "5." and ".5" match, while "." and exponent forms such as "1e3" do
		// not.
		return null != str && NUMBER_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 存储长度：ASCII字符计1，其他字符计 nonAsciiLength（如UTF-8汉字计3）
	 */
	public static int length(String str, int nonAsciiLength) {
		if (null == str) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length();) {
			// Counting by code point makes a surrogate pair count once. For example, "ab中" with
			// nonAsciiLength 3 gives 1+1+3 = 5.
			int cp = str.codePointAt(i);
			len += cp < 128 ? 1 : nonAsciiLength;
			i += Character.charCount(cp);
		}
		return len;
	}

	/**
	 * 是否为手机号（11位，1开头，第二位3-9）
	 */
	public static boolean isMobileNO(String str) {
		// The input is not trimmed, unlike CheckNum, so surrounding spaces make the match fail.
		return null != str && MOBILE_PATTERN.matcher(str).matches();
	}

	/**
	 * 是否为邮箱
	 */
	public static boolean isEmail(String str) {
		return null != str && EMAIL_PATTERN.matcher(str).matches();
	}

	/**
	 * 是否为用户账号（字母数字；账号以大写保存，小写输入也视为账号）
	 */
	public static boolean isUserId(String str) {
		// Lowercase input matches. Converting to uppercase is left to the caller.
		return null != str && USER_ID_PATTERN.matcher(str).matches();
	}

	/**
	 * 手机号脱敏：保留前3位和后4位，如 138****5678；null 或空返回 null
	 */
	public static String fuzzyMobileNO(String mobile) {
		// The second test catches whitespace-only input, which isEmpty lets through.
		if (isEmpty(mobile) || mobile.trim().isEmpty()) {
			return null;
		}
		String text = mobile.trim();
		// Eight or more characters leave room for 3 kept at the front and 4 at the back without
		// overlap. For example, "13812345678" becomes "138****5678".
		if (text.length() >= 8) {
			return text.substring(0, 3) + MASK + text.substring(text.length() - 4);
		}
		// 短号码：保留首尾各1位
		return maskMiddle(text);
	}

	/**
	 * 邮箱脱敏：用户名保留前2位（不足3位时保留1位），域名保留，如 ab****@163.com；null 或空返回 null
	 */
	public static String fuzzyEmail(String email) {
		if (isEmpty(email) || email.trim().isEmpty()) {
			return null;
		}
		String text = email.trim();
		int at = text.lastIndexOf('@');
		if (at < 0) {
			return maskMiddle(text);
		}
		String name = text.substring(0, at);
		int keep = name.length() >= 3 ? 2 : Math.min(1, name.length());
		return name.substring(0, keep) + MASK + text.substring(at);
	}

	private static String maskMiddle(String text) {
		// Callers pass at least one character. For example, "7" becomes "7****", "12" becomes
		// "1****" and "12345" becomes "1****5".
		if (text.length() <= 2) {
			return text.substring(0, 1) + MASK;
		}
		return text.substring(0, 1) + MASK + text.substring(text.length() - 1);
	}
}
