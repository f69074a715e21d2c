/*
 * Supplies per-database SQL text for rounding, date formatting, paging, top-n, dropping tables and
 * listing columns, plus metadata helpers that find tables and split tables over JDBC. The base
 * class writes the PostgreSQL/ANSI forms and subclasses override only what differs, while shared
 * statics such as convertPattern, getOffset, quote and qualify keep the generated text consistent.
 * getMaxTableSplit and excuteSqlToArray open their own connection through StorageDBUtil and close
 * it, whereas isExistTable uses the caller's connection and leaves it open.
 */
package org.bi.db.util;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.util.StringTools;

/**
 * 各类数据库的SQL片段与元数据操作。基类给出ANSI/PostgreSQL写法，
 * 子类只改写本库语法不同的部分；实例由 DBFactory.getInstance(dbType) 取得
 */
public abstract class DBUtil {

	protected static Logger logger = LogManager.getLogger(DBUtil.class);

	/** 日期格式中的单元：年4位、年2位、月、日、时、分、秒 */
	protected static final int YEAR = 0, SHORT_YEAR = 1, MONTH = 2, DAY = 3, HOUR = 4, MINUTE = 5, SECOND = 6;
	/** to_char 的格式单元 */
	protected static final String[] CHAR_TOKENS = { "YYYY", "YY", "MM", "DD", "HH24", "MI", "SS" };
	/** Java(SimpleDateFormat)的格式单元 */
	protected static final String[] JAVA_TOKENS = { "yyyy", "yy", "MM", "dd", "HH", "mm", "ss" };
	/** 分页时附加的行号列名，页面取数时跳过该列 */
	protected static final String ROW_NUM_COLUMN = "biselfcolumn";

	/**
	 * 保留小数位的函数，按 arr[0] + 表达式 + "," + arr[1] 拼接，如 round(x,2)
	 */
	public String[] getRoundFunc(int scale) {
		return new String[] { "round(", scale + ")" };
	}

	/**
	 * 日期字段按 YYYY / YYYY-MM / YYYY-MM-DD 转为字符串的表达式（不带别名）
	 */
	public String getDateFormat(String column, String fmt) {
		// Delegates to formatDate, so the format may use Java or database letters; the column is
		// cast to timestamp first.
		return formatDate(column, fmt);
	}

	/**
	 * 日期字段按表达式（Java格式，如 yyyy-MM-dd）转为字符串；表达式为空时整体转为字符串
	 */
	public String getFormatDateFun(String expression, String field) {
		if (StringTools.isEmpty(expression)) {
			return castToChar(field);
		}
		return formatDate(field, expression);
	}

	/**
	 * 分页SQL，page从1开始，只加常量不加占位符
	 */
	public String getPageSql(String sql, int page, int rows) {
		// Page 1 with 20 rows gives limit 20, and page 3 gives limit 20 offset 40; a page of 0 or
		// below behaves like page 1.
		int offset = getOffset(page, rows);
		if (offset == 0) {
			return sql + " limit " + rows;
		}
		return sql + " limit " + rows + " offset " + offset;
	}

	/**
	 * 取前n行的SQL
	 */
	public String getTopSql(String sql, int n) {
		return sql + " limit " + n;
	}

	/**
	 * 删除表的SQL
	 */
	public String getDropTableSql(String schema, String table) {
		// No if exists is added, so a missing table makes the statement fail, and the names are
		// inserted without quoting.
		return "drop table " + qualify(schema, table);
	}

	/**
	 * 按给定连接判断表是否存在，模式名和表名不区分大小写；出错时记日志返回false
	 */
	public boolean isExistTable(String schema, String table, String dbType, Connection conn) {
		// A null connection or empty name answers false without querying.
		if (null == conn || StringTools.isEmpty(table)) {
			return false;
		}
		try {
			// The name is matched literally in the final check, but it is also passed as the
			// metadata pattern, where % and _ still act as wildcards.
			Pattern namePattern = Pattern.compile(Pattern.quote(table), Pattern.CASE_INSENSITIVE);
			return !listTables(conn, schema, table, namePattern).isEmpty();
		} catch (SQLException e) {
			// Errors become false, so a failed lookup cannot be told apart from a missing table.
			logger.error("查询" + dbType + "库中表" + qualify(schema, table) + "是否存在时出错：" + e.toString());
			return false;
		}
	}

