/*
 * MySQL dialect for DBUtil: limit paging, column_comment as the comment column, date_format with
 * MySQL tokens, and a cast to char for text.
 */
package org.bi.db.util;

/**
 * MySQL
 */
public class MySQLDBUtil extends DBUtil {

	/** date_format 的格式单元 */
	private static final String[] MYSQL_TOKENS = { "%Y", "%y", "%m", "%d", "%H", "%i", "%s" };

	@Override
	public String getPageSql(String sql, int page, int rows) {
		// Uses the limit offset,count form: if getOffset returns 20 and rows is 10, the query gets
		// limit 20,10 appended.
		return sql + " limit " + getOffset(page, rows) + "," + rows;
	}

	@Override
	protected String getCommentsColumn() {
		return "column_comment";
	}

	@Override
	protected String formatDate(String field, String pattern) {
		// 格式中的 % 需写成 %%
		return "date_format(" + field + ",'" + convertPattern(pattern.replace("%", "%%"), MYSQL_TOKENS) + "')";
	}

	@Override
	protected String castToChar(String field) {
		return "cast(" + field + " as char)";
	}
}
