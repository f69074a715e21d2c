/*
 * Creates, finds and moves each company's storage database on a PostgreSQL server, and opens JDBC
 * connections for any registered database. createCompanyDB creates the database through the
 * server's default database, adds the schema and records the result through the platform session,
 * and queryCompanyDbInfo reads that record back. transferCompanyData uses both: it finds or
 * creates the target store, copies a user's tables there through moveTables and copyTable, and
 * then repoints the user's data settings to the new company. The class keeps no mutable state and
 * is reached through one shared instance; each connection it opens is closed before its method
 * returns, except the one getConnection hands to its caller.
 */
package org.bi.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.SparkAuth;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;

/**
 * 企业存储库：每个企业在存储服务器(PostgreSQL)上一个数据库，库内一个模式 bi；
 * 登记在平台库的 company_storage_db 表（StorageDBMapper）
 */
public class StorageDBUtil {

	private static Logger logger = LogManager.getLogger(StorageDBUtil.class);

	private static final StorageDBUtil INSTANCE = new StorageDBUtil();

	/** 存储库类型 */
	private static final String STORAGE_DB_TYPE = "postgresql";
	/** 企业存储库内的模式名（各企业库内相同；DataModule.queryDimName 直接查询 bi.dim_<企业id>） */
	private static final String STORAGE_SCHEMA = "bi";
	/** 建库时连接的服务器默认库 */
	private static final String SERVER_DB = "postgres";
	/** 数据库已存在 */
	private static final String DUPLICATE_DATABASE = "42P04";
	/** 迁移数据时每批插入的行数 */
	private static final int BATCH_SIZE = 1000;

	private StorageDBUtil() {
	}

	public static StorageDBUtil getIntance() {
		return INSTANCE;
	}

	/**
	 * 企业的存储库信息，企业还没有存储库时返回null
	 */
	public DBInfoBean queryCompanyDbInfo(SqlSession sqlSession, String companyId) {
		// A null or empty id returns null without touching the session, which transferCompanyData
		// treats the same as a company with no store.
		if (StringTools.isEmpty(companyId)) {
			return null;
		}
		return sqlSession.selectOne("LoginMapper.queryCompanyStorage", companyId);
	}

	/**
	 * 按数据库信息的驱动、地址、用户、密码打开连接，失败时记日志返回null；调用方负责关闭
	 */
	public Connection getConnection(DBInfoBean dbInfo) throws SQLException {
		// A missing bean or address is logged and turned into null rather than an exception, so
		// every caller must null-check the result.
		if (null == dbInfo || StringTools.isEmpty(dbInfo.getDbUrl())) {
			logger.error("数据库连接信息为空，无法连接！");
			return null;
		}
		Connection conn = null;
		try {
			if (StringTools.isNotEmpty(dbInfo.getDbDriver())) {
				Class.forName(dbInfo.getDbDriver());
			}
			boolean authFlag = true;
			if (1 == Constant.IS_AUTH && "spark".equalsIgnoreCase(dbInfo.getDbType())) {
				authFlag = new SparkAuth().intiSpark(Constant.AUTH_PATH, dbInfo.getDbUser());
			}
			if (authFlag) {
				conn = DriverManager.getConnection(dbInfo.getDbUrl(), dbInfo.getDbUser(), dbInfo.getDbPassword());
			} else {
				logger.error("hive认证失败：" + dbInfo.getDbUrl());
			}
		} catch (Exception e) {
			logger.error("获取数据库连接出错：" + dbInfo.getDbUrl() + "；" + e.toString());
		}
		return conn;
	}