	/**
	 * 分表的最大后缀：表名中 splitFlag 处为分表后缀（1:8位日期 2:数字 3:字母 4:6位年月），
	 * 用数据库信息另开连接列出匹配的表，返回最大的后缀，没有匹配的表时返回null
	 */
	public String getMaxTableSplit(String schema, String tableName, String splitFlag, DBInfoBean dbInfo,
			String splitType) throws SQLException {
		// Only the first occurrence of the marker splits the name, and a name without it has no
		// split tables to search.
		int pos = tableName.indexOf(splitFlag);
		if (pos < 0) {
			return null;
		}
		String prefix = tableName.substring(0, pos);
		String suffix = tableName.substring(pos + splitFlag.length());
		// For sales_$_log with marker $ and type 2, the lookup pattern is sales_%_log and the
		// regex captures the digits, so sales_7_log and sales_12_log both match.
		Pattern namePattern = Pattern.compile(
				Pattern.quote(prefix) + "(" + getSplitValueRegex(splitType) + ")" + Pattern.quote(suffix),
				Pattern.CASE_INSENSITIVE);
		Connection conn = StorageDBUtil.getIntance().getConnection(dbInfo);
		if (null == conn) {
			throw new SQLException("无法连接数据库：" + dbInfo.getDbUrl());
		}
		String maxValue = null;
		try {
			// The LIKE pattern only narrows the metadata query; the regex then enforces the suffix
			// format and skips names that % let through.
			for (String name : listTables(conn, schema, prefix + "%" + suffix, namePattern)) {
				Matcher m = namePattern.matcher(name);
				// Keeps the largest suffix seen; through compareSplitValue, 12 beats 7 even though
				// 7 sorts higher as text.
				if (m.matches() && (null == maxValue || compareSplitValue(m.group(1), maxValue) > 0)) {
					maxValue = m.group(1);
				}
			}
		} finally {
			close(conn);
		}
		return maxValue;
	}

	/**
	 * 查询表字段的SQL，结果列：column_name, data_type, data_length, column_scale, comments
	 * （取自 information_schema.columns，注释列见 getCommentsColumn）
	 */
	public String getQueryFieldSql(String schema, String table) {
		// Schema and table become quoted literals compared in lower case, so any case matches; the
		// length falls back to numeric precision for number columns.
		return "select column_name, data_type,"
				+ " coalesce(character_maximum_length, numeric_precision) as data_length,"
				+ " numeric_scale as column_scale, " + getCommentsColumn() + " as comments"
				+ " from information_schema.columns"
				+ " where lower(table_schema) = lower(" + quote(schema) + ")"
				+ " and lower(table_name) = lower(" + quote(table) + ")"
				+ " order by ordinal_position";
	}

	/**
	 * getQueryFieldSql 中字段注释的表达式（information_schema.columns 的列），基类没有注释
	 */
	protected String getCommentsColumn() {
		// A typed null keeps the comments column a string type when a dialect provides no
		// comments.
		return "cast(null as varchar(500))";
	}

