/*
 * Tests the open-API subscription controller against a local OpenApiServer that serves a JSON data
 * file on a free port. start points DynamicParam.API_SUBSCRIBE_URL at that server and picks a
 * company id that has no storage database yet. stop restores the URL, stops the server and deletes
 * the API rows whose table name ends with the run suffix, together with their linked rows, the
 * company's storage database and the test classifications. Every request goes through call, which
 * posts with the inherited admin session to a path ending in /F1401 and requires HTTP 200. The
 * second test moves the admin session to the new company, saves both APIs, previews them, imports
 * them with one Importer pass and cancels one.
 */
package org.bi.platform.service.openapi.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.dataview.DataViewTestSupport;
import org.bi.webbace.util.SessionInfoUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import importer.Importer;
import openapi.OpenApiServer;

/**
 * 订阅的开放接口列表、按编码查询、维度与业务分类、保存为数据集、预览数据、设置失效。
 * 开放平台由 stubs/openapi 的 OpenApiServer（数据文件 openapi-data.json）在空闲端口上代替。
 * 保存在一个还没有存储库的新企业上进行，结束时删除该企业的存储库。
 */
public class OpenApiControllerTest extends DataViewTestSupport {

	/**
	 * Codes of the two APIs the stub offers; saved table names are built from them with dots as
	 * underscores plus the suffix, for example com_bi_city_income followed by the suffix.
	 */
	private static final String PHONE = "com.bi.phone.list";
	private static final String INCOME = "com.bi.city.income";

	private OpenApiServer server;
	/**
	 * Value of API_SUBSCRIBE_URL before start, put back in stop.
	 */
	private String subscribeUrl;

	/** 还没有存储库的新企业 */
	private String company;

	@Before
	public void start() throws Exception {
		// Port 0 asks for a free port; getPort returns the one actually bound.
		server = new OpenApiServer(new File("stubs/openapi/openapi-data.json"), 0);
		server.start();
		subscribeUrl = DynamicParam.API_SUBSCRIBE_URL;
		DynamicParam.API_SUBSCRIBE_URL = "http://127.0.0.1:" + server.getPort() + "/subscribe";
		// Company id built from the run suffix, so the save test can expect store() to return null
		// for it at first.
		company = "OA" + suffix;
	}

	@After
	public void stop() {
		DynamicParam.API_SUBSCRIBE_URL = subscribeUrl;
		server.stop();
		// Each API saved in this run is found through its table name ending in the suffix. Its
		// base, parameter and result rows are deleted before the api_table rows, because the ids
		// are read from api_table.
		for (String apiId : jdbc.queryForList("select service_api_id from api_table where data_table like ?",
				String.class, "%" + suffix)) {
			jdbc.update("delete from api_base_info where service_api_id = ?", apiId);
			jdbc.update("delete from api_param_info where api_id = ?", apiId);
			jdbc.update("delete from api_result_info where api_id = ?", apiId);
		}
		jdbc.update("delete from api_table where data_table like ?", "%" + suffix);
		// Removes attributes of type-4 data sets whose data_id no longer appears in api_table,
		// which covers the ones just deleted.
		jdbc.update("delete from config_attr where import_type = '4' and data_id not in (select data_id from api_table)");
		// Only when a save created a storage database are its registration and the database itself
		// dropped.
		DBInfoBean store = store();
		if (null != store) {
			jdbc.update("delete from company_storage_db where company_id = ?", company);
			jdbc.execute("drop database if exists " + store.getDbName());
		}
		jdbc.update("delete from config_classify where classify_id like ?", "%" + suffix);
	}

	/**
	 * Name/value pairs as in the other helpers; every URL gets /F1401 appended, the request must
	 * answer 200, and the body is read as UTF-8.
	 */
	private String call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post("/platform/" + url + "/F1401").session(admin);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * Lists subscriptions filtered by ApiCode; an empty code returns all of them.
	 */
	private JSONArray apis(String apiCode) throws Exception {
		return JSON.parseArray(call("openapi/query-openapi-list", "ApiCode", apiCode));
	}