	/**
	 * 在存储服务器上建立企业的数据库（已存在则沿用）和模式，并登记到平台库；失败返回false
	 */
	public boolean createCompanyDB(String companyId, String userId, SqlSession sqlSession) {
		if (StringTools.isEmpty(companyId)) {
			logger.error("企业id为空，不能创建存储库！");
			return false;
		}
		String urlPrefix = DynamicParam.get("storage.url.prefix", "jdbc:postgresql://127.0.0.1:5432/");
		// For example, company id C-01 is lowercased and the hyphen is replaced, giving
		// bi_store_c_01 with the default prefix; the configured prefix is joined directly to that
		// name to form the URL.
		String dbName = getStorageDbName(companyId);
		DBInfoBean dbInfo = new DBInfoBean();
		dbInfo.setCompanyId(companyId);
		dbInfo.setDbName(dbName);
		dbInfo.setDbType(STORAGE_DB_TYPE);
		dbInfo.setDbDriver(DynamicParam.get("storage.driver", "org.postgresql.Driver"));
		dbInfo.setDbUrl(urlPrefix + dbName);
		dbInfo.setDbUser(DynamicParam.get("storage.username", ""));
		dbInfo.setDbPassword(DynamicParam.get("storage.password", ""));
		dbInfo.setDbSchema(STORAGE_SCHEMA);
		try {
			// The order matters: the database must exist before createSchema can connect to it,
			// and both must succeed before the record is inserted, so a failure in either leaves
			// no registration behind.
			createDatabase(dbInfo, urlPrefix + SERVER_DB);
			createSchema(dbInfo);
			dbInfo.setDbId(UniqueCodeUtil.queryDBId(sqlSession));
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("dbInfo", dbInfo);
			param.put("createId", userId);
			param.put("createTime", DateUtil.getDateTime());
			sqlSession.insert("StorageDBMapper.insertCompanyDb", param);
			logger.info("企业[" + companyId + "]的存储库" + dbName + "." + dbInfo.getDbSchema() + "已建立");
			return true;
		} catch (Exception e) {
			logger.error("创建企业[" + companyId + "]的存储库" + dbName + "失败：", e);
			return false;
		}
	}

	/**
	 * 把用户的数据表从原企业的存储库移到新企业的存储库（新企业没有存储库时先建立），
	 * 并把用户数据配置的存储库、企业改为新企业的；失败返回false
	 */
	public boolean transferCompanyData(String fromCompanyId, String toCompanyId, String userId,
			SqlSession sqlSession) {
		try {
			// A source company without a store has nothing to move, so this counts as success and
			// the user's settings are left unchanged.
			DBInfoBean fromDb = queryCompanyDbInfo(sqlSession, fromCompanyId);
			if (null == fromDb) {
				logger.info("企业[" + fromCompanyId + "]没有存储库，不需要迁移数据");
				return true;
			}
			DBInfoBean toDb = queryCompanyDbInfo(sqlSession, toCompanyId);
			// When the target has no store, one is created and then read back, so that its
			// generated dbId is available below; if creation fails, toDb stays null.
			if (null == toDb && createCompanyDB(toCompanyId, userId, sqlSession)) {
				toDb = queryCompanyDbInfo(sqlSession, toCompanyId);
			}
			if (null == toDb) {
				logger.error("企业[" + toCompanyId + "]的存储库不存在且无法创建");
				return false;
			}
			List<String> dataIdList = sqlSession.selectList("StorageDBMapper.queryUserDataIds", userId);
			// Two stores are the same when the address matches exactly and the schema matches
			// ignoring case. In that case no table is copied, but the settings below are still
			// updated. A null address or schema throws, and the catch then returns false.
			boolean sameStore = fromDb.getDbUrl().equals(toDb.getDbUrl())
					&& fromDb.getDbSchema().equalsIgnoreCase(toDb.getDbSchema());
			if (!sameStore && !dataIdList.isEmpty()) {
				moveTables(fromDb, toDb, dataIdList);
			}
			// The four mapper updates share one map of user, target dbId and target company. They
			// run only after the tables have moved, so a failed move leaves the settings pointing
			// at the old store.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("userId", userId);
			param.put("dbId", toDb.getDbId());
			param.put("companyId", toCompanyId);
			sqlSession.update("StorageDBMapper.updateUserFileStorage", param);
			sqlSession.update("StorageDBMapper.updateUserTableStorage", param);
			sqlSession.update("StorageDBMapper.updateUserApiStorage", param);
			sqlSession.update("StorageDBMapper.updateUserLinkCompany", param);
			logger.info("用户[" + userId + "]的" + dataIdList.size() + "个数据已从企业[" + fromCompanyId + "]迁移到企业["
					+ toCompanyId + "]");
			return true;
		} catch (Exception e) {
			logger.error("迁移用户[" + userId + "]的数据出错：", e);
			return false;
		}
	}

	/**
	 * 存储库名：前缀 + 小写的企业id（非字母数字换成下划线）
	 */
	private static String getStorageDbName(String companyId) {
		return DynamicParam.get("storage.db.prefix", "bi_store_") + toIdentifier(companyId);
	}

	/**
	 * Only a-z, 0-9 and underscore survive, and lowercasing runs first, so A becomes a rather than
	 * an underscore; a null value throws NullPointerException.
	 */
	private static String toIdentifier(String value) {
		return value.toLowerCase().replaceAll("[^a-z0-9_]", "_");
	}

