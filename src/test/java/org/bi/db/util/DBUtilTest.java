/*
 * Pins the exact SQL fragments that DBFactory's per-database DBUtil instances produce for report
 * SQL: lookup by type name, the round wrapper, paging clauses and date formatting. Each case is
 * checked by exact string comparison.
 */
package org.bi.db.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * 报表SQL拼接用到的各库SQL片段
 */
public class DBUtilTest {

	/**
	 * The statement ends in an order by clause, so the paging tests show that limits are appended
	 * after it.
	 */
	private static final String SQL = "select a from s.t where b = ? order by a";

	@Test
	public void instanceIsCaseInsensitiveAndRoundKeepsOneComma() {
		// Lookup trims and ignores case, and greenplum shares the PostgreSQL instance; assertSame
		// checks that it is the same object, not just equal output.
		assertSame(DBFactory.getInstance("postgresql"), DBFactory.getInstance(" PostgreSQL "));
		assertSame(DBFactory.getInstance("mysql"), DBFactory.getInstance("MYSQL"));
		assertSame(DBFactory.getInstance("postgresql"), DBFactory.getInstance("greenplum"));
		// 未知类型和null按PostgreSQL处理，不返回null
		assertSame(DBFactory.getInstance("postgresql"), DBFactory.getInstance("unknown"));
		assertSame(DBFactory.getInstance("postgresql"), DBFactory.getInstance(null));
		for (String dbType : new String[] { "postgresql", "mysql", "oracle", "sqlserver", "spark" }) {
			// Round comes in two parts, with the comma left to the caller, so joining gives
			// exactly one comma: "round(" + "sum(x)" + "," + "0)".
			String[] round = DBFactory.getInstance(dbType).getRoundFunc(0);
			assertArrayEquals(dbType, new String[] { "round(", "0)" }, round);
			assertEquals("round(sum(x),0)", round[0] + "sum(x)" + "," + round[1]);
		}
	}

	@Test
	public void pageSqlUsesLiteralLimitsFromPageOne() {
		DBUtil postgresql = DBFactory.getInstance("postgresql");
		// Page 1 with 10 rows adds no offset; page 3 skips (3 - 1) * 10 = 20 rows.
		assertEquals(SQL + " limit 10", postgresql.getPageSql(SQL, 1, 10));
		assertEquals(SQL + " limit 10 offset 20", postgresql.getPageSql(SQL, 3, 10));
		DBUtil mysql = DBFactory.getInstance("mysql");
		// MySQL uses the offset,count form, with offset 0 for the first page.
		assertEquals(SQL + " limit 0,10", mysql.getPageSql(SQL, 1, 10));
		assertEquals(SQL + " limit 20,10", mysql.getPageSql(SQL, 3, 10));
		DBUtil oracle = DBFactory.getInstance("oracle");
		// Oracle wraps the query and filters by rownum: page 3 keeps rows 21 to 30, written as
		// rownum <= 30 and biselfcolumn > 20.
		assertEquals("select * from (select t_.*, rownum as biselfcolumn from (" + SQL
				+ ") t_ where rownum <= 10) where biselfcolumn > 0", oracle.getPageSql(SQL, 1, 10));
		assertEquals("select * from (select t_.*, rownum as biselfcolumn from (" + SQL
				+ ") t_ where rownum <= 30) where biselfcolumn > 20", oracle.getPageSql(SQL, 3, 10));
	}

	@Test
	public void dateFormatRendersEachPatternAsText() {
		DBUtil postgresql = DBFactory.getInstance("postgresql");
		DBUtil mysql = DBFactory.getInstance("mysql");
		// getDateFormat takes the column first and the report pattern second; PostgreSQL casts the
		// column to timestamp before to_char.
		assertEquals("to_char(cast(d as timestamp),'YYYY')", postgresql.getDateFormat("d", "YYYY"));
		assertEquals("to_char(cast(d as timestamp),'YYYY-MM')", postgresql.getDateFormat("d", "YYYY-MM"));
		assertEquals("to_char(cast(d as timestamp),'YYYY-MM-DD')", postgresql.getDateFormat("d", "YYYY-MM-DD"));
		assertEquals("date_format(d,'%Y')", mysql.getDateFormat("d", "YYYY"));
		assertEquals("date_format(d,'%Y-%m')", mysql.getDateFormat("d", "YYYY-MM"));
		assertEquals("date_format(d,'%Y-%m-%d')", mysql.getDateFormat("d", "YYYY-MM-DD"));
		// Java格式的表达式：MM为月、mm为分
		assertEquals("to_char(cast(s.d as timestamp),'YYYY-MM-DD HH24:MI:SS')",
				postgresql.getFormatDateFun("yyyy-MM-dd HH:mm:ss", "s.d"));
		// getFormatDateFun takes a Java pattern first and the column second, the reverse order of
		// getDateFormat; MySQL renders HH as %H and mm as %i.
		assertEquals("date_format(s.d,'%Y%m%d %H:%i')", mysql.getFormatDateFun("yyyyMMdd HH:mm", "s.d"));
	}
}
