/*
 * PostgreSQL and Greenplum dialect that reads column comments through col_description, keyed by
 * the table's regclass and the column's ordinal position.
 */
package org.bi.db.util;

/**
 * PostgreSQL / Greenplum（企业存储库即为PostgreSQL）
 */
public class PostgreSQLDBUtil extends DBUtil {

	/**
	 * 字段注释取 col_description
	 */
	@Override
	protected String getCommentsColumn() {
		return "col_description((quote_ident(table_schema)||'.'||quote_ident(table_name))::regclass,"
				+ " ordinal_position::int)";
	}
}
