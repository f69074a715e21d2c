// Stand-in for the import program outside this code that turns saved data sets into their data tables.
// See the class comment.
package importer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.ApiBaseInfoBean;
import org.bi.bace.DBInfoBean;
import org.bi.bace.LinkRelationBean;
import org.bi.bace.LinkWhereBean;
import org.bi.db.util.DBFactory;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.util.DataLinkUtil;
import org.bi.util.DateUtil;
import org.bi.util.OpenAPIUtil;
import org.bi.util.StringTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;

/**
 * Stands in for the platform's outside import job (not part of this code). One pass over the data
 * sets waiting for it, each turned into its data table <schema>.<dataId> in the company's storage
 * database: columns named by attribute id (plus <attrId>_TMP holding a formatted column's original
 * value), row_num and record_num (the load batch).
 * <ul>
 * <li>uploaded files with import_state 1: copied from the staging table <schema>.<dataId>_TMP;</li>
 * <li>extracted tables with import_state 0: copied from the registered source database, replacing
 * the data (storage_type 1) or adding a batch;</li>
 * <li>data links with run_state 0: the join of their data sets;</li>
 * <li>open API subscriptions (api_table) with import_state 0: the API called page by page through
 * OpenAPIUtil with the saved parameter values, one attribute per result column.</li>
 * </ul>
 * The state goes to 2 while it works, then 9; on failure it goes back so a later pass retries.
 * Run: java -cp target/classes:&lt;dependencies&gt; importer.Importer [companyId]
 */
public class Importer {

	private static Logger logger = LogManager.getLogger(Importer.class);

	/** 每批插入的行数 */
	private static final int BATCH_SIZE = 500;

	/**
	 * 参数：企业id（可省略，省略时处理所有企业的）
	 */
	public static void main(String[] args) throws Exception {
		int count = new Importer().runOnce(args.length > 0 ? args[0] : null);
		logger.info("imported " + count + " data sets");
	}

	/**
	 * 处理等待中的数据（companyId 为空时不限企业），返回成功的个数
	 */
	public int runOnce(String companyId) throws SQLException {
		int count = 0;
		try (Connection meta = DataStore.openMeta()) {
			for (String[] row : waiting(meta, "select data_id, storage_db_id, company_id from config_import_file"
					+ " where del_flag = '0' and import_state = '1'", companyId)) {
				count += importFile(meta, row[0], row[1], row[2]) ? 1 : 0;
			}
			for (String[] row : waiting(meta, "select data_id, storage_db_id, company_id from config_import_table"
					+ " where del_flag = '0' and import_state = '0'", companyId)) {
				count += importTable(meta, row[0], row[1], row[2]) ? 1 : 0;
			}
			for (String[] row : waiting(meta, "select data_id, null, company_id from config_data_link"
					+ " where del_flag = '0' and run_state = '0'", companyId)) {
				count += runLink(meta, row[0], row[2]) ? 1 : 0;
			}
			for (String[] row : waiting(meta, "select a.data_id, a.storage_db_id, s.company_id, a.create_time"
					+ " from api_table a join company_storage_db s on s.db_id = a.storage_db_id"
					+ " where a.del_flag = '0' and a.import_state = '0'", companyId)) {
				count += importApi(meta, row[0], row[1], row[2]) ? 1 : 0;
			}
		}
		return count;
	}

