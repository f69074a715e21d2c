/*
 * SQL Server dialect: offset/fetch paging, top-n through insertTop, and date formatting that uses
 * convert styles 120 or 112 when the pattern is a prefix of their layout, with format for
 * everything else. Subclasses can replace isoConvert and otherFormat to change both paths.
 */
package org.bi.db.util;

/**
 * SQL Server
 */
public class SqlServerDBUtil extends DBUtil {

	/** convert 样式120对应的格式 */
	protected static final String ISO_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** convert 样式112对应的格式 */
	protected static final String COMPACT_PATTERN = "yyyyMMdd";

	/**
	 * offset/fetch 分页，语句末尾没有 order by 时补一个
	 */
	@Override
	public String getPageSql(String sql, int page, int rows) {
		// offset/fetch requires an order by, so a no-op order by (select 0) is appended whenever
		// endsWithOrderBy reports none.
		return getFetchPageSql(endsWithOrderBy(sql) ? sql : sql + " order by (select 0)", page, rows);
	}

	@Override
	public String getTopSql(String sql, int n) {
		return insertTop(sql, n);
	}

	/**
	 * 标准格式前缀用 convert 截取，其他格式用 format
	 */
	@Override
	protected String formatDate(String field, String pattern) {
		String javaPattern = convertPattern(pattern, JAVA_TOKENS);
		int length = javaPattern.length();
		// For example, yyyy-MM-dd has length 10 and is a prefix of ISO_PATTERN, so it yields
		// convert(varchar(10),field,120). Patterns shorter than 4 characters skip both shortcuts.
		if (length >= 4 && ISO_PATTERN.startsWith(javaPattern)) {
			return isoConvert(field, length);
		}
		if (length >= 4 && COMPACT_PATTERN.startsWith(javaPattern)) {
			// For example, yyyyMM gives convert(varchar(6),field,112).
			return "convert(varchar(" + length + ")," + field + ",112)";
		}
		return otherFormat(field, javaPattern);
	}

	@Override
	protected String castToChar(String field) {
		// Text casts use the full 19-character style-120 form.
		return isoConvert(field, ISO_PATTERN.length());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 的前 length 位
	 */
	protected String isoConvert(String field, int length) {
		return "convert(varchar(" + length + ")," + field + ",120)";
	}

	protected String otherFormat(String field, String javaPattern) {
		return "format(" + field + ",'" + javaPattern + "')";
	}
}
