/*
 * Tests DateUtil's date shifting, parsing into a target format, month-end lookup and date
 * detection, including leap years, month-end clamping and year rollover.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilTest {

	/** 月、日、年内日的加减，跨月末与跨年 */
	@Test
	public void convertDateShiftsMonthAndDay() {
		// Adding one month to 31 January 2020 clamps to the last day of February, which is the
		// 29th because 2020 is a leap year.
		assertEquals("2020-02-29", DateUtil.convertDate("2020-01-31", "yyyy-MM-dd", Calendar.MONTH, 1));
		assertEquals("201912", DateUtil.convertDate("202001", "yyyyMM", Calendar.MONTH, -1));
		assertEquals("20200229", DateUtil.convertDate("20200301", "yyyyMMdd", Calendar.DATE, -1));
		// 6 is Calendar.DAY_OF_YEAR, and adding one day to 31 December moves into the next year.
		assertEquals("2021-01-01", DateUtil.convertDate("2020-12-31", "yyyy-MM-dd", 6, 1));
	}

	/** 任意可识别文本转目标格式；SQL格式的 pattern 也可用；不能识别时原样返回 */
	@Test
	public void formatDateTimeConvertsRecognisedText() {
		assertEquals("2020-05", DateUtil.formatDateTime("2020-05-03 10:11:12", "yyyy-MM"));
		// The pattern is in SQL style (YYYY-MM-DD) and is still read as year-month-day.
		assertEquals("2020-05-03", DateUtil.formatDateTime("20200503", "YYYY-MM-DD"));
		assertEquals("2020-05-03 00:00:00", DateUtil.formatDateTime("2020/5/3", "yyyy-MM-dd HH:mm:ss"));
		// Text that cannot be recognised comes back unchanged.
		assertEquals("abc", DateUtil.formatDateTime("abc", "yyyy-MM"));
	}

	@Test
	public void lastDayOfByMonthHandlesLeapFebruary() {
		assertEquals("2024-02-29", DateUtil.lastDayOfByMonth("2024-02-01 00:00:00"));
		assertEquals("2023-02-28", DateUtil.lastDayOfByMonth("2023-02-01 00:00:00"));
	}

	/** 日期文本 > 0 并可补全为19位；普通文本、不存在的日期 <= 0 */
	@Test
	public void judgeTimeFieldSeparatesDatesFromText() {
		assertTrue(DateUtil.judgeTimeField("2020-05") > 0);
		assertEquals("2020-05-01 00:00:00", DateUtil.getFormatStrTime("2020-05"));
		assertTrue(DateUtil.judgeTimeField("2020-05-03 10:11:12") > 0);
		assertEquals("2020-05-03 10:11:12", DateUtil.getFormatStrTime("2020-05-03 10:11:12"));
		assertTrue(DateUtil.judgeTimeField("北京") <= 0);
		// 2019 is not a leap year, so 29 February 2019 is not treated as a date.
		assertTrue(DateUtil.judgeTimeField("2019-02-29") <= 0);
	}
}
