/*
 * Prepares and tears down the shared state for the report controller tests. Before each test it
 * builds a MockMvc over the Spring web context, a JdbcTemplate, a random run suffix and a
 * logged-in admin session for company C0001. The helpers record every user and CSV dataset they
 * create in a list. Reports, labels, templates and navigation entries are found by the suffix in
 * their names. After each test, cleanSupport deletes by those lists and by the suffix. Requests go
 * through call, which posts to the F0501 path and returns the body. Storage statements go through
 * storageUpdate on the company's storage connection.
 */
package org.bi.platform.service.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sql.DataSource;

import importer.Importer;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.service.resmanage.ResmanageTestSupport;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 实时分析（报表）与开放接口测试的公共准备：预置企业 C0001 及其管理员 BIADMIN（岗位 A）的登录会话；
 * 数据按 DataModule 的文件上传路径载入企业存储库；结束时删除本次建的数据集、报表、标签、模板等
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public abstract class DataViewTestSupport {

	/** 预置企业与其管理员 */
	protected static final String COMPANY_ID = "C0001";
	protected static final String ADMIN_ID = "BIADMIN";

	/**
	 * Every call target is BASE + url + "/F0501". For example, findData becomes
	 * /platform/dataview/findData/F0501.
	 */
	protected static final String BASE = "/platform/dataview/";

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected DataSource dataSource;

	@Autowired
	protected MybatisDao dao;

	@Autowired
	protected DataModule dataModule;

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	/** 本次运行的后缀（大写字母数字） */
	protected String suffix;

	protected MockHttpSession admin;

	/**
	 * Data ids from loadCsv. cleanSupport removes their config rows and drops their storage
	 * tables.
	 */
	private final List<String> dataIds = new ArrayList<String>();
	/**
	 * Users inserted by user(). Their reports, jobs and user rows are removed after each test.
	 */
	private final List<String> userIds = new ArrayList<String>();

	@Before
	public void prepareSupport() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		jdbc = new JdbcTemplate(dataSource);
		// The value is taken modulo 36^8 = 2821109907456 and written in base 36, so the suffix has
		// at most eight upper-case letters or digits. For example, 1297 gives "101".
		suffix = Long.toString(Math.abs(new Random().nextLong()) % 2821109907456L, 36).toUpperCase();
		// This must come after the jdbc assignment, because session reads the job's rights through
		// jdbc.
		admin = session(ADMIN_ID, "A");
	}

	@After
	public void cleanSupport() throws Exception {
		// Admin reports are matched by the suffix in their name. Reports made by this run's users
		// are all taken, since those users exist only for this run.
		List<String> reportIds = jdbc.queryForList("select report_id from report_info where create_id = ? and report_name like ?",
				String.class, ADMIN_ID, "%" + suffix + "%");
		for (String userId : userIds) {
			reportIds.addAll(jdbc.queryForList("select report_id from report_info where create_id = ?", String.class, userId));
		}
		for (String reportId : reportIds) {
			// Child tables are cleared first and report_info last, so no row still refers to the
			// report id when the report row goes.
			for (String table : new String[] { "report_label_rel", "report_data", "report_menu", "report_url", "report_cache",
					"report_img", "report_visit_log", "report_download_log", "report_email_log", "report_info" }) {
				jdbc.update("delete from " + table + " where report_id = ?", reportId);
			}
			// Navigation rows keyed by the report id are removed too.
			jdbc.update("delete from navi_config where navi_id = ?", reportId);
		}
		jdbc.update("delete from report_label where label_name like ?", "%" + suffix + "%");
		// The subquery reads report_tpl, so this must run before the template rows themselves are
		// deleted.
		jdbc.update("delete from report_tpl_config where tpl_id in (select tpl_id from report_tpl where tpl_name like ?)",
				"%" + suffix + "%");
		jdbc.update("delete from report_tpl where tpl_name like ?", "%" + suffix + "%");
		jdbc.update("delete from navi_config where navi_name like ?", "%" + suffix + "%");
		for (String dataId : dataIds) {
			// attr_level rows are found through config_attr, so they must be deleted before the
			// dataset's config_attr rows.
			jdbc.update("delete from attr_level where attr_id in (select attr_id from config_attr where data_id = ?)", dataId);
			jdbc.update("delete from attr_rule where data_id = ?", dataId);
			jdbc.update("delete from config_attr_origin where data_id = ?", dataId);
			jdbc.update("delete from config_attr where data_id = ?", dataId);
			jdbc.update("delete from config_import_file where data_id = ?", dataId);
			// Each dataset has a table named by its data id, plus a _TMP table, in the company's
			// storage schema. "if exists" lets cleanup go on when a load stopped early.
			storageUpdate("drop table if exists " + storageDb().getDbSchema() + "." + dataId);
			storageUpdate("drop table if exists " + storageDb().getDbSchema() + "." + dataId + "_TMP");
		}
		for (String userId : userIds) {
			// user_job is cleared before user_info for the same user.
			jdbc.update("delete from user_job where user_id = ?", userId);
			jdbc.update("delete from user_info where user_id = ?", userId);
		}
	}

	/** 会话中的登录用户（企业 C0001） */
	protected MockHttpSession session(String userId, String jobId) {
		// Fills the bean the controllers read back through SessionInfoUtil. The function rights
		// come from the job's rows in the database, so the job id decides what the session may do.
		UserSessionBean bean = new UserSessionBean();
		bean.setUserID(userId);
		bean.setUserName("用户" + userId);
		bean.setCompanyId(COMPANY_ID);
		bean.setCompanyFlag("1");
		bean.setIpAddress("127.0.0.1");
		bean.setJobIdArray(new String[] { jobId });
		bean.setFuncRightMap(ResmanageTestSupport.jobRights(jdbc, jobId));
		MockHttpSession session = new MockHttpSession(context.getServletContext());
		SessionInfoUtil.setUserSessBean(session, bean);
		return session;
	}

	/** 企业 C0001 的普通用户（岗位 C），结束时删除 */
	protected String user(String tag) {
		// The id is the tag plus the suffix, e.g. "RSC" + "4K9Z" gives RSC4K9Z. It is queued for
		// cleanup before the inserts, so a failure afterwards still removes it.
		String userId = tag + suffix;
		userIds.add(userId);
		jdbc.update("insert into user_info (user_id, user_name, company_id, company_flag, del_flag) values (?, ?, ?, '1', '0')",
				userId, "用户" + userId, COMPANY_ID);
		jdbc.update("insert into user_job (user_id, job_id) values (?, 'C')", userId);
		return userId;
	}

	/**
	 * 按 DataModule 的文件路径载入一个 csv 数据集：上传校验、复制到存储库临时表、取列信息、保存文件与属性配置；
	 * 再由程序外导入程序的替身（stubs/importer）把临时表建成数据表（导入状态 9）
	 * @return 数据id
	 */
	protected String loadCsv(String dataName, String csv) throws Exception {
		FileConfigBean file = new FileConfigBean();
		file.setCompanyId(COMPANY_ID);
		file.setFileSuffix("csv");
		file.setDataName(dataName);
		// The upload gets a fresh temporary directory. File.delete on it afterwards removes it
		// only if it is empty.
		file.setFilePath(Files.createTempDirectory("dataview").toString());
		JSONObject upload = dataModule.uploadFile("add",
				new MockMultipartFile("file", dataName + ".csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)), file);
		new java.io.File(file.getFilePath()).delete();
		// The whole upload reply is the failure message, so a rejected file shows why.
		assertEquals(upload.toJSONString(), "success", upload.getString("resFlag"));
		// The id is recorded right after a successful upload, so cleanup covers the dataset even
		// if a later step fails.
		dataIds.add(file.getDataId());
		file = dataModule.copyFromFile(COMPANY_ID, ADMIN_ID, file);
		assertTrue(file.getErrInfo(), file.isCheckFlag());
		// Default column names are generated from the column count found by copyFromFile.
		// getColumnInfo and saveFileInfo then turn them into attribute configs.
		List<String> columnNames = ColumnUtil.getColumnNameList(file.getColumnNum());
		List<AttrConfigBean> attrs = dataModule.getColumnInfo(file.getColumnNum(), columnNames, file, null, COMPANY_ID);
		dataModule.saveFileInfo(file, JSON.toJSONString(attrs), ADMIN_ID, COMPANY_ID);

		// 程序外的导入程序（stubs/importer）：临时表按属性id建成数据表
		new Importer().runOnce(COMPANY_ID);
		// If runOnce did not finish this dataset, the state differs from 9 and the test stops
		// here.
		assertEquals("9", one("select import_state from config_import_file where data_id = ?", file.getDataId()));
		return file.getDataId();
	}

	/** 数据集的属性：名称 → 属性id，按顺序 */
	protected Map<String, String> attrIds(String dataId) {
		// A LinkedHashMap keeps the order_id order. If two attributes share a name, the later one
		// wins.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		for (Map<String, Object> row : jdbc.queryForList(
				"select attr_name, attr_id from config_attr where data_id = ? order by order_id", dataId)) {
			ids.put((String) row.get("attr_name"), (String) row.get("attr_id"));
		}
		return ids;
	}

	protected DBInfoBean storageDb() {
		// Looked up on every call, so schema, URL and credentials always come from the database.
		return StorageDBUtil.getIntance().queryCompanyDbInfo(dao, COMPANY_ID);
	}

	protected void storageUpdate(String sql) throws Exception {
		// Opens one connection per statement. try-with-resources closes the statement and
		// connection even when execute throws.
		try (Connection conn = StorageDBUtil.getIntance().getConnection(storageDb());
				Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	/** 以 POST 调用 /platform/dataview/<url>/F0501，返回应答文本 */
	protected String call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = MockMvcRequestBuilders.post(BASE + url + "/F0501").session(session);
		// params are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		MvcResult result = mvc.perform(req).andReturn();
		// The url is the assertion message, so a non-200 status names the endpoint that failed.
		assertEquals(url, 200, result.getResponse().getStatus());
		// Decoded as UTF-8 so the Chinese names in replies compare correctly.
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	protected JSONObject callObj(MockHttpSession session, String url, String... params) throws Exception {
		return JSON.parseObject(call(session, url, params));
	}

	protected JSONArray callArr(MockHttpSession session, String url, String... params) throws Exception {
		return JSON.parseArray(call(session, url, params));
	}

	protected String one(String sql, Object... args) {
		// queryForObject needs exactly one row. No row or several rows throws, so names used here
		// must be unique.
		return jdbc.queryForObject(sql, String.class, args);
	}
}
