package org.bi.webbace.util.mybatis.paginator.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PageBounds：页码从 1 开始，起始行 (page-1)*rows，取 rows 行
 */
public class PageBoundsTest {

	@Test
	public void pageIsOneBased() {
		PageBounds first = new PageBounds(1, 10);
		assertEquals(0, first.getOffset());
		assertEquals(10, first.getLimit());

		PageBounds third = new PageBounds(3, 9);
		assertEquals(18, third.getOffset());
		assertEquals(9, third.getLimit());
	}
}
