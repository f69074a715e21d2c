/*
 * Recognizes loosely written dates, converts them between formats and issues strictly increasing
 * timestamps. Free-form text goes through parseFields, which tries three patterns in turn and
 * range-checks the fields. parse builds a Date from those fields, and the public converters format
 * it. Format strings can be in Java or SQL style because toJavaPattern rewrites the SQL style.
 * getTimeStamp shares lastTimeStamp across all callers and is synchronized on the class.
 */
package org.bi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 日期工具：当前时间、日期加减、日期文本识别与格式转换。
 * 不抛受检异常：不能识别的文本原样返回（并记日志）
 */
public class DateUtil {

	private static final Logger logger = LogManager.getLogger(DateUtil.class);

	/** 标准日期时间格式 */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** judgeTimeField：不是日期 */
	public static final int TIME_FIELD_NONE = 0;
	/** judgeTimeField：年月（如 2020-05、202005、2020年5月） */
	public static final int TIME_FIELD_MONTH = 1;
	/** judgeTimeField：年月日 */
	public static final int TIME_FIELD_DATE = 2;
	/** judgeTimeField：年月日时分(秒) */
	public static final int TIME_FIELD_DATETIME = 3;

	/** 分隔符形式：2020-05-01 / 2020/5/1 / 2020.05 + 可选时间 08:30[:15[.123]] */
	private static final Pattern SEPARATED = Pattern.compile(
			"^(\\d{4})[-/.](\\d{1,2})(?:[-/.](\\d{1,2}))?"
					+ "(?:(?:\\s+|T)(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d{1,9})?)?)?$");
	/** 中文形式：2020年5月[1日] + 可选时间 8时30分[15秒] 或 08:30[:15] */
	private static final Pattern CHINESE = Pattern.compile(
			"^(\\d{4})年(\\d{1,2})月(?:(\\d{1,2})[日号])?"
					+ "(?:\\s*(\\d{1,2})[:时点](\\d{1,2})(?:[:分](\\d{1,2})秒?)?分?)?$");
	/** 紧凑形式：yyyyMM / yyyyMMdd / yyyyMMddHHmm / yyyyMMddHHmmss，日期与时间之间可有空格或T */
	private static final Pattern COMPACT = Pattern.compile(
			"^(\\d{4})(\\d{2})(\\d{2})?(?:[\\sT]?(\\d{2})(\\d{2})(\\d{2})?)?$");

	/** 保证 getTimeStamp 单调递增 */
	private static long lastTimeStamp = 0L;

	private DateUtil() {
	}

