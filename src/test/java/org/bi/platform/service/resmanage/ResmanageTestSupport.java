/*
 * Spring-wired JUnit base for the resource-management tests. Before each test it builds MockMvc
 * over the web context, picks a run suffix, inserts the three test users, makes sure the company
 * storage database exists and then wipes leftovers; after each test the same wipe runs again.
 * Subclasses log in through session, which fills a session bean with the job's function rights
 * read from job_func. They reach the company store through storageUpdate and storageQuery, each of
 * which looks up the store and opens its own connection. Ids put in dataIds during a test are what
 * the wipe uses to drop their storage tables and config rows.
 */
package org.bi.platform.service.resmanage;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 资源管理（维度、分组、导航、数据权限）测试的公共准备：测试企业 VST01 及其用户、
 * 企业存储库、登录会话；结束时删除本企业在这些表中的数据
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public abstract class ResmanageTestSupport {

	/** 测试企业 */
	protected static final String COMPANY_ID = "VST01";
	/** 企业管理员（岗位 A） */
	protected static final String ADMIN_ID = "VSTADM";
	/** 普通用户（岗位 C） */
	protected static final String USER1_ID = "VSTU1";
	protected static final String USER2_ID = "VSTU2";

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected DataSource dataSource;

	@Autowired
	protected MybatisDao dao;

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	/** 本次运行的后缀，使名称在各企业之间不重复 */
	protected String suffix;

	/** 测试中登记的数据id，结束时删除其配置 */
	protected List<String> dataIds = new ArrayList<String>();

	@Before
	public void prepareCompany() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// jdbc must be set before addUser and cleanCompany run below, since both write through it.
		jdbc = new JdbcTemplate(dataSource);
		// The first eight characters of a random UUID are its first hex group, e.g. "3f9a1c2e", so
		// the suffix never contains a hyphen.
		suffix = UUID.randomUUID().toString().substring(0, 8);
		addUser(ADMIN_ID, "维度管理员");
		addUser(USER1_ID, "张三");
		addUser(USER2_ID, "李四");
		// The store is created only when the company has none; cleanCompany below reads its
		// schema, so it has to exist before the wipe.
		if (null == storageDb()) {
			StorageDBUtil.getIntance().createCompanyDB(COMPANY_ID, ADMIN_ID, dao);
		}
		// Wiping at the start as well clears rows left by a run that stopped before its @After.
		cleanCompany();
	}

	@After
	public void cleanCompany() throws Exception {
		// Rights are matched by company or by any of the three test users, so rows recorded under
		// another company for these users go too.
		jdbc.update("delete from user_dim_authority where company_id = ? or user_id in (?, ?, ?)",
				COMPANY_ID, ADMIN_ID, USER1_ID, USER2_ID);
		jdbc.update("delete from dim_info where company_id = ?", COMPANY_ID);
		jdbc.update("delete from group_config where company_id = ?", COMPANY_ID);
		jdbc.update("delete from navi_config where company_id = ?", COMPANY_ID);
		jdbc.update("delete from config_db where company_id = ?", COMPANY_ID);
		// Each registered data id loses its attribute and file-import rows and its table in the
		// store schema.
		for (String dataId : dataIds) {
			jdbc.update("delete from config_attr where data_id = ?", dataId);
			jdbc.update("delete from config_import_file where data_id = ?", dataId);
			storageUpdate("drop table if exists " + storageDb().getDbSchema() + "." + dataId);
		}
		// PostgreSQL folds unquoted identifiers to lower case, so the check for dim_vst01 and the
		// unquoted delete on dim_VST01 reach the same table; the check keeps the delete from
		// failing when no dimension has written values yet.
		if (!storageQuery("select 1 from information_schema.tables where table_schema = '"
				+ storageDb().getDbSchema() + "' and table_name = 'dim_" + COMPANY_ID.toLowerCase() + "'").isEmpty()) {
			storageUpdate("delete from " + storageDb().getDbSchema() + ".dim_" + COMPANY_ID);
		}
	}

	private void addUser(String userId, String userName) {
		// on conflict do nothing makes the insert repeatable across runs, since cleanCompany never
		// deletes these users.
		jdbc.update("insert into user_info (user_id, user_name, company_id, company_flag, del_flag)"
				+ " values (?, ?, ?, '1', '0') on conflict (user_id) do nothing", userId, userName, COMPANY_ID);
	}

	/** 登录会话：管理员岗位 A，或普通用户岗位 C，带岗位的功能权限 */
	protected MockHttpSession session(String userId, String jobId) {
		UserSessionBean bean = new UserSessionBean();
		bean.setUserID(userId);
		bean.setCompanyId(COMPANY_ID);
		bean.setCompanyFlag("1");
		bean.setJobIdArray(new String[] { jobId });
		bean.setFuncRightMap(jobRights(jdbc, jobId));
		MockHttpSession session = new MockHttpSession();
		SessionInfoUtil.setUserSessBean(session, bean);
		return session;
	}

	/** 岗位的功能权限，同登录 */
	public static Map<String, Map<String, String>> jobRights(JdbcTemplate jdbc, String jobId) {
		// Each function id of the job becomes a key with an empty map; a job with no rows yields
		// an empty map, and repeated ids collapse to one key.
		Map<String, Map<String, String>> rights = new HashMap<String, Map<String, String>>();
		for (String funcId : jdbc.queryForList("select func_id from job_func where job_id = ?", String.class, jobId)) {
			rights.put(funcId, new HashMap<String, String>());
		}
		return rights;
	}

	protected DBInfoBean storageDb() {
		return StorageDBUtil.getIntance().queryCompanyDbInfo(dao, COMPANY_ID);
	}

	/** 在企业存储库执行语句（建表、插数据） */
	protected void storageUpdate(String sql) throws Exception {
		// A fresh connection per statement, closed by try-with-resources; storageDb is looked up
		// again on every call.
		try (Connection conn = StorageDBUtil.getIntance().getConnection(storageDb());
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** 在企业存储库查询，每行为各列的文本 */
	protected List<List<String>> storageQuery(String sql) throws Exception {
		try (Connection conn = StorageDBUtil.getIntance().getConnection(storageDb())) {
			return DataSideTestSupport.query(conn, sql);
		}
	}
}
