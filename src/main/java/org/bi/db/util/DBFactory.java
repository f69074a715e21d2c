/*
 * Maps a database type name to a shared DBUtil instance built once when the class loads. The
 * lookup trims and lowercases the name, and an unknown, empty or null type is logged and falls
 * back to the PostgreSQL entry, so callers always get a non-null instance.
 */
package org.bi.db.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 按数据库类型取 DBUtil（类型不区分大小写；未知类型按PostgreSQL/ANSI写法处理，不返回null）
 */
public class DBFactory {

	private static Logger logger = LogManager.getLogger(DBFactory.class);

	/** 默认（企业存储库）类型 */
	private static final String DEFAULT_DB_TYPE = "postgresql";

	/** 类型 → 实例（实例无状态，共用） */
	private static final Map<String, DBUtil> DB_UTIL_MAP = new HashMap<String, DBUtil>();

	static {
		DBUtil postgreSQL = new PostgreSQLDBUtil();
		DBUtil hive = new HiveDBUtil();
		DB_UTIL_MAP.put("postgresql", postgreSQL);
		// Greenplum shares the PostgreSQL instance and spark shares hive's, so each pair produces
		// identical SQL.
		DB_UTIL_MAP.put("greenplum", postgreSQL);
		DB_UTIL_MAP.put("mysql", new MySQLDBUtil());
		DB_UTIL_MAP.put("oracle", new OracleDBUtil());
		DB_UTIL_MAP.put("db2", new DB2DBUtil());
		DB_UTIL_MAP.put("sqlserver", new SqlServerDBUtil());
		DB_UTIL_MAP.put("sybase", new SybaseDBUtil());
		DB_UTIL_MAP.put("teradata", new TeradataDBUtil());
		DB_UTIL_MAP.put("hsql", new HsqlDBUtil());
		DB_UTIL_MAP.put("hive", hive);
		DB_UTIL_MAP.put("spark", hive);
		DB_UTIL_MAP.put("impala", new ImpalaDBUtil());
	}

	private DBFactory() {
	}

	public static DBUtil getInstance(String dbType) {
		// For example, " Oracle " becomes oracle and finds its entry.
		String type = null == dbType ? "" : dbType.trim().toLowerCase();
		DBUtil dbUtil = DB_UTIL_MAP.get(type);
		if (null == dbUtil) {
			logger.info("未知的数据库类型[" + dbType + "]，按" + DEFAULT_DB_TYPE + "处理");
			dbUtil = DB_UTIL_MAP.get(DEFAULT_DB_TYPE);
		}
		return dbUtil;
	}
}
