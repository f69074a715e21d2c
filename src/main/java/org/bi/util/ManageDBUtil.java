/*
 * Recomputes a company's used storage from the real size of its PostgreSQL storage database,
 * writes it to the metadata database, and also lists a company's administrators.
 * updateCompanyUsedSpace gets the storage database info through StorageDBUtil, asks
 * queryStorageBytes for the byte total, rounds up to whole megabytes and runs a MyBatis update.
 * Any failure is only logged, and the stored value stays as it was. queryCompanyAdmin rethrows
 * MyBatis runtime errors as SQLException.
 */
package org.bi.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.bace.UserBaceBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBUtil;

/**
 * 企业管理工具：企业已用存储空间的重新计算、企业管理员查询
 */
public class ManageDBUtil {

	private static Logger logger = Logger.getLogger(ManageDBUtil.class);

	/** 管理员岗位 */
	private static final String ADMIN_JOB_ID = "A";

	/** 1MB 的字节数 */
	private static final long BYTES_PER_MB = 1024L * 1024L;

	/** 企业存储库(PostgreSQL)某 schema 下所有表(含索引、toast)占用的字节数 */
	private static final String PG_SCHEMA_SIZE_SQL = "select coalesce(sum(pg_total_relation_size(c.oid)), 0)"
			+ " from pg_class c join pg_namespace n on n.oid = c.relnamespace"
			+ " where n.nspname in (?, lower(?)) and c.relkind in ('r', 'p', 'm')";

	/** 未配置 schema 时取连接的当前 schema */
	private static final String PG_CURRENT_SCHEMA_SIZE_SQL = "select coalesce(sum(pg_total_relation_size(c.oid)), 0)"
			+ " from pg_class c join pg_namespace n on n.oid = c.relnamespace"
			+ " where n.nspname = current_schema() and c.relkind in ('r', 'p', 'm')";

	private ManageDBUtil() {
	}

	/**
	 * 按企业存储库中表的实际大小重新计算企业已用空间(MB，向上取整)，写回 company_info.used_space。
	 * 企业还没有存储库时已用空间为0；存储库查不到大小时只记日志，不改原值。
	 * @param companyId 企业id
	 * @param dao 元数据库会话
	 */
	public static void updateCompanyUsedSpace(String companyId, SqlSession dao) {
		if (StringTools.isEmpty(companyId) || null == dao) {
			logger.warn("更新企业已用空间：企业id或会话为空");
			return;
		}
		try {
			long usedBytes = 0L;
			// A null result means the company has no storage database yet; 0 bytes is then
			// written.
			DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(dao, companyId);
			if (null != dbInfoBean) {
				usedBytes = queryStorageBytes(dbInfoBean);
			}
			// Rounds up to whole megabytes. For example, 0 gives 0, 1 gives 1, 1048576 gives 1,
			// and 1048577 gives 2.
			long usedSpace = (usedBytes + BYTES_PER_MB - 1) / BYTES_PER_MB;
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("companyId", companyId);
			// Capped before the int cast, so a very large total cannot wrap to a negative number.
			paramMap.put("usedSpace", Integer.valueOf((int) Math.min(usedSpace, Integer.MAX_VALUE)));
			// No commit is issued here; the update runs on the session the caller passed in.
			dao.update("ManageDBMapper.updateCompanyUsedSpace", paramMap);
			logger.info("企业[" + companyId + "]已用空间:" + usedSpace + "MB");
		} catch (Exception e) {
			logger.error("更新企业[" + companyId + "]已用空间失败:", e);
		}
	}

	/**
	 * 查询企业的管理员(岗位A)，按用户id排序
	 * @param companyId 企业id
	 * @param dao 元数据库会话
	 * @return 管理员列表，没有时为空列表
	 */
	public static List<UserBaceBean> queryCompanyAdmin(String companyId, SqlSession dao) throws SQLException {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("companyId", companyId);
		paramMap.put("jobId", ADMIN_JOB_ID);
		try {
			return dao.selectList("ManageDBMapper.queryCompanyAdmin", paramMap);
		} catch (RuntimeException e) {
			throw new SQLException("查询企业[" + companyId + "]管理员失败", e);
		}
	}

	/**
	 * 企业存储库 schema 中全部表占用的字节数
	 */
	private static long queryStorageBytes(DBInfoBean dbInfoBean) throws SQLException {
		// Only a PostgreSQL storage database (type compared case-insensitively) can be measured;
		// any other type throws, and the caller logs it.
		if (!"postgresql".equalsIgnoreCase(dbInfoBean.getDbType())) {
			throw new SQLException("不支持的存储库类型:" + dbInfoBean.getDbType());
		}
		String schema = dbInfoBean.getDbSchema();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			if (null == conn) {
				throw new SQLException("无法连接企业存储库:" + dbInfoBean.getDbId());
			}
			// With no schema configured, the connection's current_schema() is measured instead.
			if (StringTools.isEmpty(schema)) {
				pstmt = conn.prepareStatement(PG_CURRENT_SCHEMA_SIZE_SQL);
			} else {
				pstmt = conn.prepareStatement(PG_SCHEMA_SIZE_SQL);
				pstmt.setString(1, schema);
				pstmt.setString(2, schema);
			}
			result = pstmt.executeQuery();
			// An aggregate always returns one row; the 0 fallback only covers an empty result set.
			return result.next() ? result.getLong(1) : 0L;
		} finally {
			DBUtil.close(result, pstmt, conn);
		}
	}
}
