/*
 * Adapts paging, top-n and column listing to DB2 syntax and inherits everything else from DBUtil.
 */
package org.bi.db.util;

/**
 * DB2
 */
public class DB2DBUtil extends DBUtil {

	/**
	 * row_number 分页，行号列名为 biselfcolumn
	 */
	@Override
	public String getPageSql(String sql, int page, int rows) {
		// row_number numbers the wrapped query's rows from 1, so page 3 with 10 rows keeps rows 21
		// to 30. The extra row-number column is returned alongside the data.
		int offset = getOffset(page, rows);
		return "select * from (select t_.*, row_number() over() as " + ROW_NUM_COLUMN + " from (" + sql
				+ ") as t_) as t2_ where " + ROW_NUM_COLUMN + " between " + (offset + 1) + " and " + (offset + rows);
	}

	@Override
	public String getTopSql(String sql, int n) {
		return sql + " fetch first " + n + " rows only";
	}

	@Override
	public String getQueryFieldSql(String schema, String table) {
		return "select colname as column_name, typename as data_type, length as data_length,"
				+ " scale as column_scale, remarks as comments from syscat.columns"
				+ " where tabschema = upper(" + quote(schema) + ") and tabname = upper(" + quote(table) + ")"
				+ " order by colno";
	}
}
