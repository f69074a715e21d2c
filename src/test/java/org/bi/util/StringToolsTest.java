/*
 * Checks two StringTools helpers: quoting for SQL IN lists, where inner single quotes are doubled,
 * and convertIntoInt, which falls back to a default.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StringToolsTest {

	/** in 列表：每个元素加单引号、内部单引号双写，空列表为 "" */
	@Test
	public void listsAreQuotedForSqlIn() {
		assertEquals("'a','b''c'", StringTools.arryToStr(new String[] { "a", "b'c" }));
		assertEquals("'x','y'", StringTools.listToStr(Arrays.asList("x", "y"), ","));
		// An empty list gives an empty string, not "''".
		assertEquals("", StringTools.listToStr(Collections.<String>emptyList(), ","));
	}

	@Test
	public void convertIntoIntFallsBackToDefault() {
		// " 12 " gives 12, so surrounding spaces are trimmed before parsing.
		assertEquals(12, StringTools.convertIntoInt(" 12 ", 1));
		assertEquals(10, StringTools.convertIntoInt("abc", 10));
		assertEquals(1, StringTools.convertIntoInt(null, 1));
	}
}
