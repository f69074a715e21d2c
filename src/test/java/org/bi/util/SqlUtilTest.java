/*
 * Checks that SqlUtil.verbDivisorZero wraps every divisor in nullif(…,0), e.g. "(A1+A2)/A3"
 * becomes "(A1+A2)/nullif(A3,0)", so a zero divisor gives SQL null.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlUtilTest {

	/** 字段、函数、括号除数包 nullif(…,0)；非0常量除数不变；括号内的除法也处理 */
	@Test
	public void verbDivisorZeroWrapsEachDivisor() {
		assertEquals("(A1+A2)/nullif(A3,0)", SqlUtil.verbDivisorZero("(A1+A2)/A3"));
		assertEquals("sum(a)/nullif((b-c),0)/2", SqlUtil.verbDivisorZero("sum(a)/(b-c)/2"));
		assertEquals("round(D1.x/nullif(count(D2.y),0),2)", SqlUtil.verbDivisorZero("round(D1.x/count(D2.y),2)"));
	}
}
