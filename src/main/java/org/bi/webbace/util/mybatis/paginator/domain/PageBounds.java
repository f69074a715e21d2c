package org.bi.webbace.util.mybatis.paginator.domain;

import org.apache.ibatis.session.RowBounds;

/**
 * 分页范围：页码从 1 开始，取第 page 页的 rows 行
 */
public class PageBounds extends RowBounds {

	/**
	 * @param page 页码，从 1 开始（小于 1 按第 1 页）
	 * @param rows 每页行数（小于 1 表示不限行数）
	 */
	public PageBounds(int page, int rows) {
		super(offset(page, rows), rows > 0 ? rows : RowBounds.NO_ROW_LIMIT);
	}

	/**
	 * 计算起始行：(page-1)*rows
	 */
	private static int offset(int page, int rows) {
		if (page < 1 || rows < 1) {
			return RowBounds.NO_ROW_OFFSET;
		}
		long offset = (long) (page - 1) * rows;
		return offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) offset;
	}
}