	/**
	 * 当前时间，按给定格式
	 */
	public static String getToday(String pattern) {
		return new SimpleDateFormat(toJavaPattern(pattern)).format(new Date());
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTime() {
		return getToday(DATE_TIME_PATTERN);
	}

	/**
	 * 时间戳 yyyyMMddHHmmssSSS（定长17位，本进程内严格递增，可作为编号后缀）
	 */
	public static synchronized String getTimeStamp() {
		// If two calls fall in the same millisecond or the clock goes back, the stamp is pushed
		// one millisecond past the last one. So two calls at ...100 give ...100 and ...101, and
		// stamps can run ahead of the real clock.
		long now = System.currentTimeMillis();
		if (now <= lastTimeStamp) {
			now = lastTimeStamp + 1;
		}
		lastTimeStamp = now;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now));
	}

	/**
	 * 日期加减：按 pattern 解析 date，在 calendarField（Calendar.MONTH、Calendar.DATE、Calendar.DAY_OF_YEAR 等）上加 amount，
	 * 再按 pattern 输出。解析失败时原样返回
	 */
	public static String convertDate(String date, String pattern, int calendarField, int amount) {
		if (null == date || null == pattern) {
			return date;
		}
		String javaPattern = toJavaPattern(pattern);
		SimpleDateFormat sdf = new SimpleDateFormat(javaPattern);
		// Strict parsing makes 2020-02-30 fail instead of rolling into March.
		sdf.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(date.trim()));
			// Calendar clamps the day in month arithmetic: 2020-01-31 with Calendar.MONTH and +1
			// gives 2020-02-29.
			cal.add(calendarField, amount);
			return sdf.format(cal.getTime());
		} catch (ParseException | IllegalArgumentException e) {
			logger.warn("convertDate: can't parse [" + date + "] with [" + pattern + "]");
			return date;
		}
	}

	/**
	 * 把任意可识别的日期文本转为 pattern 格式（pattern 可为Java格式或 YYYY-MM-DD 一类的SQL格式）；
	 * 不能识别时原样返回
	 */
	public static String formatDateTime(String value, String pattern) {
		if (null == value || isBlank(pattern)) {
			return value;
		}
		Date date = parse(value);
		if (null == date) {
			logger.warn("formatDateTime: not a date [" + value + "]");
			return value;
		}
		return new SimpleDateFormat(toJavaPattern(pattern)).format(date);
	}

	/**
	 * 按 fromPattern 解析、按 toPattern 输出；解析失败时原样返回
	 */
	public static String formatDate(String value, String fromPattern, String toPattern) {
		if (null == value || isBlank(fromPattern) || isBlank(toPattern)) {
			return value;
		}
		SimpleDateFormat from = new SimpleDateFormat(toJavaPattern(fromPattern));
		from.setLenient(false);
		try {
			Date date = from.parse(value.trim());
			return new SimpleDateFormat(toJavaPattern(toPattern)).format(date);
		} catch (ParseException | IllegalArgumentException e) {
			logger.warn("formatDate: can't parse [" + value + "] with [" + fromPattern + "]");
			return value;
		}
	}

	/**
	 * 把可识别的日期文本转为 yyyy-MM-dd HH:mm:ss（缺的部分补 01 日、00:00:00）；不能识别时原样返回
	 */
	public static String getFormatStrTime(String value) {
		Date date = parse(value);
		if (null == date) {
			return value;
		}
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
	}

	/**
	 * 判断文本是否为日期时间：0 不是；1 年月；2 年月日；3 年月日时分(秒)
	 */
	public static int judgeTimeField(String value) {
		int[] fields = parseFields(value);
		if (null == fields) {
			return TIME_FIELD_NONE;
		}
		// A time part makes the text a date-time; otherwise a day above zero means a full date.
		// "2020-05" gives 1, "20200501" gives 2 and "2020-05-01 08:30" gives 3.
		if (fields[3] >= 0) {
			return TIME_FIELD_DATETIME;
		}
		return fields[2] > 0 ? TIME_FIELD_DATE : TIME_FIELD_MONTH;
	}

	/**
	 * 所在月最后一天 yyyy-MM-dd（入参如 2020-02-01 00:00:00，可为任意可识别的日期文本）；不能识别时原样返回
	 */
	public static String lastDayOfByMonth(String value) {
		Date date = parse(value);
		if (null == date) {
			logger.warn("lastDayOfByMonth: not a date [" + value + "]");
			return value;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The parsed day is replaced by the month's last day, so "2020-02-01 00:00:00" gives
		// 2020-02-29, and the time part is dropped from the output.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 识别日期文本，不能识别返回 null
	 */
	private static Date parse(String value) {
		int[] f = parseFields(value);
		if (null == f) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		// Clearing first keeps milliseconds and unset fields from coming in from the current time.
		// A missing day becomes 1 and missing time parts become 0. Fractional seconds are never
		// captured, so they are lost.
		cal.clear();
		cal.set(f[0], f[1] - 1, f[2] > 0 ? f[2] : 1, Math.max(f[3], 0), Math.max(f[4], 0), Math.max(f[5], 0));
		return cal.getTime();
	}

	/**
	 * 识别日期文本为 [年, 月, 日(无为0), 时(无为-1), 分, 秒]，字段越界或不能识别返回 null
	 */
	private static int[] parseFields(String value) {
		if (null == value) {
			return null;
		}
		String text = value.trim();
		if (text.isEmpty()) {
			return null;
		}
		Matcher m = SEPARATED.matcher(text);
		if (!m.matches()) {
			m = CHINESE.matcher(text);
			if (!m.matches()) {
				m = COMPACT.matcher(text);
				if (!m.matches()) {
					return null;
				}
			}
		}
		int[] f = new int[6];
		f[0] = Integer.parseInt(m.group(1));
		f[1] = Integer.parseInt(m.group(2));
		f[2] = null == m.group(3) ? 0 : Integer.parseInt(m.group(3));
		f[3] = null == m.group(4) ? -1 : Integer.parseInt(m.group(4));
		f[4] = null == m.group(5) ? -1 : Integer.parseInt(m.group(5));
		f[5] = null == m.group(6) ? -1 : Integer.parseInt(m.group(6));
		// 有时间时必须有日
		if (f[3] >= 0 && f[2] == 0) {
			// The compact pattern can backtrack into this case: "2020050112" matches as year 2020,
			// month 05 and time 01:12 with no day, and is rejected here.
			return null;
		}
		// The patterns only limit how many digits each field has, so values are range-checked
		// here; 2020-13 or a 25:00 time return null.
		if (f[0] < 1 || f[1] < 1 || f[1] > 12 || f[3] > 23 || f[4] > 59 || f[5] > 59) {
			return null;
		}
		if (null != m.group(3)) {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(f[0], f[1] - 1, 1);
			// Days are checked against the real month length, so 2021-02-29 is rejected while
			// 2020-02-29 passes.
			if (f[2] < 1 || f[2] > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				return null;
			}
		}
		return f;
	}

	/**
	 * SQL格式（YYYY-MM-DD、yyyy-mm-dd hh24:mi:ss 等）转为Java格式；已是Java格式的原样返回
	 */
	private static String toJavaPattern(String pattern) {
		// A null pattern falls back to the standard date-time format, so getToday(null) still
		// returns a full timestamp.
		if (null == pattern) {
			return DATE_TIME_PATTERN;
		}
		String lower = pattern.toLowerCase();
		// Java格式没有字母 i，也不会有大写 YYYY/DD；全小写的 yyyy-mm-dd 按SQL格式理解（mm 为月）
		boolean sqlStyle = pattern.contains("YYYY") || pattern.contains("DD") || lower.contains("hh24")
				|| lower.contains("mi")
				|| (lower.contains("mm") && !pattern.contains("MM") && (lower.contains("yy") || lower.contains("dd")));
		// Text with none of the SQL markers, such as yyyy-MM-dd HH:mm:ss, is returned unchanged.
		if (!sqlStyle) {
			return pattern;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Matching runs on the lower-case copy, and longer tokens come first, so yyyy beats yy and
		// hh24 or hh12 beat hh. "YYYY-MM-DD HH24:MI:SS" becomes yyyy-MM-dd HH:mm:ss.
		while (i < lower.length()) {
			if (lower.startsWith("yyyy", i)) {
				sb.append("yyyy");
				i += 4;
			} else if (lower.startsWith("hh24", i)) {
				sb.append("HH");
				i += 4;
			} else if (lower.startsWith("hh12", i) || lower.startsWith("hh", i)) {
				sb.append("hh");
				i += lower.startsWith("hh12", i) ? 4 : 2;
			} else if (lower.startsWith("mm", i)) {
				sb.append("MM");
				i += 2;
			} else if (lower.startsWith("mi", i)) {
				sb.append("mm");
				i += 2;
			} else if (lower.startsWith("dd", i)) {
				sb.append("dd");
				i += 2;
			} else if (lower.startsWith("ss", i)) {
				sb.append("ss");
				i += 2;
			} else if (lower.startsWith("yy", i)) {
				sb.append("yy");
				i += 2;
			} else {
				char c = pattern.charAt(i);
				// Quoting keeps SimpleDateFormat from reading the letter as a field. The T in
				// YYYY-MM-DDTHH24:MI becomes 'T', and characters such as 年 are quoted the same
				// way.
				if (Character.isLetter(c)) {
					// 其他字母按原文输出
					sb.append('\'').append(c).append('\'');
				} else {
					sb.append(c);
				}
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isBlank(String str) {
		return null == str || str.trim().isEmpty();
	}
}
