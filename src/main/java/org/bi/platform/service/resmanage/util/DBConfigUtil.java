/*
 * Validates and opens JDBC connections described by a DBConfigBean, and inspects table metadata.
 * checkDBDriver matches the lowercased database type against a substring of the driver class name.
 * checkDBConnect opens a connection through getConnection, runs a type-specific probe query and
 * closes everything. isexistTable uses the product name from getDBVersion to choose identifier
 * case for a metadata lookup. The class keeps no state besides its logger; the two connection
 * methods are instance methods and the rest are static.
 */
package org.bi.platform.service.resmanage.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.util.Constant;
import org.bi.util.SparkAuth;
import org.bi.util.StringTools;

public class DBConfigUtil {
	private static Logger logger = LogManager.getLogger(DBConfigUtil.class);

	/**
	 * Types not listed here return true without checking the driver. A null type, or a null driver
	 * for a listed type, throws NullPointerException; for example, type MySQL passes only if the
	 * driver name contains mysql.
	 */
	public static boolean checkDBDriver(DBConfigBean configBean) {
		boolean result = true;
		String dbType = configBean.getDbType().toLowerCase();
		String dbDriver = configBean.getDbDriver();
		if ("oracle".equals(dbType)) {
			result = dbDriver.contains("oracle");
		} else if ("db2".equals(dbType)) {
			result = dbDriver.contains("db2");
		} else if ("mysql".equals(dbType)) {
			result = dbDriver.contains("mysql");
		} else if ("teradata".equals(dbType)) {
			result = dbDriver.contains("teradata");
		} else if ("sqlserver".equals(dbType)) {
			result = dbDriver.contains("sqlserver");
		} else if ("hsql".equals(dbType)) {
			result = dbDriver.contains("hsqldb");
		} else if ("sybase".equals(dbType)) {
			result = dbDriver.contains("sybase");
		} else if ("postgresql".equals(dbType)||"greenplum".equalsIgnoreCase(dbType)) {
			result = dbDriver.contains("postgresql");
		}else if ("impala".equals(dbType)) {
			result = dbDriver.contains("hive");
		}else if ("spark".equals(dbType)) {
			result = dbDriver.contains("hive");
		}

		return result;
	}

	public boolean checkDBConnect(DBConfigBean configBean) {
		boolean result = true;
		String dbType = configBean.getDbType().toLowerCase();
		Connection conn = null;
		Statement stmt = null;
		String querySql = null;
		ResultSet resultSet = null;

		try {
			conn = getConnection(configBean);
			if (null != conn) {
				logger.info("创建数据库成功");
				// Types without a probe query here, such as spark, count as reachable once the
				// connection opens; otherwise the check stays true when the probe returns a row.
				if ("oracle".equals(dbType) || "hsql".equals(dbType)|| "impala".equals(dbType)) {
					querySql = "select * from dual";
				} else if ("db2".equals(dbType)) {
					querySql = "select * from sysibm.sysdummy1";
				} else if ("teradata".equals(dbType)
						|| "sqlserver".equals(dbType)
						|| "sybase".equals(dbType)
						|| "postgresql".equals(dbType)
						|| "greenplum".equalsIgnoreCase(dbType)
						|| "mysql".equalsIgnoreCase(dbType)) {
					querySql = "select 1";
				}
				if (StringTools.isNotEmpty(querySql)) {
					stmt = conn.createStatement();
					resultSet = stmt.executeQuery(querySql);
					while (!resultSet.next()) {
						result = false;
					}
				}

			} else {
				result = false;
			}
		} catch (Exception e) {
			logger.error("检查数据库连接信息", e);
			result = false;
		} finally {
			if (null != resultSet) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					logger.error("error:",e);
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error("error:",e);
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("error:",e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null rather than throwing in several cases: when the config is null, when any of
	 * driver, URL, user or password is null, when Spark authentication fails, or when loading the
	 * driver or connecting throws, since the catch below absorbs those exceptions. The caller owns
	 * a returned connection and must close it.
	 */
	public  Connection getConnection(DBConfigBean dbConfig) throws Exception{
		Connection conn = null;
		if (null == dbConfig) {
			logger.error("传入的数据库连接配置信息为空！");
		} else if (null == dbConfig.getDbDriver()
				|| null == dbConfig.getDbUrl()
				|| null == dbConfig.getDbUser()
				|| null == dbConfig.getDbPassword()) {
			logger.error("传入的数据库连接配置信息不正确：" + dbConfig.toString());
		} else {
			try {
				logger.info(Constant.IS_AUTH+"--"+"spark"+"--"+dbConfig.getDbType());
				boolean retVal = true;
				// Loads the driver class so DriverManager can find it; an unknown class name lands
				// in the catch and yields null.
				Class.forName(dbConfig.getDbDriver());
				
				// The type is compared case-sensitively here, so only exactly spark triggers
				// SparkAuth, and only when Constant.IS_AUTH is 1.
				if(1 == Constant.IS_AUTH && "spark".equals(dbConfig.getDbType())){
					SparkAuth sparkAuth = new SparkAuth();
					retVal = sparkAuth.intiSpark(Constant.AUTH_PATH,dbConfig.getDbUser());
				}
				if(retVal){
					conn = DriverManager.getConnection(dbConfig.getDbUrl(),
							dbConfig.getDbUser(), dbConfig.getDbPassword());
				}else{
					logger.error("hive认证失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("error:",e);
				logger.error("获取数据库的连接信息时出现错误！错误信息："
						+ e.toString() + "；" + dbConfig.toString());
			}
		}
		return conn;
	}
	
	/**
	 * Does not close conn, which stays with the caller. An empty schema becomes null so getTables
	 * ignores schema, and JDBC treats _ and % in the names as pattern wildcards.
	 */
	public static boolean isexistTable(Connection conn, String tableSchema, String tableName) throws Exception{
		boolean ifexist = false;
		ResultSet res = null;
		if(StringTools.isEmpty(tableSchema)){
			tableSchema = null;
		}else{
			tableSchema=tableSchema.toUpperCase();
		}
		try {
			String dbType = getDBVersion(conn);
			logger.info("数据库类型："+dbType);
			// The test asks whether the product name is contained in each literal, so POSTGRESQL
			// matches itself. For these products schema and table are lowercased, so Sales and
			// Orders become sales and orders; other products get uppercase names.
			if("POSTGRESQL".indexOf(dbType)>-1||"GREENPLUM".indexOf(dbType)>-1||"HIVE".indexOf(dbType)>-1||"IMPALA".indexOf(dbType)>-1){
				if(null!=tableSchema){
					tableSchema=tableSchema.toLowerCase();
				}
				res = conn.getMetaData().getTables(null, tableSchema,tableName.toLowerCase(), new String[] { "TABLE" });
			}else{
				res = conn.getMetaData().getTables(null, tableSchema,tableName.toUpperCase(), new String[] { "TABLE" });
			}
			
			if (res.next()) {
				ifexist = true;
			}
		} catch (Exception e) {
			logger.error("error:",e);
			// Errors are logged and rethrown here, whereas checkDBConnect turns them into false.
			throw e;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					logger.error("error:",e);
				}
			}
		}
		return ifexist;
	}
	
	
	/**
	 * Returns the uppercased database product name, which isexistTable compares against known
	 * product strings.
	 */
	public static String getDBVersion(Connection conn) throws SQLException{
		DatabaseMetaData metadata = conn.getMetaData();
		return metadata.getDatabaseProductName().toUpperCase();
	}

}
