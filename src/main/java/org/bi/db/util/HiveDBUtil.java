/*
 * Hive and Spark SQL dialect for DBUtil: column metadata via describe, dates via date_format, and
 * text via a cast.
 */
package org.bi.db.util;

/**
 * Hive / Spark SQL
 */
public class HiveDBUtil extends DBUtil {

	/**
	 * describe 的结果按位置读取：1字段名 2类型 3注释
	 */
	@Override
	public String getQueryFieldSql(String schema, String table) {
		return "describe " + qualify(schema, table);
	}

	@Override
	protected String formatDate(String field, String pattern) {
		return "date_format(" + field + ",'" + convertPattern(pattern, JAVA_TOKENS) + "')";
	}

	@Override
	protected String castToChar(String field) {
		// The cast target is string rather than a char or varchar type.
		return "cast(" + field + " as string)";
	}
}