	private List<String[]> waiting(Connection meta, String sql, String companyId) throws SQLException {
		List<String[]> list = new ArrayList<String[]>();
		try (PreparedStatement ps = meta.prepareStatement(sql + " and (cast(? as varchar) is null or company_id = ?)"
				+ " order by create_time, data_id")) {
			ps.setString(1, companyId);
			ps.setString(2, companyId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
				}
			}
		}
		return list;
	}

	/**
	 * 文件：由临时表复制，完成后删除临时表
	 */
	private boolean importFile(Connection meta, String dataId, String storageDbId, String companyId) {
		if (!claim(meta, "config_import_file", "import_state", dataId, "1")) {
			return false;
		}
		try {
			DBInfoBean store = storageOf(meta, storageDbId, companyId);
			List<AttrConfigBean> attrs = DataStore.attrs(meta, dataId, false);
			String staging = store.getDbSchema() + "." + dataId + "_TMP";
			int rows;
			try (Connection conn = DataStore.open(store)) {
				String target = createTable(conn, store.getDbSchema(), dataId, attrs);
				rows = copyRows(conn, "select " + sourceColumns(attrs) + " from " + staging + " order by row_num",
						conn, target, attrs, 1);
				fillCustom(conn, target, attrs);
				try (Statement stmt = conn.createStatement()) {
					stmt.execute("drop table if exists " + staging);
				}
			}
			finish(meta, "config_import_file", "import_state", dataId, store, rows);
			return true;
		} catch (Exception e) {
			logger.error("importing file " + dataId + " failed", e);
			release(meta, "config_import_file", "import_state", dataId, "1");
			return false;
		}
	}

	/**
	 * 数据库表：由源库读取全部数据；存储方式1先删除历史数据，否则追加一批
	 */
	private boolean importTable(Connection meta, String dataId, String storageDbId, String companyId) {
		if (!claim(meta, "config_import_table", "import_state", dataId, "0")) {
			return false;
		}
		try {
			DBInfoBean store = storageOf(meta, storageDbId, companyId);
			List<AttrConfigBean> attrs = DataStore.attrs(meta, dataId, false);
			DBConfigBean source = new DBConfigBean();
			String dataTable;
			String splitType;
			String splitPostfix;
			String storageType;
			try (PreparedStatement ps = meta.prepareStatement("select d.db_type, d.db_driver, d.db_url, d.db_user,"
					+ " d.db_password, t.data_table, t.split_type, t.split_postfix, t.storage_type"
					+ " from config_import_table t join config_db d on d.db_id = t.db_id where t.data_id = ?")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new SQLException("the source database of " + dataId + " is gone");
					}
					source.setDbType(rs.getString(1));
					source.setDbDriver(rs.getString(2));
					source.setDbUrl(rs.getString(3));
					source.setDbUser(rs.getString(4));
					source.setDbPassword(rs.getString(5));
					dataTable = rs.getString(6);
					splitType = rs.getString(7);
					splitPostfix = rs.getString(8);
					storageType = rs.getString(9);
				}
			}
			dataTable = splitTableName(source, dataTable, splitType, splitPostfix);
			int rows;
			try (Connection conn = DataStore.open(store); Connection src = new DBConfigUtil().getConnection(source)) {
				if (null == src) {
					throw new SQLException("can't connect to " + source.getDbUrl());
				}
				String target = store.getDbSchema() + "." + dataId;
				int batch = 1;
				boolean exists = DBFactory.getInstance(store.getDbType()).isExistTable(store.getDbSchema(), dataId,
						store.getDbType(), conn);
				if (exists && !"1".equals(storageType)) {
					batch = Integer.parseInt(DataStore.queryString(conn,
							"select coalesce(max(record_num), 0) + 1 from " + target));
				} else {
					createTable(conn, store.getDbSchema(), dataId, attrs);
				}
				rows = copyRows(src, "select " + sourceColumns(attrs) + " from " + dataTable, conn, target, attrs,
						batch);
				fillCustom(conn, target, attrs);
			}
			finish(meta, "config_import_table", "import_state", dataId, store, rows);
			return true;
		} catch (Exception e) {
			logger.error("importing table " + dataId + " failed", e);
			release(meta, "config_import_table", "import_state", dataId, "0");
			return false;
		}
	}

	/**
	 * 数据连接：按关联关系、过滤条件连接各数据表，结果存为 <schema>.<连接id>
	 */
	private boolean runLink(Connection meta, String dataId, String companyId) {
		if (!claim(meta, "config_data_link", "run_state", dataId, "0")) {
			return false;
		}
		try {
			DBInfoBean store = storageOf(meta, null, companyId);
			DataLinkUtil util = new DataLinkUtil();
			util.setListSelect(linkAttrs(meta, "select a.data_id, a.attr_id, a.attr_type from config_link_select s"
					+ " join config_attr a on a.attr_id = s.attr_id where s.data_id = ? order by s.select_no", dataId));
			util.setListAllAttr(linkAttrs(meta, "select a.data_id, a.attr_id, a.attr_type from config_link_relation r"
					+ " join config_attr a on a.attr_id in (r.left_attr_id, r.right_attr_id) where r.data_id = ?",
					dataId));
			List<LinkRelationBean> relations = new ArrayList<LinkRelationBean>();
			List<LinkWhereBean> wheres = new ArrayList<LinkWhereBean>();
			try (PreparedStatement ps = meta.prepareStatement("select left_data_id, left_attr_id, left_attr_type,"
					+ " right_data_id, right_attr_id, right_attr_type from config_link_relation where data_id = ?"
					+ " order by relation_no")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						LinkRelationBean relation = new LinkRelationBean();
						relation.setDataId(dataId);
						relation.setLeftDataId(rs.getString(1));
						relation.setLeftAttrId(rs.getString(2));
						relation.setLeftAttrType(rs.getString(3));
						relation.setRightDataId(rs.getString(4));
						relation.setRightAttrId(rs.getString(5));
						relation.setRightAttrType(rs.getString(6));
						relations.add(relation);
					}
				}
			}
			try (PreparedStatement ps = meta.prepareStatement("select attr_id, where_value from config_link_where"
					+ " where data_id = ? order by where_no")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						LinkWhereBean where = new LinkWhereBean();
						where.setDataId(dataId);
						where.setAttrId(rs.getString(1));
						where.setWhereValue(rs.getString(2));
						wheres.add(where);
					}
				}
			}
			util.setListRelation(relations);
			util.setListDataLinkWhere(wheres);
			String sql = util.generateDataLinkSql();
			if (StringTools.isEmpty(sql)) {
				throw new SQLException("data link " + dataId + " has no valid definition");
			}
			String target = store.getDbSchema() + "." + dataId;
			int rows;
			try (Connection conn = DataStore.open(store); Statement stmt = conn.createStatement()) {
				stmt.execute("drop table if exists " + target);
				stmt.execute("create table " + target + " as select q.*, cast(row_number() over () as integer) as row_num,"
						+ " 1 as record_num from (" + sql + ") q");
				rows = Integer.parseInt(DataStore.queryString(conn, "select count(*) from " + target));
			}
			finish(meta, "config_data_link", "run_state", dataId, store, rows);
			return true;
		} catch (Exception e) {
			logger.error("running data link " + dataId + " failed", e);
			release(meta, "config_data_link", "run_state", dataId, "0");
			return false;
		}
	}

	/**
	 * 开放接口：按保存的参数（isDes为1的加密）分页调用接口，数据isDes为1时解密；
	 * 返回字段登记为属性（只在第一次），按属性建表存入全部数据
	 */
	private boolean importApi(Connection meta, String dataId, String storageDbId, String companyId) {
		if (!claim(meta, "api_table", "import_state", dataId, "0")) {
			return false;
		}
		try {
			DBInfoBean store = storageOf(meta, storageDbId, companyId);
			ApiBaseInfoBean api = new ApiBaseInfoBean();
			String serviceApiId;
			String createId;
			try (PreparedStatement ps = meta.prepareStatement("select b.service_api_id, b.api_code, b.api_url, b.client_id,"
					+ " b.pass_word, b.sys_id, b.req_system, b.is_des, b.access_key, a.create_id from api_table a"
					+ " join api_base_info b on b.service_api_id = a.service_api_id where a.data_id = ?")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new SQLException("the API of " + dataId + " is gone");
					}
					serviceApiId = rs.getString(1);
					api.setApiCode(rs.getString(2));
					api.setApiUrl(rs.getString(3));
					api.setClientId(rs.getString(4));
					api.setPassWord(rs.getString(5));
					api.setSysId(rs.getString(6));
					api.setReqSystem(rs.getString(7));
					api.setIsDes(rs.getString(8));
					api.setAccessKey(rs.getString(9));
					createId = rs.getString(10);
				}
			}
			StringBuilder params = new StringBuilder();
			try (PreparedStatement ps = meta.prepareStatement("select param_code, is_des, param_rule_data"
					+ " from api_param_info where api_id = ?")) {
				ps.setString(1, serviceApiId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						params.append(params.length() > 0 ? "," : "").append(rs.getString(1)).append('=')
								.append(OpenAPIUtil.paramEncrypt(rs.getString(2), api.getAccessKey(), rs.getString(3)));
					}
				}
			}
			api.setParamInfoStr(params.toString());
			DataStore.update(meta, "insert into config_attr (attr_id, data_id, import_type, attr_name, attr_type,"
					+ " attr_class, field_name, column_type, col_length, col_scale, filter_type, order_id, is_used,"
					+ " admin_id, admin_time) select 'A' || lpad(cast(nextval('seq_attr_id') as varchar), 9, '0'), ?,"
					+ " '4', r.result_name, case when r.result_type = 'INTEGER' or r.result_type like 'DECIMAL%'"
					+ " then '1' else '3' end, '1', r.result_code, r.result_type, r.result_length,"
					+ " case when r.result_type like 'DECIMAL%' then 4 else 0 end, case when r.result_type = 'INTEGER'"
					+ " or r.result_type like 'DECIMAL%' then '2' else '9' end, row_number() over (), '1', ?, ?"
					+ " from api_result_info r where r.api_id = ?"
					+ " and not exists (select 1 from config_attr c where c.data_id = ?)",
					dataId, createId, DateUtil.getDateTime(), serviceApiId, dataId);
			List<AttrConfigBean> attrs = DataStore.attrs(meta, dataId, false);
			StringBuilder fields = new StringBuilder();
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (AttrConfigBean attr : attrs) {
				fields.append(fields.length() > 0 ? "," : "").append(attr.getFieldName());
				columns.append(attr.getAttrId()).append(", ");
				marks.append("?, ");
			}
			api.setResultInfoStr(fields.toString());
			int total = OpenAPIUtil.getTotalNum(api);
			int rows = 0;
			try (Connection conn = DataStore.open(store)) {
				String target = createTable(conn, store.getDbSchema(), dataId, attrs);
				try (PreparedStatement ps = conn.prepareStatement("insert into " + target + " (" + columns
						+ "row_num, record_num) values (" + marks + "?, 1)")) {
					JSONArray data;
					int page = 1;
					do {
						data = respData(api, OpenAPIUtil.resetFulAPIByPage(api, page++));
						for (int r = 0; r < data.size(); r++) {
							JSONObject row = data.getJSONObject(r);
							for (int i = 0; i < attrs.size(); i++) {
								setValue(ps, i + 1, row.getString(attrs.get(i).getFieldName()));
							}
							ps.setInt(attrs.size() + 1, ++rows);
							ps.addBatch();
						}
						ps.executeBatch();
					} while (!data.isEmpty() && rows < total);
				}
			}
			finish(meta, "api_table", "import_state", dataId, store, rows);
			return true;
		} catch (Exception e) {
			logger.error("importing API data " + dataId + " failed", e);
			release(meta, "api_table", "import_state", dataId, "0");
			return false;
		}
	}

	/** 接口应答中的数据行，isDes为1时先解密；应答不对时抛出异常 */
	private static JSONArray respData(ApiBaseInfoBean api, String retJson) throws SQLException {
		JSONObject json = StringTools.isEmpty(retJson) ? null : JSON.parseObject(retJson);
		Object respData = null == json || null == json.getJSONObject("BodyResp") ? null
				: json.getJSONObject("BodyResp").get("RespData");
		if (null == respData) {
			throw new SQLException("the API answered no data: " + retJson);
		}
		if ("1".equals(api.getIsDes())) {
			return JSON.parseArray(DesUtils.decrypt(respData.toString(), api.getAccessKey()));
		}
		return (JSONArray) respData;
	}

	private List<AttrConfigBean> linkAttrs(Connection meta, String sql, String dataId) throws SQLException {
		List<AttrConfigBean> list = new ArrayList<AttrConfigBean>();
		try (PreparedStatement ps = meta.prepareStatement(sql)) {
			ps.setString(1, dataId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					AttrConfigBean attr = new AttrConfigBean();
					attr.setDataId(rs.getString(1));
					attr.setAttrId(rs.getString(2));
					attr.setAttrType(rs.getString(3));
					list.add(attr);
				}
			}
		}
		return list;
	}

	/**
	 * 置为处理中；已被别的程序取走时返回false
	 */
	private boolean claim(Connection meta, String table, String stateColumn, String dataId, String waitState) {
		try {
			return 1 == DataStore.update(meta, "update " + table + " set " + stateColumn + " = '2' where data_id = ? and "
					+ stateColumn + " = ?", dataId, waitState);
		} catch (SQLException e) {
			logger.error("can't claim " + dataId, e);
			return false;
		}
	}

	private void release(Connection meta, String table, String stateColumn, String dataId, String waitState) {
		try {
			DataStore.update(meta, "update " + table + " set " + stateColumn + " = ? where data_id = ?", waitState, dataId);
		} catch (SQLException e) {
			logger.error("can't reset the state of " + dataId, e);
		}
	}

	/**
	 * 完成：状态9，行数、更新时间、占用空间(MB)
	 */
	private void finish(Connection meta, String table, String stateColumn, String dataId, DBInfoBean store, int rows)
			throws SQLException {
		int space;
		try (Connection conn = DataStore.open(store)) {
			space = Integer.parseInt(DataStore.queryString(conn, "select cast(ceil(pg_total_relation_size(cast(? as regclass))"
					+ " / 1048576.0) as integer)", store.getDbSchema() + "." + dataId.toLowerCase()));
		}
		String spaceColumn = table.startsWith("config_import") ? ", storage_space = " + space : "";
		DataStore.update(meta, "update " + table + " set " + stateColumn + " = '9', record_num = ?, last_update_time = ?"
				+ spaceColumn + " where data_id = ?", rows, DateUtil.getDateTime(), dataId);
	}

	private DBInfoBean storageOf(Connection meta, String storageDbId, String companyId) throws SQLException {
		DBInfoBean store = DataStore.storage(meta, storageDbId, companyId);
		if (null == store) {
			throw new SQLException("no storage database for " + storageDbId + "/" + companyId);
		}
		return store;
	}

	/**
	 * 分表：表名中的 $ 换为记录的后缀，没有时换为源库中最大的后缀
	 */
	private String splitTableName(DBConfigBean source, String dataTable, String splitType, String splitPostfix)
			throws SQLException {
		if (dataTable.indexOf('$') < 0) {
			return dataTable;
		}
		String postfix = splitPostfix;
		if (StringTools.isEmpty(postfix)) {
			DBInfoBean info = new DBInfoBean();
			info.setDbType(source.getDbType());
			info.setDbDriver(source.getDbDriver());
			info.setDbUrl(source.getDbUrl());
			info.setDbUser(source.getDbUser());
			info.setDbPassword(source.getDbPassword());
			String[] parts = dataTable.split("\\.");
			postfix = DBFactory.getInstance(source.getDbType()).getMaxTableSplit(parts[0], parts[1], "$", info, splitType);
		}
		if (StringTools.isEmpty(postfix)) {
			throw new SQLException("no split table for " + dataTable);
		}
		return dataTable.replace("$", postfix);
	}

	/**
	 * 建数据表：普通字段（有原值的加 _TMP 列）、自定义字段、row_num、record_num
	 */
	private String createTable(Connection conn, String schema, String dataId, List<AttrConfigBean> attrs)
			throws SQLException {
		String target = schema + "." + dataId;
		StringBuilder sql = new StringBuilder("create table ").append(target).append(" (");
		for (AttrConfigBean attr : attrs) {
			sql.append(attr.getAttrId()).append(' ').append(typeOf(attr.getColumnType())).append(", ");
			if (isFormatted(attr)) {
				sql.append(attr.getAttrId()).append("_TMP ").append(typeOf(attr.getOriginColumnType())).append(", ");
			}
		}
		sql.append("row_num integer, record_num integer)");
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("drop table if exists " + target);
			stmt.execute(sql.toString());
		}
		return target;
	}

	private static String typeOf(String columnType) {
		return StringTools.isEmpty(columnType) ? "varchar(1000)" : columnType;
	}

	private static boolean isFormatted(AttrConfigBean attr) {
		return "1".equals(attr.getAttrClass()) && StringTools.isNotEmpty(attr.getOriginColumnType());
	}

	/** 源表（临时表或源库表）中普通字段的列名 */
	private static String sourceColumns(List<AttrConfigBean> attrs) {
		StringBuilder sb = new StringBuilder();
		for (AttrConfigBean attr : attrs) {
			if ("1".equals(attr.getAttrClass())) {
				sb.append(sb.length() > 0 ? ", " : "").append(attr.getFieldName());
			}
		}
		return sb.toString();
	}

	/**
	 * 逐行复制普通字段；格式化的字段（时间）存格式化后的值，原值存入 _TMP 列
	 */
	private int copyRows(Connection src, String selectSql, Connection conn, String target, List<AttrConfigBean> attrs,
			int batch) throws SQLException {
		List<AttrConfigBean> common = new ArrayList<AttrConfigBean>();
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (AttrConfigBean attr : attrs) {
			if ("1".equals(attr.getAttrClass())) {
				common.add(attr);
				columns.append(attr.getAttrId()).append(", ");
				marks.append("?, ");
				if (isFormatted(attr)) {
					columns.append(attr.getAttrId()).append("_TMP, ");
					marks.append("?, ");
				}
			}
		}
		String insertSql = "insert into " + target + " (" + columns + "row_num, record_num) values (" + marks + "?, ?)";
		int rows = 0;
		try (Statement stmt = src.createStatement(); ResultSet rs = stmt.executeQuery(selectSql);
				PreparedStatement ps = conn.prepareStatement(insertSql)) {
			while (rs.next()) {
				rows++;
				int p = 1;
				for (int i = 0; i < common.size(); i++) {
					AttrConfigBean attr = common.get(i);
					String value = rs.getString(i + 1);
					if (isFormatted(attr)) {
						setValue(ps, p++, formatValue(attr.getFilterType(), value));
					}
					setValue(ps, p++, value);
				}
				ps.setInt(p++, rows);
				ps.setInt(p, batch);
				ps.addBatch();
				if (rows % BATCH_SIZE == 0) {
					ps.executeBatch();
				}
			}
			ps.executeBatch();
		}
		return rows;
	}

	/** 文本值交给数据库按列类型转换 */
	private static void setValue(PreparedStatement ps, int index, String value) throws SQLException {
		if (null == value) {
			ps.setNull(index, Types.VARCHAR);
		} else {
			ps.setObject(index, value, Types.OTHER);
		}
	}

	/**
	 * 时间字段按过滤方式格式化（4 年月，6 年月日，7 年月日时分秒）；其他原样
	 */
	private static String formatValue(String filterType, String value) {
		if (null == value || DateUtil.judgeTimeField(value) <= 0) {
			return value;
		}
		String time = DateUtil.getFormatStrTime(value);
		if ("4".equals(filterType)) {
			return DateUtil.formatDateTime(time, "yyyy-MM");
		} else if ("6".equals(filterType)) {
			return DateUtil.formatDateTime(time, "yyyy-MM-dd");
		} else if ("7".equals(filterType)) {
			return time;
		}
		return value;
	}

	/**
	 * 自定义字段：表达式中是字段id，按表达式计算
	 */
	private void fillCustom(Connection conn, String target, List<AttrConfigBean> attrs) {
		for (AttrConfigBean attr : attrs) {
			if ("2".equals(attr.getAttrClass()) && StringTools.isNotEmpty(attr.getFieldName())) {
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate("update " + target + " set " + attr.getAttrId() + " = (" + attr.getFieldName() + ")");
				} catch (SQLException e) {
					logger.error("custom attribute " + attr.getAttrId() + " [" + attr.getFieldName() + "] failed: " + e);
				}
			}
		}
	}
}
