/*
 * Oracle dialect for DBUtil built on rownum: paging and top-n wrap the query, and column metadata
 * joins all_tab_columns with all_col_comments.
 */
package org.bi.db.util;

/**
 * Oracle
 */
public class OracleDBUtil extends DBUtil {

	/**
	 * rownum 分页，行号列名为 biselfcolumn
	 */
	@Override
	public String getPageSql(String sql, int page, int rows) {
		int offset = getOffset(page, rows);
		// The inner rownum bound keeps the first offset+rows rows and the outer filter drops the
		// first offset. With offset 20 and rows 10, row numbers 21 to 30 remain, and the row
		// number column is part of each result row.
		return "select * from (select t_.*, rownum as " + ROW_NUM_COLUMN + " from (" + sql + ") t_ where rownum <= "
				+ (offset + rows) + ") where " + ROW_NUM_COLUMN + " > " + offset;
	}

	@Override
	public String getTopSql(String sql, int n) {
		return "select * from (" + sql + ") where rownum <= " + n;
	}

	@Override
	public String getQueryFieldSql(String schema, String table) {
		// Precision wins over data_length when present, and the left join keeps columns that have
		// no comment.
		return "select c.column_name, c.data_type, nvl(c.data_precision, c.data_length) as data_length,"
				+ " c.data_scale as column_scale, m.comments"
				+ " from all_tab_columns c left join all_col_comments m on m.owner = c.owner"
				+ " and m.table_name = c.table_name and m.column_name = c.column_name"
				+ " where c.owner = upper(" + quote(schema) + ") and c.table_name = upper(" + quote(table) + ")"
				+ " order by c.column_id";
	}
}
