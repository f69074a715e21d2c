/*
 * Teradata dialect: top-n through insertTop and column metadata from the dbc.columnsv view.
 */
package org.bi.db.util;

/**
 * Teradata
 */
public class TeradataDBUtil extends DBUtil {

	@Override
	public String getTopSql(String sql, int n) {
		return insertTop(sql, n);
	}

	/**
	 * 类型为 dbc.columnsv 的类型代码（如 I、D、CV、DA）
	 */
	@Override
	public String getQueryFieldSql(String schema, String table) {
		// Decimal total digits take priority over columnlength for data_length. Database and table
		// names match case-insensitively, and rows are ordered by columnid.
		return "select columnname as column_name, columntype as data_type,"
				+ " coalesce(decimaltotaldigits, columnlength) as data_length,"
				+ " decimalfractionaldigits as column_scale, commentstring as comments from dbc.columnsv"
				+ " where lower(databasename) = lower(" + quote(schema) + ")"
				+ " and lower(tablename) = lower(" + quote(table) + ") order by columnid";
	}
}
