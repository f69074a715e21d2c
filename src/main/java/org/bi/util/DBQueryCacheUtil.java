/*
 * Runs report queries on a JDBC connection owned by the caller and turns each row into a list of
 * label/value beans in column order. Both entry points prepare the SQL and bind the filter values
 * through bindParams and setParam. They read every column as a string, mapping null to "", and
 * hand their own result set and statement to DBUtil.close while leaving the connection open.
 * dataCache can bind the parameter list several times for queries made of repeated union branches.
 * pagerCache runs a count query and then a page query, binding each parameter once.
 */
package org.bi.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bi.bace.MapBean;
import org.bi.bace.PagerCacheBean;
import org.bi.bace.ResultBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;

/**
 * 报表查询工具：在调用方给出的连接上执行预编译SQL，按顺序绑定过滤参数，
 * 结果按列下标读出(dataCache)或按页读出(pagerCache)。连接由调用方关闭。
 */
public class DBQueryCacheUtil {

	private static Logger logger = Logger.getLogger(DBQueryCacheUtil.class);

	/** 参数类型：数值 */
	private static final String WHERE_TYPE_NUMBER = "1";
	/** 参数类型：日期 */
	private static final String WHERE_TYPE_DATE = "2";

	private DBQueryCacheUtil() {
	}

