/*
 * Shared setup for resource tests on company DST01 with an administrator and a regular user.
 * Before each test it builds MockMvc and a JdbcTemplate, inserts both users if missing, creates
 * the company's storage database when none is registered, and makes sure the second local
 * PostgreSQL database and its sales table exist. It then runs the same cleanup that runs after
 * each test, so each test starts without the company's data configuration, downloads or stored
 * d-tables. Helpers build sessions, query and change the store, register the source database as a
 * data source, and upload, save and import CSV files through DataModule and Importer.
 */
package org.bi.platform.service.resmanage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.module.DBModule;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import importer.Importer;

/**
 * 数据资源测试（数据源、数据、下载、数据连接）的公共准备：测试企业 DST01 的管理员和普通用户、
 * 企业存储库、本机第二个 PostgreSQL 库 bi_ds_src（表 public.sales，12行）；结束时删除本企业的数据配置和数据表
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public abstract class DataSideTestSupport {

	protected static final String COMPANY_ID = "DST01";
	/** 管理员（岗位 A） */
	protected static final String ADMIN_ID = "DSTADM";
	/** 普通用户（岗位 C） */
	protected static final String USER_ID = "DSTU1";
	/** 源数据库 */
	protected static final String SOURCE_DB = "bi_ds_src";

	/**
	 * A fresh temporary folder per test, used as the upload file path.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected MybatisDao dao;

	@Autowired
	protected DataModule dataModule;

	@Autowired
	protected DBModule dbModule;

	/**
	 * The application's data source; jdbc wraps it for direct SQL on the platform database.
	 */
	@Autowired
	private DataSource dataSource;

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	@Before
	public void prepareCompany() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		jdbc = new JdbcTemplate(dataSource);
		// ON CONFLICT DO NOTHING leaves existing users untouched, so repeated runs still work.
		jdbc.update("insert into user_info (user_id, user_name, company_id, company_flag, dep_id, del_flag)"
				+ " values (?, '数据管理员', ?, '1', null, '0'), (?, '数据分析员', ?, '1', null, '0')"
				+ " on conflict (user_id) do nothing", ADMIN_ID, COMPANY_ID, USER_ID, COMPANY_ID);
		// The storage database is created once and kept across tests; the cleanup only drops its
		// tables.
		if (null == storageDb()) {
			StorageDBUtil.getIntance().createCompanyDB(COMPANY_ID, ADMIN_ID, dao);
		}
		prepareSourceDb();
		// Cleaning before the test as well as after removes what a run that stopped before its
		// @After left behind.
		cleanCompany();
	}

	/** 删除本企业的数据配置、存储库中的数据表、下载记录、文件服务器（HDFS方式）中的文件 */
	@After
	public void cleanCompany() throws Exception {
		// Subquery of every data_id the company owns across its four config tables. Child tables
		// are cleared through it first, because once the parent rows are deleted these ids can no
		// longer be found.
		String mine = "(select data_id from config_import_file where company_id = '" + COMPANY_ID + "'"
				+ " union select data_id from config_import_table where company_id = '" + COMPANY_ID + "'"
				+ " union select data_id from config_connect_table where company_id = '" + COMPANY_ID + "'"
				+ " union select data_id from config_data_link where company_id = '" + COMPANY_ID + "')";
		for (String table : new String[] { "config_attr", "config_attr_origin", "config_data_share", "config_link_node",
				"config_link_relation", "config_link_select", "config_link_where" }) {
			jdbc.update("delete from " + table + " where data_id in " + mine);
		}
		// Parent rows are removed by company id, after their children.
		for (String table : new String[] { "config_import_file", "config_import_table", "config_connect_table",
				"config_data_link", "config_db" }) {
			jdbc.update("delete from " + table + " where company_id = ?", COMPANY_ID);
		}
		jdbc.update("delete from config_db_right where user_id in (?, ?)", ADMIN_ID, USER_ID);
		jdbc.update("delete from dim_info where company_id = ?", COMPANY_ID);
		jdbc.update("delete from log_down_file where admin_id in (?, ?)", ADMIN_ID, USER_ID);
		// listFiles returns null when the folder does not exist, and the loop condition checks
		// that before reading the length.
		File[] stored = new File(DynamicParam.HDFS_DIR, COMPANY_ID).listFiles();
		for (int i = 0; null != stored && i < stored.length; i++) {
			stored[i].delete();
		}
		// Drops every table in the store schema whose name starts with d.
		String schema = storageDb().getDbSchema();
		for (List<String> row : storageQuery("select table_name from information_schema.tables where table_schema = '"
				+ schema + "' and table_name like 'd%'")) {
			storageUpdate("drop table " + schema + "." + row.get(0));
		}
	}

	/** 登录会话 */
	protected MockHttpSession session(String userId, String jobId) {
		// A plain mock session, not tied to the web context, holding only the bean built below.
		MockHttpSession session = new MockHttpSession();
		SessionInfoUtil.setUserSessBean(session, sessionBean(userId, jobId));
		return session;
	}

	/**
	 * Bean with one job, company DST01 and company flag "1"; no function rights or menus are set.
	 */
	protected UserSessionBean sessionBean(String userId, String jobId) {
		UserSessionBean bean = new UserSessionBean();
		bean.setUserID(userId);
		bean.setCompanyId(COMPANY_ID);
		bean.setCompanyFlag("1");
		bean.setJobIdArray(new String[] { jobId });
		return bean;
	}

	protected DBInfoBean storageDb() {
		return StorageDBUtil.getIntance().queryCompanyDbInfo(dao, COMPANY_ID);
	}

	/**
	 * Opens and closes its own connection for each statement.
	 */
	protected void storageUpdate(String sql) throws Exception {
		try (Connection conn = StorageDBUtil.getIntance().getConnection(storageDb());
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** 在企业存储库查询，每行为各列的文本 */
	protected List<List<String>> storageQuery(String sql) throws Exception {
		try (Connection conn = StorageDBUtil.getIntance().getConnection(storageDb())) {
			return query(conn, sql);
		}
	}

	/**
	 * Reads each column with getString, so numbers and dates arrive as text and SQL null as null;
	 * statement and result set are closed here, the connection is left to the caller.
	 */
	protected static List<List<String>> query(Connection conn, String sql) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= cols; i++) {
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	protected static String sourceUrl() {
		// The configured storage URL prefix, or the local default, followed by the source database
		// name.
		return DynamicParam.get("storage.url.prefix", "jdbc:postgresql://127.0.0.1:5432/") + SOURCE_DB;
	}

	/** 源库 bi_ds_src（用户 bi 有建库权限）及表 public.sales：12行，城市、金额、日期 */
	private static synchronized void prepareSourceDb() throws Exception {
		// Uses the configured platform account; the static lock keeps two threads from creating
		// the database at the same time.
		String user = DynamicParam.get("jdbc.username", "bi");
		String password = DynamicParam.get("jdbc.password", "bi");
		try (Connection conn = DriverManager.getConnection(DynamicParam.get("jdbc.url", ""), user, password)) {
			// Checks pg_database first, since PostgreSQL's CREATE DATABASE has no IF NOT EXISTS
			// and fails on an existing name.
			if (query(conn, "select 1 from pg_database where datname = '" + SOURCE_DB + "'").isEmpty()) {
				try (Statement stmt = conn.createStatement()) {
					stmt.execute("create database " + SOURCE_DB);
				}
			}
		}
		// A second connection goes to the source database itself, because the table has to be
		// created there and not in the database the first connection used.
		try (Connection conn = DriverManager.getConnection(sourceUrl(), user, password);
				Statement stmt = conn.createStatement()) {
			stmt.execute("create table if not exists public.sales (city varchar(20), amount numeric(10,2), sale_date date)");
			// Rows are inserted only into an empty table, so the 12 rows stay 12 across runs: even
			// i gives one city and odd i the other, amount is i × 10.5 (10.5 up to 126.0) and the
			// date lies i days after the base date.
			if (query(conn, "select 1 from public.sales").isEmpty()) {
				stmt.execute("insert into public.sales select case when i % 2 = 0 then '南京' else '苏州' end, i * 10.5,"
						+ " date '2024-01-01' + i from generate_series(1, 12) i");
			}
		}
	}

	/** 以管理员注册源库为数据源，返回数据源id */
	protected String registerSourceDb(String dbName, String interfaceFlag) throws Exception {
		DBConfigBean db = new DBConfigBean();
		db.setDbName(dbName);
		db.setDbType("postgresql");
		db.setDbDriver("org.postgresql.Driver");
		db.setDbUrl(sourceUrl());
		db.setDbUser(DynamicParam.get("jdbc.username", "bi"));
		db.setDbPassword(DynamicParam.get("jdbc.password", "bi"));
		db.setInterfaceFlag(interfaceFlag);
		// editDB with action "add" must answer retFlag 3; the new id is then read back by name and
		// creator.
		assertEquals(3, dbModule.editDB(db, "add", ADMIN_ID).getIntValue("retFlag"));
		return jdbc.queryForObject("select db_id from config_db where db_name = ? and create_id = ?", String.class,
				dbName, ADMIN_ID);
	}

	/** 上传文件并复制到临时表：返回校验后的文件配置（失败时含 resFlag 以外的信息由调用方判断） */
	protected JSONObject upload(String fileName, String suffix, byte[] content) throws Exception {
		// Each upload gets its own new temporary folder.
		FileConfigBean fileBean = new FileConfigBean();
		fileBean.setFilePath(tmp.newFolder().getAbsolutePath());
		fileBean.setCompanyId(COMPANY_ID);
		fileBean.setFileSuffix(suffix);
		fileBean.setDataName(fileName);
		// The multipart part is named name.suffix and has no content type.
		return dataModule.uploadFile("add", new MockMultipartFile("file", fileName + "." + suffix, null, content),
				fileBean);
	}

	/** 上传csv、建临时表、保存配置，返回文件配置 */
	protected FileConfigBean saveCsv(String name, String csv) throws Exception {
		JSONObject res = upload(name, "csv", csv.getBytes(StandardCharsets.UTF_8));
		// Fails with the returned msg when resFlag is not success.
		assertEquals(res.getString("msg"), "success", res.getString("resFlag"));
		// copyFromFile, getColumnInfo and saveFileInfo run in this order: the copy yields the
		// column count that names the columns, and the derived attributes are saved as JSON with
		// the file config.
		FileConfigBean fileBean = dataModule.copyFromFile(COMPANY_ID, ADMIN_ID, (FileConfigBean) res.get("fileConfigBean"));
		List<AttrConfigBean> attrs = dataModule.getColumnInfo(fileBean.getColumnNum(),
				ColumnUtil.getColumnNameList(fileBean.getColumnNum()), fileBean, null, COMPANY_ID);
		dataModule.saveFileInfo(fileBean, JSON.toJSONString(attrs), ADMIN_ID, COMPANY_ID);
		return fileBean;
	}

	/** 上传csv并导入为数据表，返回数据id */
	protected String importedCsv(String name, String csv) throws Exception {
		String dataId = saveCsv(name, csv).getDataId();
		// One importer pass for the company; the file must then be in import_state "9".
		new Importer().runOnce(COMPANY_ID);
		assertEquals("9", jdbc.queryForObject("select import_state from config_import_file where data_id = ?",
				String.class, dataId));
		return dataId;
	}

	/** 属性id，按顺序 */
	protected List<String> attrIds(String dataId) {
		// Attribute ids ordered by order_id.
		return jdbc.queryForList("select attr_id from config_attr where data_id = ? order by order_id", String.class,
				dataId);
	}
}