	/**
	 * Doubles any embedded double quote and wraps the name in double quotes, so my"db becomes
	 * "my""db" and is read as one identifier with its case kept.
	 */
	private static String quoteIdent(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * 连接服务器的默认库建库（CREATE DATABASE 不能在事务中执行，用自动提交的单独连接）
	 */
	private void createDatabase(DBInfoBean dbInfo, String serverUrl) throws SQLException {
		// The server connection reuses the store's driver and credentials but points at the
		// server's default database, since the new database cannot be connected to before it
		// exists.
		DBInfoBean serverInfo = new DBInfoBean();
		serverInfo.setDbDriver(dbInfo.getDbDriver());
		serverInfo.setDbUrl(serverUrl);
		serverInfo.setDbUser(dbInfo.getDbUser());
		serverInfo.setDbPassword(dbInfo.getDbPassword());
		Connection conn = getConnection(serverInfo);
		if (null == conn) {
			throw new SQLException("无法连接存储服务器：" + serverUrl);
		}
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(true);
			pstmt = conn.prepareStatement("select 1 from pg_database where datname = ?");
			pstmt.setString(1, dbInfo.getDbName());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				logger.info("存储库" + dbInfo.getDbName() + "已存在，直接登记");
				return;
			}
			stmt = conn.createStatement();
			try {
				// The quoted name keeps its case, and toIdentifier has already lowercased it, so
				// it agrees with the exact-name catalog check above.
				stmt.executeUpdate("create database " + quoteIdent(dbInfo.getDbName()));
			} catch (SQLException e) {
				// 并发建库时另一方已建好
				if (!DUPLICATE_DATABASE.equals(e.getSQLState())) {
					throw e;
				}
			}
		} finally {
			DBUtil.close(rs, pstmt, stmt, conn);
		}
	}

	/**
	 * Connects to the new database itself, because a schema belongs to one database; if not exists
	 * makes a repeated call on an existing store a no-op.
	 */
	private void createSchema(DBInfoBean dbInfo) throws SQLException {
		Connection conn = getConnection(dbInfo);
		if (null == conn) {
			throw new SQLException("无法连接存储库：" + dbInfo.getDbUrl());
		}
		Statement stmt = null;
		try {
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			stmt.executeUpdate("create schema if not exists " + quoteIdent(dbInfo.getDbSchema()));
		} finally {
			DBUtil.close(stmt, conn);
		}
	}

	/**
	 * 把数据表（<dataid> 和暂存表 <dataid>_tmp）复制到目标库，全部提交后再在源库一次删除；
	 * 源库删除失败时回滚并删掉目标库中的副本
	 */
	private void moveTables(DBInfoBean fromDb, DBInfoBean toDb, List<String> dataIdList) throws SQLException {
		// One DBUtil, chosen by the source type, builds the drop SQL and checks for tables on both
		// sides, while copyTable reads PostgreSQL catalogs directly.
		DBUtil dbUtil = DBFactory.getInstance(fromDb.getDbType());
		String fromSchema = fromDb.getDbSchema();
		String toSchema = toDb.getDbSchema();
		Connection srcConn = getConnection(fromDb);
		Connection dstConn = getConnection(toDb);
		try {
			if (null == srcConn || null == dstConn) {
				throw new SQLException("无法连接存储库：" + fromDb.getDbUrl() + " / " + toDb.getDbUrl());
			}
			List<String> tableList = new ArrayList<String>();
			for (String dataId : dataIdList) {
				// Each data id yields two candidate names, the table and its _tmp companion, both
				// lowercased; D100 gives d100 and d100_tmp, and only the names present at the
				// source are moved.
				String[] names = { dataId.toLowerCase(), (dataId + "_tmp").toLowerCase() };
				for (String name : names) {
					if (dbUtil.isExistTable(fromSchema, name, fromDb.getDbType(), srcConn)) {
						tableList.add(name);
					}
				}
			}
			dstConn.setAutoCommit(false);
			srcConn.setAutoCommit(false);
			try {
				for (String table : tableList) {
					if (dbUtil.isExistTable(toSchema, table, toDb.getDbType(), dstConn)) {
						execute(dstConn, dbUtil.getDropTableSql(toSchema, table));
					}
					copyTable(srcConn, dstConn, fromSchema, toSchema, table);
				}
				dstConn.commit();
			} catch (SQLException e) {
				// On any copy failure the target drops every table copied in this call, and the
				// exception ends the move before anything is dropped at the source.
				dstConn.rollback();
				throw e;
			} finally {
				// The source has only been read so far, and rolling back ends that read
				// transaction whether or not the copy succeeded.
				srcConn.rollback();
			}
			// Source tables are dropped only after the target commit, so at no point is the data
			// held by neither store; all the source drops commit together.
			try {
				for (String table : tableList) {
					execute(srcConn, dbUtil.getDropTableSql(fromSchema, table));
				}
				srcConn.commit();
			} catch (SQLException e) {
				// If a source drop fails, the source drops are undone and the target copies are
				// dropped, which returns both stores to where they started; if that cleanup fails
				// it is logged, and the original error is still thrown.
				srcConn.rollback();
				try {
					for (String table : tableList) {
						execute(dstConn, dbUtil.getDropTableSql(toSchema, table));
					}
					dstConn.commit();
				} catch (SQLException dropError) {
					logger.error("删除目标库中已复制的表失败：" + tableList, dropError);
				}
				throw e;
			}
			logger.info("已迁移数据表：" + tableList);
		} finally {
			DBUtil.close(srcConn, dstConn);
		}
	}

	/**
	 * 按源表的列定义（含注释）在目标库建表，再分批复制数据
	 */
	private void copyTable(Connection srcConn, Connection dstConn, String fromSchema, String toSchema, String table)
			throws SQLException {
		// Reads each column's name, type text and comment from pg_attribute in column order;
		// format_type keeps modifiers such as varchar(50) or numeric(10,2).
		List<String[]> columnList = new ArrayList<String[]>();
		PreparedStatement pstmt = srcConn.prepareStatement("select a.attname, format_type(a.atttypid, a.atttypmod),"
				+ " col_description(a.attrelid, a.attnum) from pg_attribute a"
				+ " join pg_class c on c.oid = a.attrelid join pg_namespace n on n.oid = c.relnamespace"
				+ " where lower(n.nspname) = lower(?) and lower(c.relname) = lower(?)"
				+ " and a.attnum > 0 and not a.attisdropped order by a.attnum");
		ResultSet rs = null;
		try {
			pstmt.setString(1, fromSchema);
			pstmt.setString(2, table);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				columnList.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
			}
		} finally {
			DBUtil.close(rs, pstmt);
		}
		if (columnList.isEmpty()) {
			throw new SQLException("读取不到表" + fromSchema + "." + table + "的列");
		}
		String toTable = quoteIdent(toSchema) + "." + quoteIdent(table);
		StringBuilder createSql = new StringBuilder("create table ").append(toTable).append(" (");
		StringBuilder columnSql = new StringBuilder();
		StringBuilder valueSql = new StringBuilder();
		// One pass builds three parallel lists: the column definitions, the insert column list and
		// one placeholder per column. Two columns a and b give ("a" integer, "b" text), ("a", "b")
		// and (?, ?).
		for (int i = 0; i < columnList.size(); i++) {
			String[] column = columnList.get(i);
			if (i > 0) {
				createSql.append(", ");
				columnSql.append(", ");
				valueSql.append(", ");
			}
			createSql.append(quoteIdent(column[0])).append(" ").append(column[1]);
			columnSql.append(quoteIdent(column[0]));
			valueSql.append("?");
		}
		createSql.append(")");
		execute(dstConn, createSql.toString());
		for (String[] column : columnList) {
			if (null != column[2]) {
				execute(dstConn, "comment on column " + toTable + "." + quoteIdent(column[0]) + " is '"
						+ column[2].replace("'", "''") + "'");
			}
		}

		Statement srcStmt = null;
		PreparedStatement insertStmt = null;
		ResultSet dataRs = null;
		int rowCount = 0;
		try {
			srcStmt = srcConn.createStatement();
			// The fetch size lets the PostgreSQL driver stream rows in batches; the driver honours
			// it only because moveTables turned auto-commit off.
			srcStmt.setFetchSize(BATCH_SIZE);
			dataRs = srcStmt.executeQuery("select " + columnSql + " from " + quoteIdent(fromSchema) + "."
					+ quoteIdent(table));
			insertStmt = dstConn.prepareStatement("insert into " + toTable + " (" + columnSql + ") values ("
					+ valueSql + ")");
			int columnNum = columnList.size();
			while (dataRs.next()) {
				for (int i = 1; i <= columnNum; i++) {
					insertStmt.setObject(i, dataRs.getObject(i));
				}
				insertStmt.addBatch();
				rowCount++;
				// A batch is sent every 1000 rows: 2500 rows are sent at 1000 and 2000, and the
				// remaining 500 go in the final call below.
				if (rowCount % BATCH_SIZE == 0) {
					insertStmt.executeBatch();
				}
			}
			if (rowCount % BATCH_SIZE != 0) {
				insertStmt.executeBatch();
			}
		} finally {
			DBUtil.close(dataRs, srcStmt, insertStmt);
		}
		logger.info("表" + fromSchema + "." + table + "复制到" + toSchema + "，共" + rowCount + "行");
	}

	private void execute(Connection conn, String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			DBUtil.close(stmt);
		}
	}
}
