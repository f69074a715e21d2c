package org.bi.db.util;

/**
 * MySQL
 */
public class MySQLDBUtil extends DBUtil {

	/** date_format 的格式单元 */
	private static final String[] MYSQL_TOKENS = { "%Y", "%y", "%m", "%d", "%H", "%i", "%s" };

	@Override
	public String getPageSql(String sql, int page, int rows) {
		return sql + " limit " + getOffset(page, rows) + "," + rows;
	}

	@Override
	public String getQueryFieldSql(String schema, String table) {
		return "select column_name, data_type,"
				+ " coalesce(character_maximum_length, numeric_precision) as data_length,"
				+ " numeric_scale as column_scale, column_comment as comments"
				+ " from information_schema.columns"
				+ " where lower(table_schema) = lower(" + quote(schema) + ")"
				+ " and lower(table_name) = lower(" + quote(table) + ")"
				+ " order by ordinal_position";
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