	/**
	 * 用数据库信息另开连接执行查询，每行为一个String[]；无数据时返回空列表
	 */
	public static List<String[]> excuteSqlToArray(DBInfoBean dbInfo, String sql) throws SQLException {
		List<String[]> rowList = new ArrayList<String[]>();
		// getConnection returns null for a null bean or any failure, and that null becomes an
		// SQLException here.
		Connection conn = StorageDBUtil.getIntance().getConnection(dbInfo);
		if (null == conn) {
			throw new SQLException("无法连接数据库：" + (null == dbInfo ? null : dbInfo.getDbUrl()));
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// Every column is read with getString, so numbers and dates arrive in the driver's
			// text form and SQL null stays null.
			int columnNum = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columnNum];
				for (int i = 0; i < columnNum; i++) {
					row[i] = rs.getString(i + 1);
				}
				rowList.add(row);
			}
		} finally {
			close(rs);
			close(stmt);
			close(conn);
		}
		return rowList;
	}

	/**
	 * 日期转字符串：按格式单元生成本库的表达式
	 */
	protected String formatDate(String field, String pattern) {
		// Field d with pattern yyyy-MM-dd gives to_char(cast(d as timestamp),'YYYY-MM-DD').
		return "to_char(cast(" + field + " as timestamp),'" + convertPattern(pattern, CHAR_TOKENS) + "')";
	}

	/**
	 * 整体转为字符串
	 */
	protected String castToChar(String field) {
		return "cast(" + field + " as varchar(30))";
	}

	/**
	 * 把日期格式（Java 或 数据库写法均可：yyyy/YYYY、MM、dd/DD、HH/HH24、mm/MI、ss/SS）
	 * 换成目标写法的单元，其余字符原样保留（单引号转义）
	 */
	protected static String convertPattern(String pattern, String[] tokens) {
		// Walks the pattern left to right, tries the longer tokens first at each position, and
		// copies anything unmatched one character at a time.
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			String rest = pattern.substring(i);
			int token = -1;
			int len = 0;
			// Four-letter years are tested before two-letter ones, so yyyy is not read as two yy
			// tokens.
			if (rest.startsWith("yyyy") || rest.startsWith("YYYY")) {
				token = YEAR;
				len = 4;
			} else if (rest.startsWith("yy") || rest.startsWith("YY")) {
				token = SHORT_YEAR;
				len = 2;
			} else if (rest.startsWith("MM")) {
				token = MONTH;
				len = 2;
			} else if (rest.startsWith("dd") || rest.startsWith("DD")) {
				token = DAY;
				len = 2;
			} else if (rest.startsWith("HH24") || rest.startsWith("hh24")) {
				token = HOUR;
				len = 4;
			} else if (rest.startsWith("HH") || rest.startsWith("hh")) {
				token = HOUR;
				len = 2;
			} else if (rest.startsWith("mm") || rest.startsWith("MI") || rest.startsWith("mi")) {
				token = MINUTE;
				len = 2;
			} else if (rest.startsWith("ss") || rest.startsWith("SS")) {
				token = SECOND;
				len = 2;
			}
			if (token >= 0) {
				sb.append(tokens[token]);
				i += len;
			} else {
				char c = pattern.charAt(i);
				// A single quote is doubled because formatDate places the result inside a quoted
				// SQL literal.
				sb.append(c == '\'' ? "''" : String.valueOf(c));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * 起始行偏移（page从1开始，小于1按1算）
	 */
	protected static int getOffset(int page, int rows) {
		return (Math.max(page, 1) - 1) * rows;
	}

	/**
	 * ANSI 分页：offset ... rows fetch next ... rows only
	 */
	protected static String getFetchPageSql(String sql, int page, int rows) {
		// Page 2 with 10 rows gives offset 10 rows fetch next 10 rows only.
		return sql + " offset " + getOffset(page, rows) + " rows fetch next " + rows + " rows only";
	}

	/**
	 * 在第一个 select（或 select distinct）后插入 top n
	 */
	protected static String insertTop(String sql, int n) {
		// The pattern is anchored at the start, so only a leading select or select distinct gets
		// top, and the required whitespace keeps a word such as selection from matching.
		Matcher m = Pattern.compile("^\\s*select(\\s+distinct)?\\s", Pattern.CASE_INSENSITIVE).matcher(sql);
		if (m.find()) {
			return sql.substring(0, m.end()) + "top " + n + " " + sql.substring(m.end());
		}
		// Otherwise the statement is wrapped, and top is applied to the outer select.
		return "select top " + n + " * from (" + sql + ") t";
	}

	/**
	 * 语句末尾（最外层）是否有 order by
	 */
	protected static boolean endsWithOrderBy(String sql) {
		// An order by counts as outermost only when no closing parenthesis follows it, so select *
		// from (select a from t order by a) x gives false.
		String lower = sql.toLowerCase();
		int pos = lower.lastIndexOf("order by");
		return pos >= 0 && lower.indexOf(')', pos) < 0;
	}

	/**
	 * 模式名.表名（模式名为空时只有表名）
	 */
	protected static String qualify(String schema, String table) {
		return StringTools.isEmpty(schema) ? table : schema + "." + table;
	}

	/**
	 * SQL字符串常量
	 */
	protected static String quote(String value) {
		// Null becomes '' and each single quote is doubled, so it's becomes 'it''s'.
		return "'" + (null == value ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * 列出名称与 namePattern 匹配（不区分大小写）的表，模式名不区分大小写；
	 * likePattern 依次按原样、小写、大写向元数据查询
	 */
	protected static List<String> listTables(Connection conn, String schema, String likePattern, Pattern namePattern)
			throws SQLException {
		DatabaseMetaData metaData = conn.getMetaData();
		// The set drops repeated spellings, so a name already in lower case is queried at most
		// twice; this covers databases that store names in upper or lower case.
		Set<String> variants = new LinkedHashSet<String>();
		variants.add(likePattern);
		variants.add(likePattern.toLowerCase());
		variants.add(likePattern.toUpperCase());
		Set<String> tableSet = new LinkedHashSet<String>();
		for (String variant : variants) {
			// Neither catalog nor schema is passed to getTables, so schema filtering happens below
			// for every row.
			ResultSet rs = metaData.getTables(null, null, variant, null);
			try {
				while (rs.next()) {
					String tableType = rs.getString("TABLE_TYPE");
					String tableName = rs.getString("TABLE_NAME");
					// Rows whose type lacks TABLE, such as views, are skipped, while a row with a
					// null type is kept.
					if (null != tableType && !tableType.toUpperCase().contains("TABLE")) {
						continue;
					}
					// The schema may match either TABLE_SCHEM or TABLE_CAT, so a database that
					// reports the name as a catalog still matches.
					if (StringTools.isNotEmpty(schema) && !schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))
							&& !schema.equalsIgnoreCase(rs.getString("TABLE_CAT"))) {
						continue;
					}
					if (null != tableName && namePattern.matcher(tableName).matches()) {
						// The linked set keeps the order in which tables are first seen and drops
						// a table reported under more than one spelling.
						tableSet.add(tableName);
					}
				}
			} finally {
				close(rs);
			}
		}
		return new ArrayList<String>(tableSet);
	}

	/**
	 * 分表后缀的正则：1:8位日期 2:数字 3:字母 4:6位年月，其他任意
	 */
	private static String getSplitValueRegex(String splitType) {
		if ("1".equals(splitType)) {
			return "\\d{8}";
		} else if ("2".equals(splitType)) {
			return "\\d+";
		} else if ("3".equals(splitType)) {
			return "[A-Za-z]+";
		} else if ("4".equals(splitType)) {
			return "\\d{6}";
		}
		return ".+";
	}

	/**
	 * 比较分表后缀：都是数字时按数值，否则按字母（不区分大小写）
	 */
	private static int compareSplitValue(String a, String b) {
		// Numeric suffixes compare as BigInteger, so long digit strings cannot overflow; mixed or
		// alphabetic suffixes compare as text ignoring case.
		if (a.matches("\\d+") && b.matches("\\d+")) {
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		return a.compareToIgnoreCase(b);
	}

	/**
	 * 依次关闭数据库资源（结果集、语句、连接），null 跳过，关闭出错只记日志
	 */
	public static void close(AutoCloseable... resources) {
		// Each close is tried separately and in argument order, so one failing resource does not
		// stop the rest.
		for (AutoCloseable resource : resources) {
			if (null != resource) {
				try {
					resource.close();
				} catch (Exception e) {
					logger.error("关闭数据库资源出错：" + e.toString());
				}
			}
		}
	}
}
