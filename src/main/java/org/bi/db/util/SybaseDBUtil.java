/*
 * Sybase dialect that reuses the SQL Server paging and date logic, but reads column metadata from
 * syscolumns and related system tables and converts with style 23 instead of 120.
 */
package org.bi.db.util;

/**
 * Sybase（与SQL Server同源，日期样式和系统表不同）
 */
public class SybaseDBUtil extends SqlServerDBUtil {

	@Override
	public String getQueryFieldSql(String schema, String table) {
		// The comments column is always null. Schema and table names match case-insensitively, and
		// rows are ordered by colid.
		return "select c.name as column_name, t.name as data_type, isnull(c.prec, c.length) as data_length,"
				+ " c.scale as column_scale, null as comments"
				+ " from syscolumns c, systypes t, sysobjects o, sysusers u"
				+ " where c.id = o.id and c.usertype = t.usertype and o.uid = u.uid"
				+ " and lower(u.name) = lower(" + quote(schema) + ") and lower(o.name) = lower(" + quote(table) + ")"
				+ " order by c.colid";
	}

	/**
	 * 样式23为 yyyy-mm-ddTHH:mm:ss，超过日期部分时把T换成空格
	 */
	@Override
	protected String isoConvert(String field, int length) {
		String convertSql = "convert(varchar(" + length + ")," + field + ",23)";
		// With length 10 the bare date is returned. With length 19 the convert is wrapped in
		// str_replace so the T separator becomes a space.
		return length <= 10 ? convertSql : "str_replace(" + convertSql + ",'T',' ')";
	}

	/**
	 * 没有 format 函数，其他格式取完整的日期时间
	 */
	@Override
	protected String otherFormat(String field, String javaPattern) {
		return isoConvert(field, ISO_PATTERN.length());
	}
}