	/**
	 * 执行查询，返回全部行(每行按列顺序的 ResultBean)
	 * @param sql 预编译SQL
	 * @param params 过滤参数，按出现顺序，可为null
	 * @param conn 数据库连接
	 * @param maxRows 最多取多少行，0 不限
	 * @param muTabNum 分表个数：每个 union all 分支带一份过滤条件，参数绑定这么多遍
	 * @return 行列表
	 */
	public static List<List<ResultBean>> dataCache(String sql, List<WhereTextBean> params, Connection conn,
			int maxRows, int muTabNum) throws SQLException {
		List<List<ResultBean>> dataList = new ArrayList<List<ResultBean>>();
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			pstmt = conn.prepareStatement(sql);
			// Zero or a negative maxRows means no limit, so the driver hint is set only for a
			// positive cap.
			if (maxRows > 0) {
				pstmt.setMaxRows(maxRows);
			}
			bindParams(pstmt, params, muTabNum, isPostgreSQL(conn));
			result = pstmt.executeQuery();
			ResultSetMetaData md = result.getMetaData();
			int colNum = md.getColumnCount();
			while (result.next()) {
				// The cap is also enforced in the loop, so the returned list never holds more than
				// maxRows rows whatever the driver sends back.
				if (maxRows > 0 && dataList.size() >= maxRows) {
					break;
				}
				List<ResultBean> rowList = new ArrayList<ResultBean>(colNum);
				/** JDBC列下标从1开始计数 **/
				for (int i = 1; i <= colNum; i++) {
					ResultBean resultBean = new ResultBean();
					resultBean.setColumnName(md.getColumnLabel(i));
					resultBean.setColumnValue(valueStr(result.getString(i)));
					rowList.add(resultBean);
				}
				dataList.add(rowList);
			}
		} catch (SQLException e) {
			logger.error("查询异常:" + sql, e);
			throw e;
		} finally {
			DBUtil.close(result, pstmt);
		}
		return dataList;
	}

	/**
	 * 分页查询：当前页数据(列名-值)和总记录数
	 * @param sql 预编译SQL
	 * @param page 页码，从1开始
	 * @param rows 每页行数
	 * @param dbType 数据库类型，决定分页SQL写法
	 * @param conn 数据库连接
	 * @param params 过滤参数，按出现顺序，可为null
	 * @return 分页结果
	 */
	public static PagerCacheBean pagerCache(String sql, int page, int rows, String dbType, Connection conn,
			List<WhereTextBean> params) throws SQLException {
		DBUtil dbUtil = DBFactory.getInstance(dbType);
		if (null == dbUtil) {
			throw new SQLException("不支持的数据库类型:" + dbType);
		}
		boolean isPg = isPostgreSQL(conn);
		PagerCacheBean pagerCacheBean = new PagerCacheBean();
		List<List<MapBean>> dataList = new ArrayList<List<MapBean>>();
		// Wrapping the query as a derived table counts exactly the rows the page query pages over,
		// using the same parameter list.
		String countSql = "select count(1) from (" + sql + ") t";
		String pageSql = dbUtil.getPageSql(sql, page, rows);
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			pstmt = conn.prepareStatement(countSql);
			bindParams(pstmt, params, 1, isPg);
			result = pstmt.executeQuery();
			long cntNum = result.next() ? result.getLong(1) : 0L;
			// The count is kept as an int, so a total above Integer.MAX_VALUE is clamped instead
			// of overflowing: 3000000000 rows store 2147483647.
			pagerCacheBean.setCntNum((int) Math.min(cntNum, Integer.MAX_VALUE));
			// The count statement is closed before the page query and both variables are cleared.
			// The finally block then closes only the second statement and never closes the first
			// one twice.
			DBUtil.close(result, pstmt);
			result = null;
			pstmt = null;

			pstmt = conn.prepareStatement(pageSql);
			bindParams(pstmt, params, 1, isPg);
			result = pstmt.executeQuery();
			ResultSetMetaData md = result.getMetaData();
			int colNum = md.getColumnCount();
			while (result.next()) {
				List<MapBean> rowList = new ArrayList<MapBean>(colNum);
				for (int i = 1; i <= colNum; i++) {
					MapBean mapBean = new MapBean();
					mapBean.setMapKey(md.getColumnLabel(i));
					mapBean.setMapValue(valueStr(result.getString(i)));
					rowList.add(mapBean);
				}
				dataList.add(rowList);
			}
		} catch (SQLException e) {
			logger.error("分页查询异常:" + pageSql, e);
			throw e;
		} finally {
			DBUtil.close(result, pstmt);
		}
		pagerCacheBean.setDataList(dataList);
		return pagerCacheBean;
	}

	/**
	 * 按顺序绑定参数 times 遍(不足1按1)
	 */
	private static void bindParams(PreparedStatement pstmt, List<WhereTextBean> params, int times, boolean isPg)
			throws SQLException {
		if (null == params || params.isEmpty()) {
			return;
		}
		int index = 1;
		// Parameter indexes keep counting across repetitions. With params [p1, p2] and times 3,
		// placeholders 1 to 6 receive p1, p2, p1, p2, p1, p2.
		int bindTimes = Math.max(times, 1);
		for (int t = 0; t < bindTimes; t++) {
			for (WhereTextBean whereBean : params) {
				setParam(pstmt, index++, whereBean, isPg);
			}
		}
	}

	/**
	 * 绑定一个参数。PostgreSQL 上数值、日期按未定类型传，由库按列类型转换；
	 * 其他库数值能解析时按数值传，其余按字符串传。
	 */
	private static void setParam(PreparedStatement pstmt, int index, WhereTextBean whereBean, boolean isPg)
			throws SQLException {
		String text = whereBean.getWhereText();
		String type = whereBean.getWhereType();
		// A null value is bound as SQL NULL of VARCHAR type, whatever its declared kind.
		if (null == text) {
			pstmt.setNull(index, Types.VARCHAR);
		} else if (isPg && (WHERE_TYPE_NUMBER.equals(type) || WHERE_TYPE_DATE.equals(type))) {
			pstmt.setObject(index, text, Types.OTHER);
		} else if (WHERE_TYPE_NUMBER.equals(type) && StringTools.CheckNum(text.trim())) {
			pstmt.setBigDecimal(index, new BigDecimal(text.trim()));
		} else {
			pstmt.setString(index, text);
		}
	}

	/**
	 * Detects PostgreSQL by a case-insensitive substring of the driver's product name. If the
	 * metadata call fails, the connection is treated as not PostgreSQL and gets the generic
	 * binding rules.
	 */
	private static boolean isPostgreSQL(Connection conn) {
		try {
			String product = conn.getMetaData().getDatabaseProductName();
			return null != product && product.toLowerCase().contains("postgresql");
		} catch (SQLException e) {
			logger.warn("取数据库类型失败:" + e.toString());
			return false;
		}
	}

	/** 空值按空串返回 */
	private static String valueStr(String value) {
		return null == value ? "" : value;
	}
}
