/*
 * HSQLDB dialect for DBUtil that reads column metadata from information_schema and takes column
 * comments from system_columns.
 */
package org.bi.db.util;

/**
 * HSQLDB
 */
public class HsqlDBUtil extends DBUtil {

	/**
	 * 注释取 information_schema.system_columns 的 remarks
	 */
	@Override
	public String getQueryFieldSql(String schema, String table) {
		// The left join keeps columns that have no remarks row, and length falls back to numeric
		// precision. Schema and table match case-insensitively, and rows come back in column
		// position order.
		return "select c.column_name, c.data_type,"
				+ " coalesce(c.character_maximum_length, c.numeric_precision) as data_length,"
				+ " c.numeric_scale as column_scale, s.remarks as comments"
				+ " from information_schema.columns c left join information_schema.system_columns s"
				+ " on s.table_schem = c.table_schema and s.table_name = c.table_name and s.column_name = c.column_name"
				+ " where lower(c.table_schema) = lower(" + quote(schema) + ")"
				+ " and lower(c.table_name) = lower(" + quote(table) + ")"
				+ " order by c.ordinal_position";
	}
}