	/** query-dim-info 把参数按 ISO-8859-1 重新解成 UTF-8，页面按 UTF-8 字节发送 */
	private static String asSent(String text) {
		// Maps each UTF-8 byte to one ISO-8859-1 character, so re-encoding as ISO-8859-1 and
		// decoding as UTF-8 restores the text; the two Chinese characters 省会 become six characters
		// here.
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	/** 订阅信息 + 参数取值（填进 paramRuleData），即页面调用预览和保存时提交的内容 */
	private String[] apiParams(JSONObject api, String... values) {
		// Values are filled in list order, values[i] into the i-th parameter, so callers pass one
		// value per parameter (two for phone, one for income); fewer values throw
		// ArrayIndexOutOfBoundsException.
		JSONArray params = JSON.parseArray(api.getString("paramInfoStr"));
		for (int i = 0; i < params.size(); i++) {
			params.getJSONObject(i).put("paramRuleData", values[i]);
		}
		// Returned as alternating names and values, ready for call or join.
		return new String[] { "apiName", api.getString("apiName"), "apiCode", api.getString("apiCode"),
				"apiUrl", api.getString("apiUrl"), "clientId", api.getString("clientId"),
				"passWord", api.getString("passWord"), "sysId", api.getString("sysId"),
				"isDes", api.getString("isDes"), "accessKey", api.getString("accessKey"),
				"paramInfoStr", params.toJSONString(), "resultInfoStr", api.getString("resultInfoStr") };
	}

	/**
	 * Concatenates the arrays with a first, so extra request pairs follow the API fields.
	 */
	private static String[] join(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Null until the company's first save creates its storage database.
	 */
	private DBInfoBean store() {
		return StorageDBUtil.getIntance().queryCompanyDbInfo(dao, company);
	}

	/**
	 * Opens a new connection to the company store and asks pg_tables for the name in the store's
	 * schema; store() is looked up again at each use.
	 */
	private boolean storageHasTable(String tableName) throws Exception {
		try (Connection conn = StorageDBUtil.getIntance().getConnection(store());
				PreparedStatement stmt = conn.prepareStatement(
						"select 1 from pg_tables where schemaname = ? and tablename = ?")) {
			stmt.setString(1, store().getDbSchema());
			stmt.setString(2, tableName);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		}
	}

	@Test
	public void subscriptionsAreListedLookedUpByCodeWithDimensionsAndBusinessTypes() throws Exception {
		// The stub lists two subscriptions; the first is the phone API, whose URL points at the
		// stub's own port and whose sysId is the configured request source.
		JSONArray all = apis("");
		assertEquals(2, all.size());
		JSONObject phone = all.getJSONObject(0);
		assertEquals(PHONE, phone.getString("apiCode"));
		assertEquals("http://127.0.0.1:" + server.getPort() + "/router/rest", phone.getString("apiUrl"));
		assertEquals(DynamicParam.API_REQSOURCE, phone.getString("sysId"));
		assertEquals("phone", JSON.parseArray(phone.getString("resultInfoStr")).getJSONObject(0).getString("resultCode"));

		// A code with spaces around it still finds exactly the one matching API.
		JSONArray one = apis(" " + INCOME + " ");
		assertEquals(1, one.size());
		JSONObject income = one.getJSONObject(0);
		// The income API and its first parameter are both flagged isDes "1".
		assertEquals("1", income.getString("isDes"));
		assertEquals("1", JSON.parseArray(income.getString("paramInfoStr")).getJSONObject(0).getString("isDes"));
		// a code the user did not subscribe: the service answers failure, the list is empty
		assertEquals(0, apis("com.bi.unknown").size());

		// dimension values of a rule-2 parameter, plain and DES-encrypted
		JSONArray cities = JSON.parseArray(call("openapi/query-dim-info", "paramInfoStr",
				asSent(phone.getString("paramInfoStr")), "paramCode", "city_code", "apiBaseInfoStr", asSent(phone.toJSONString())));
		// The phone API's city_code parameter yields three dimension values, the first with code
		// A1; both JSON strings were sent through asSent.
		assertEquals(3, cities.size());
		assertEquals("A1", cities.getJSONObject(0).getString("code"));
		assertEquals("省会", cities.getJSONObject(0).getString("value"));
		// The same lookup for the encrypted income API returns its values as readable text.
		JSONArray incomeCities = JSON.parseArray(call("openapi/query-dim-info", "paramInfoStr",
				asSent(income.getString("paramInfoStr")), "paramCode", "city_code", "apiBaseInfoStr", asSent(income.toJSONString())));
		assertEquals("港城", incomeCities.getJSONObject(1).getString("value"));

		// business types: the company's and the shared ones, not another company's
		jdbc.update("insert into config_classify (classify_id, classify_name, company_id) values (?, '经营', ?)",
				"OWN" + suffix, COMPANY_ID);
		// A null company_id marks a classification shared by all companies; only this one and the
		// test company's own may be listed.
		jdbc.update("insert into config_classify (classify_id, classify_name, company_id) values (?, '公共', null)",
				"ALL" + suffix);
		jdbc.update("insert into config_classify (classify_id, classify_name, company_id) values (?, '别家', 'CX999')",
				"OTH" + suffix);
		// The reply must name the own and shared classify ids and not the other company's.
		String types = call("openapi/query-business-type-info");
		assertTrue(types.contains("OWN" + suffix));
		assertTrue(types.contains("ALL" + suffix));
		assertFalse(types.contains("OTH" + suffix));
	}

	@Test
	public void bothApisAreSavedOnANewCompanyImportedPreviewedAndCancelled() throws Exception {
		// Each lookup by exact code yields one subscription.
		JSONObject phone = apis(PHONE).getJSONObject(0);
		JSONObject income = apis(INCOME).getJSONObject(0);
		jdbc.update("insert into config_classify (classify_id, classify_name, company_id) values (?, '经营', ?)",
				"OWN" + suffix, COMPANY_ID);
		// Moves the admin session to the new company, so the saves create and use its storage
		// database.
		SessionInfoUtil.getUserSessBean(admin).setCompanyId(company);
		// Precondition: the company has no storage database yet.
		assertNull(store());

		// save both as data sets (type 4) with their parameters and result columns; the first save
		// creates the company's storage database
		for (JSONObject api : new JSONObject[] { phone, income }) {
			// Phone gets two parameter values (A1, 201901), income one (B2); each table name is
			// the code with dots as underscores plus the suffix, with update type D, storage type
			// 1 and the classification created above.
			String[] params = join(apiParams(api, api == phone ? new String[] { "A1", "201901" } : new String[] { "B2" }),
					"tableName", api.getString("apiCode").replace('.', '_') + suffix, "updateType", "D",
					"updateTime", "2030-01-01 02:00:00", "storageType", "1", "businessType", "OWN" + suffix,
					"description", "订阅" + api.getString("apiName"));
			assertEquals("success", JSON.parseObject(call("openapi/save-openapi-table", params)).getString("resFlag"));
		}
		// Reads back the income API's saved rows by table name, joining api_table to api_base_info
		// on service_api_id.
		Map<String, Object> saved = jdbc.queryForMap("select a.service_api_id, a.data_id, a.import_state, a.classify_id,"
				+ " a.storage_db_id, a.create_id, b.api_code, b.is_des, b.access_key from api_table a"
				+ " join api_base_info b on b.service_api_id = a.service_api_id where a.data_table = ?",
				"com_bi_city_income" + suffix);
		assertEquals(INCOME, saved.get("api_code"));
		assertEquals("1", saved.get("is_des"));
		// Saved but not yet imported: import_state "0".
		assertEquals("0", saved.get("import_state"));
		assertEquals("OWN" + suffix, saved.get("classify_id"));
		// The storage id is the database the first save created.
		assertEquals(store().getDbId(), saved.get("storage_db_id"));
		String incomeApiId = (String) saved.get("service_api_id");
		assertEquals("B2", jdbc.queryForObject("select param_rule_data from api_param_info where api_id = ?",
				String.class, incomeApiId));
		// The income result column is stored as DECIMAL(14, 4), and four result columns are saved
		// for this API.
		assertEquals("DECIMAL(14, 4)", jdbc.queryForObject("select result_type from api_result_info"
				+ " where api_id = ? and result_code = 'income'", String.class, incomeApiId));
		assertEquals(Integer.valueOf(4), jdbc.queryForObject("select count(*)::int from api_result_info where api_id = ?",
				Integer.class, incomeApiId));

		// preview, paged: 12 rows of 201901, the second page holds two
		JSONObject page2 = JSON.parseObject(call("dataview/openapi-apply", join(apiParams(phone, "", "201901"), "page", "2")));
		// An empty city with month 201901 gives 12 rows in total, and page 2 holds two, so a page
		// holds ten rows (12 = 10 + 2).
		assertEquals(12, page2.getIntValue("total"));
		assertEquals(2, page2.getJSONArray("rows").size());
		assertEquals("13800000011", page2.getJSONArray("rows").getJSONObject(0).getString("phone"));
		// City A1 narrows the same month to eight rows, all on page one.
		JSONArray applied = JSON.parseObject(call("dataview/openapi-apply", join(apiParams(phone, "A1", "201901"), "page", "1")))
				.getJSONArray("rows");
		assertEquals(8, applied.size());
		// the encrypted API: its parameter goes out encrypted, its rows come back decrypted
		JSONObject incomeRows = JSON.parseObject(call("dataview/openapi-apply", join(apiParams(income, "B2"), "page", "1")));
		// Two rows for B2; the first carries the city name as text and income 884120.0.
		assertEquals(2, incomeRows.getIntValue("total"));
		assertEquals("港城", incomeRows.getJSONArray("rows").getJSONObject(0).getString("city_name"));
		assertEquals(884120.0, incomeRows.getJSONArray("rows").getJSONObject(0).getDoubleValue("income"), 0.001);

		// one importer pass turns both into data sets holding the rows that the preview shows
		assertEquals(2, new Importer().runOnce(company));
		// After one importer pass that handles both saved APIs, the phone data set, found by its
		// table name, must be in import_state "9".
		String phoneDataId = one("select data_id from api_table where data_table = ?", "com_bi_phone_list" + suffix);
		assertEquals("9", one("select import_state from api_table where data_id = ?", phoneDataId));
		// Preview rows are keyed by the lower-cased attribute id, so the key of the phone column
		// is read from config_attr.
		String phoneAttr = one("select lower(attr_id) from config_attr where data_id = ? and field_name = 'phone'", phoneDataId);
		JSONArray phoneRows = callObj(admin, "preViewDataSrc", "dataId", phoneDataId, "page", "1", "pagesize", "20")
				.getJSONArray("Rows");
		// The imported rows equal the A1 preview row by row, in the same order.
		assertEquals(applied.size(), phoneRows.size());
		for (int i = 0; i < applied.size(); i++) {
			assertEquals(applied.getJSONObject(i).getString("phone"), phoneRows.getJSONObject(i).getString(phoneAttr));
		}
		// The income data set's data_id comes from the earlier joined query.
		String dataId = (String) saved.get("data_id");
		JSONArray incomeData = callObj(admin, "preViewDataSrc", "dataId", dataId, "page", "1", "pagesize", "20")
				.getJSONArray("Rows");
		assertEquals(2, incomeData.size());
		assertEquals("港城", incomeData.getJSONObject(0).getString(
				one("select lower(attr_id) from config_attr where data_id = ? and field_name = 'city_name'", dataId)));

		// cancel: the rows and the company's table go; a second cancel finds nothing
		assertTrue(storageHasTable(dataId.toLowerCase()));
		// Before the cancel the store holds a table named by the lower-cased data_id; afterwards
		// the four summed counts must be 0 and the table must be gone.
		JSONObject cancel = JSON.parseObject(call("openapi/set-openapi-invalid", "serviceApiId", incomeApiId));
		assertEquals("success", cancel.getString("resFlag"));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select (select count(*) from api_table where service_api_id = ?)"
				+ " + (select count(*) from api_base_info where service_api_id = ?)"
				+ " + (select count(*) from api_param_info where api_id = ?)"
				+ " + (select count(*) from api_result_info where api_id = ?)", Integer.class,
				incomeApiId, incomeApiId, incomeApiId, incomeApiId));
		assertFalse(storageHasTable(dataId.toLowerCase()));
		// A second cancel of the same id answers fail.
		assertEquals("fail", JSON.parseObject(call("openapi/set-openapi-invalid", "serviceApiId", incomeApiId))
				.getString("resFlag"));
	}
}
