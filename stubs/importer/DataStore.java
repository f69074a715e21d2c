// Part of the stand-ins for the outside import and export programs (stubs/importer, stubs/exporter):
// their access to the metadata and storage databases.
package importer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;

/**
 * Part of the stand-ins for the platform's outside data jobs (the importer here, the exporter in
 * stubs/exporter): the metadata database from the settings (jdbc.*), a company's storage database as
 * registered in company_storage_db, and the attributes of a data set.
 */
public final class DataStore {

	private DataStore() {
	}

	/**
	 * 平台库连接（自动提交）
	 */
	public static Connection openMeta() throws SQLException {
		return DriverManager.getConnection(DynamicParam.get("jdbc.url", ""), DynamicParam.get("jdbc.username", ""),
				DynamicParam.get("jdbc.password", ""));
	}

	/**
	 * 存储库信息：按存储库id，没有时按企业；都没有时返回null
	 */
	public static DBInfoBean storage(Connection meta, String dbId, String companyId) throws SQLException {
		String sql = "select db_id, company_id, db_name, db_type, db_driver, db_url, db_user, db_password, db_schema"
				+ " from company_storage_db where db_id = ? or (cast(? as varchar) is null and company_id = ?)"
				+ " order by case when db_id = ? then 0 else 1 end limit 1";
		try (PreparedStatement ps = meta.prepareStatement(sql)) {
			ps.setString(1, dbId);
			ps.setString(2, dbId);
			ps.setString(3, companyId);
			ps.setString(4, dbId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				DBInfoBean info = new DBInfoBean();
				info.setDbId(rs.getString("db_id"));
				info.setCompanyId(rs.getString("company_id"));
				info.setDbName(rs.getString("db_name"));
				info.setDbType(rs.getString("db_type"));
				info.setDbDriver(rs.getString("db_driver"));
				info.setDbUrl(rs.getString("db_url"));
				info.setDbUser(rs.getString("db_user"));
				info.setDbPassword(rs.getString("db_password"));
				info.setDbSchema(rs.getString("db_schema"));
				return info;
			}
		}
	}

	/**
	 * 打开存储库（或其他数据库）连接，打不开时抛出异常
	 */
	public static Connection open(DBInfoBean info) throws SQLException {
		Connection conn = StorageDBUtil.getIntance().getConnection(info);
		if (null == conn) {
			throw new SQLException("can't connect to " + (null == info ? null : info.getDbUrl()));
		}
		return conn;
	}

	/**
	 * 数据表中的字段，按顺序：普通字段（全部或仅在用的）和在用的自定义字段；originColumnType 为格式化前的类型
	 */
	public static List<AttrConfigBean> attrs(Connection meta, String dataId, boolean usedOnly) throws SQLException {
		String sql = "select a.attr_id, a.attr_name, a.attr_type, a.attr_class, a.field_name, a.column_type,"
				+ " a.filter_type, a.is_used, o.column_type as origin_column_type"
				+ " from config_attr a left join config_attr_origin o on o.attr_id = a.attr_id"
				+ " where a.data_id = ? and ((coalesce(a.attr_class, '1') = '1' and (a.is_used = '1' or ?))"
				+ " or (a.attr_class = '2' and a.is_used = '1'))"
				+ " order by a.order_id, a.attr_id";
		List<AttrConfigBean> list = new ArrayList<AttrConfigBean>();
		try (PreparedStatement ps = meta.prepareStatement(sql)) {
			ps.setString(1, dataId);
			ps.setBoolean(2, !usedOnly);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					AttrConfigBean attr = new AttrConfigBean();
					attr.setDataId(dataId);
					attr.setAttrId(rs.getString("attr_id"));
					attr.setAttrName(rs.getString("attr_name"));
					attr.setAttrType(rs.getString("attr_type"));
					attr.setAttrClass(null == rs.getString("attr_class") ? "1" : rs.getString("attr_class"));
					attr.setFieldName(rs.getString("field_name"));
					attr.setColumnType(rs.getString("column_type"));
					attr.setFilterType(rs.getString("filter_type"));
					attr.setIsUsed(rs.getString("is_used"));
					attr.setOriginColumnType(rs.getString("origin_column_type"));
					list.add(attr);
				}
			}
		}
		return list;
	}

	/**
	 * 执行一条带参数的更新
	 */
	public static int update(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * 查询第一行第一列，没有时返回null
	 */
	public static String queryString(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
