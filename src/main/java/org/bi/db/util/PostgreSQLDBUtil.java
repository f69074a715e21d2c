package org.bi.db.util;

/**
 * PostgreSQL / Greenplum（企业存储库即为PostgreSQL）
 */
public class PostgreSQLDBUtil extends DBUtil {

	/**
	 * 字段信息取自 information_schema.columns，注释取 col_description
	 */
	@Override
	public String getQueryFieldSql(String schema, String table) {
		return "select column_name, data_type,"
				+ " coalesce(character_maximum_length, numeric_precision) as data_length,"
				+ " numeric_scale as column_scale,"
				+ " col_description((quote_ident(table_schema)||'.'||quote_ident(table_name))::regclass,"
				+ " ordinal_position::int) as comments"
				+ " from information_schema.columns"
				+ " where lower(table_schema) = lower(" + quote(schema) + ")"
				+ " and lower(table_name) = lower(" + quote(table) + ")"
				+ " order by ordinal_position";
	}
}
