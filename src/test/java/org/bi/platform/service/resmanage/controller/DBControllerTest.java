/*
 * Exercises the data-source controller under function code F0201 through call, which posts
 * alternating name/value pairs, requires status 200 and returns the UTF-8 body. edit fills the
 * connection form with the source URL and with the user and password from DynamicParam, adds any
 * extra pairs, and returns the retFlag the controller answers; the first test reads those codes
 * case by case. The grant test flips a user's visibility with save-user-right. The DACP test
 * points DynamicParam.DACP_DB_URL at a stub server for its duration.
 */
package org.bi.platform.service.resmanage.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.DataSideTestSupport;
import org.bi.util.UniqueCodeUtil;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dacp.DacpServer;

/**
 * 注册、测试、修改、删除数据源（级联），授权与收回，从DACP选择数据源
 */
public class DBControllerTest extends DataSideTestSupport {

	private static final String BASE = "/platform/resmanage/db/";

	private String call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(BASE + url + "/F0201").session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}

	/** 数据源表单：名称、源库地址、用户、密码、驱动 */
	private int edit(MockHttpSession session, String type, String dbName, String password, String driver,
			String... more) throws Exception {
		List<String> params = new ArrayList<String>();
		// Fixed fields come first and extra pairs such as dbId or dbDesc are appended after them,
		// keeping the name/value alternation that call expects.
		String[] base = { "type", type, "dbName", dbName, "dbType", "postgresql", "dbDriver", driver, "dbUrl", sourceUrl(),
				"dbUser", DynamicParam.get("jdbc.username", "bi"), "dbPassword", password };
		for (String p : base) {
			params.add(p);
		}
		for (String p : more) {
			params.add(p);
		}
		return JSON.parseObject(call(session, "data-db-edit", params.toArray(new String[0]))).getIntValue("retFlag");
	}

	private List<String> userIds(String json) {
		List<String> ids = new ArrayList<String>();
		JSONArray list = JSON.parseArray(json);
		for (int i = 0; i < list.size(); i++) {
			// Each entry of the user list carries its id under userID.
			ids.add(list.getJSONObject(i).getString("userID"));
		}
		return ids;
	}

	private boolean listed(MockHttpSession session, String dbId) throws Exception {
		JSONObject res = JSON.parseObject(call(session, "data-db-list"));
		JSONArray list = res.getJSONArray("dbList");
		// A response without dbList counts as not listed rather than failing.
		for (int i = 0; null != list && i < list.size(); i++) {
			if (dbId.equals(list.getJSONObject(i).getString("dbId"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectionIsTestedSavedEditedAndDeletedWithWhatDependsOnIt() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		String password = DynamicParam.get("jdbc.password", "bi");
		String pg = "org.postgresql.Driver";
		// As asserted here, test answers 1 for a good connection, 0 for a wrong password and 2
		// when the MySQL driver is given a PostgreSQL URL; add answers 0 on a wrong password, 3
		// when saved and 4 when the same name is added again.
		assertEquals(1, edit(admin, "test", "源库", password, pg));
		assertEquals(0, edit(admin, "test", "源库", password + "-wrong", pg));
		assertEquals(2, edit(admin, "test", "源库", password, "com.mysql.cj.jdbc.Driver"));
		assertEquals(0, edit(admin, "add", "源库", password + "-wrong", pg));
		assertEquals(3, edit(admin, "add", "源库", password, pg));
		assertEquals(4, edit(admin, "add", "源库", password, pg));
		// The id is read back by name within the company, which relies on the repeated add above
		// having saved no second row.
		String dbId = jdbc.queryForObject("select db_id from config_db where db_name = '源库' and company_id = ?",
				String.class, COMPANY_ID);
		assertTrue(listed(admin, dbId));

		// Editing with the same form plus dbId also answers 3; the description changes while the
		// URL stays.
		assertEquals(3, edit(admin, "edit", "源库", password, pg, "dbId", dbId, "dbDesc", "销售库"));
		JSONObject info = JSON.parseObject(call(admin, "data-db-singleInfo", "dbId", dbId)).getJSONObject("dbInfo");
		assertEquals("销售库", info.getString("dbDesc"));
		assertEquals(sourceUrl(), info.getString("dbUrl"));

		// 删除：其上抽取的数据置为删除，由数据生成的维度删除
		String dataId = UniqueCodeUtil.queryDataId(dao);
		// An import row in state '9' on this source and a dimension built from it, keyed by the
		// same id, are set up so the cascade can be observed.
		jdbc.update("insert into config_import_table (data_id, db_id, data_name, import_state, del_flag, company_id)"
				+ " values (?, ?, '销售', '9', '0', ?)", dataId, dbId, COMPANY_ID);
		jdbc.update("insert into dim_info (dim_id, dim_name, data_id, company_id) values (?, '城市', ?, ?)", dataId,
				dataId, COMPANY_ID);
		assertEquals("success", JSON.parseObject(call(admin, "data-db-delete", "dbId", dbId, "interfaceFlag", "0"))
				.getString("resFlag"));
		assertFalse(listed(admin, dbId));
		// The import row is only flagged deleted (del_flag "1"), while the dimension row is
		// removed outright.
		assertEquals("1", jdbc.queryForObject("select del_flag from config_import_table where data_id = ?",
				String.class, dataId));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from dim_info where data_id = ?",
				Integer.class, dataId));
	}

	@Test
	public void grantedUserSeesTheConnectionUntilTheRightIsWithdrawn() throws Exception {
		String dbId = registerSourceDb("授权库", "0");
		MockHttpSession admin = session(ADMIN_ID, "A");
		MockHttpSession user = session(USER_ID, "C");
		// Before any grant, the ordinary user with job C does not see the source, and the
		// candidate list offers that user but not the administrator.
		assertFalse(listed(user, dbId));
		List<String> unright = userIds(call(admin, "query-unright-user"));
		assertTrue(unright.contains(USER_ID));
		assertFalse(unright.contains(ADMIN_ID));

		// save-user-right replaces the granted users for the source with the ids sent.
		call(admin, "save-user-right", "dbId", dbId, "userIds", USER_ID);
		assertEquals(java.util.Collections.singletonList(USER_ID), userIds(call(admin, "query-right-user", "dbId", dbId)));
		// Ids passed in userIds are left out of the candidate list.
		assertFalse(userIds(call(admin, "query-unright-user", "userIds", USER_ID)).contains(USER_ID));
		assertTrue(listed(user, dbId));

		// Sending an empty userIds withdraws every grant, so the user loses sight of the source.
		call(admin, "save-user-right", "dbId", dbId, "userIds", "");
		assertTrue(userIds(call(admin, "query-right-user", "dbId", dbId)).isEmpty());
		assertFalse(listed(user, dbId));
	}

	@Test
	public void dacpDatabasesComeFromTheDirectoryServiceWithPasswordsDecrypted() throws Exception {
		// Port 0 lets the stub pick a free port, read back with getPort for the URL.
		DacpServer dacp = new DacpServer(new File("stubs/dacp/dacp-data.json"), 0);
		dacp.start();
		// The original URL is saved here and restored in finally, even when an assertion fails.
		String url = DynamicParam.DACP_DB_URL;
		DynamicParam.DACP_DB_URL = "http://127.0.0.1:" + dacp.getPort() + "/dacp/getDbList";
		try {
			JSONArray list = JSON.parseArray(call(session(ADMIN_ID, "A"), "query-dacp-database-list"));
			assertEquals(1, list.size());
			JSONObject db = list.getJSONObject(0);
			assertEquals("bi_demo", db.getString("dbName"));
			assertEquals("postgresql", db.getString("dbType"));
			assertEquals("jdbc:postgresql://127.0.0.1:5432/bi_demo", db.getString("dbUrl"));
			// The stub's entry comes back with its password in plain form.
			assertEquals("bi", db.getString("dbPassword"));
		} finally {
			DynamicParam.DACP_DB_URL = url;
			dacp.stop();
		}
	}
}
