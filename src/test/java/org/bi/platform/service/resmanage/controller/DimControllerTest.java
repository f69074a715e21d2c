/*
 * Drives the dimension controller under function code F0301 for the three creation types seen
 * here: 1 for typed-in values, 2 for values taken from an imported data set and 3 for values taken
 * from an SQL query on a registered database. Dimension values travel as JSON arrays of rows whose
 * columns are code, label and parent code; rows builds them and dimValues reads them back as
 * string lists. Names carry the run suffix, and findDim relies on the name filter returning
 * exactly one dimension. Data sets built by hand are put in dataIds so the superclass wipe drops
 * their config rows and storage tables.
 */
package org.bi.platform.service.resmanage.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.platform.service.resmanage.ResmanageTestSupport;
import org.bi.util.UniqueCodeUtil;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

/**
 * 定义公共维度（手工录入、数据定义、SQL定义），查看、修改、删除，上级维度树
 */
public class DimControllerTest extends ResmanageTestSupport {

	private static final String BASE = "/platform/resmanage/dim/";

	private String call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(BASE + url + "/F0301").session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		MvcResult result = mvc.perform(req).andExpect(status().isOk()).andReturn();
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	private JSONObject callObj(MockHttpSession session, String url, String... params) throws Exception {
		return JSON.parseObject(call(session, url, params));
	}

	/** 维度列表中按名称找到的维度 */
	private JSONObject findDim(MockHttpSession session, String dimName) throws Exception {
		// Asks for up to 50 matches and asserts exactly one, so a name matching several dimensions
		// fails here.
		JSONArray list = JSON.parseArray(call(session, "query-dim-list", "dimName", dimName, "rows", "50"));
		assertEquals(1, list.size());
		return list.getJSONObject(0);
	}

	private String rows(Object... rows) {
		// Each argument becomes one row, e.g. rows(Arrays.asList("01", "北京", "")) gives
		// [["01","北京",""]].
		return JSON.toJSONString(Arrays.asList(rows));
	}

	private List<List<String>> dimValues(MockHttpSession session, String dimId) throws Exception {
		JSONArray dataList = callObj(session, "dim-edit-data", "dimId", dimId).getJSONArray("dataList");
		// The array is reparsed through its JSON text into List<List<String>>, so assertions can
		// compare it with rows built by Arrays.asList.
		return JSON.parseObject(dataList.toJSONString(), new TypeReference<List<List<String>>>() {
		});
	}

	@Test
	public void manualDimensionIsCheckedSavedEditedTreedAndDeleted() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		// The list page is a forward to its JSP, not a JSON answer.
		mvc.perform(post(BASE + "dim-list/F0301").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/resmanage/dim/dim-list.jsp"));

		// a value longer than 100 characters is refused by the check
		char[] longCode = new char[101];
		// 101 characters, one over the limit; because this is the second row, the message names
		// 第2行.
		Arrays.fill(longCode, '9');
		JSONObject check = callObj(admin, "check-dim-data", "createType", "1",
				"dataList", rows(Arrays.asList("01", "北京", ""), Arrays.asList(new String(longCode), "x", "")));
		assertEquals("invalid", check.getString("result"));
		assertTrue(check.getString("msg").startsWith("第2行"));

		String parentName = "区域" + suffix;
		// save-dim-info without dimId creates the dimension and answers succeed.
		assertEquals("succeed", callObj(admin, "save-dim-info", "createType", "1", "dimName", parentName,
				"dimDesc", "省份", "tableData", rows(Arrays.asList("01", "北京", ""), Arrays.asList("02", "上海", "")))
				.getString("result"));
		JSONObject parent = findDim(admin, parentName);
		String parentId = parent.getString("dimId");
		// operFlag is "1" for the administrator, while an ordinary user with job C gets "0", as
		// checked for the child below.
		assertEquals("1", parent.getString("operFlag"));
		assertEquals(Arrays.asList(Arrays.asList("01", "北京", ""), Arrays.asList("02", "上海", "")),
				dimValues(admin, parentId));

		// editing replaces the values, kept in the order given
		callObj(admin, "save-dim-info", "dimId", parentId, "createType", "1", "dimName", parentName,
				"tableData", rows(Arrays.asList("03", "广州", ""), Arrays.asList("02", "上海", "")));
		assertEquals(Arrays.asList(Arrays.asList("03", "广州", ""), Arrays.asList("02", "上海", "")),
				dimValues(admin, parentId));
		// The creation type is still 1 after the edit.
		assertEquals("1", callObj(admin, "query-dim-info", "dimId", parentId).getString("createType"));

		// a lower dimension: its upper dimension is named in the list and linked in the tree
		String childName = "城市" + suffix;
		// The child's value 0301 names 03 as its parent code, a code the parent holds after the
		// edit above.
		callObj(admin, "save-dim-info", "createType", "1", "dimName", childName, "parentDimId", parentId,
				"tableData", rows(Arrays.asList("0301", "广州市", "03")));
		JSONObject child = findDim(admin, childName);
		String childId = child.getString("dimId");
		assertEquals(parentName, child.getString("parentDimName"));
		assertEquals("0", findDim(session(USER1_ID, "C"), childName).getString("operFlag"));
		JSONArray tree = JSON.parseArray(call(admin, "upper-dim-tree"));
		// node omits pId when it is null, so a root matches only a tree entry that has no pId key
		// at all.
		assertTrue(tree.contains(node(childId, childName, parentId)));
		JSONArray found = JSON.parseArray(call(admin, "upper-dim-tree", "dimName", childName));
		// Filtering by the child's name returns the child together with its upper dimension, two
		// nodes, with the parent as a root.
		assertEquals(2, found.size());
		assertTrue(found.contains(node(parentId, parentName, null)));

		// deleting removes the dimension, its values and the data rights on it
		jdbc.update("insert into user_dim_authority (user_id, dim_id, dim_value_code, company_id) values (?, ?, '0301', ?)",
				USER1_ID, childId, COMPANY_ID);
		// A data right on the child's value 0301 is inserted first, so the delete can be seen to
		// take it away.
		assertEquals("succeed", callObj(admin, "del-dim-info", "dimId", childId).getString("result"));
		assertEquals(0, JSON.parseArray(call(admin, "query-dim-list", "dimName", childName)).size());
		assertTrue(dimValues(admin, childId).isEmpty());
		assertEquals(Integer.valueOf(0), jdbc.queryForObject(
				"select count(*)::int from user_dim_authority where dim_id = ?", Integer.class, childId));
		// The parent's two values are untouched by deleting its child.
		assertEquals(2, dimValues(admin, parentId).size());
	}

	private JSONObject node(String id, String name, String pId) {
		// Builds the shape of an upper-dim-tree entry for comparison by JSONObject equality.
		JSONObject node = new JSONObject();
		node.put("id", id);
		node.put("name", name);
		if (null != pId) {
			node.put("pId", pId);
		}
		return node;
	}

	@Test
	public void dimensionFromDataSetTakesGroupedValuesAndBlocksDeleteWhileUsed() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		// a data set imported from a file, as DataModule registers it: config row, attributes, storage table
		String dataId = UniqueCodeUtil.queryDataId(dao);
		// Registering the id lets cleanCompany drop the config rows and the storage table even if
		// the test fails.
		dataIds.add(dataId);
		String dataName = "门店" + suffix;
		String codeAttr = UniqueCodeUtil.queryAttrId(dao);
		String nameAttr = UniqueCodeUtil.queryAttrId(dao);
		String salesAttr = UniqueCodeUtil.queryAttrId(dao);
		jdbc.update("insert into config_import_file (data_id, data_name, import_state, storage_db_id, last_update_time,"
				+ " del_flag, company_id, create_id, create_time) values (?, ?, '9', ?, '2024-05-01 10:00:00', '0', ?, ?,"
				+ " '2024-05-01 10:00:00')", dataId, dataName, storageDb().getDbId(), COMPANY_ID, ADMIN_ID);
		// Each attribute is {id, name, type}; field_name is set to the attribute id, so the
		// storage columns are named by attribute ids, and order_id runs from 1 to 3.
		String[][] attrs = { { codeAttr, "门店编码", "3" }, { nameAttr, "门店名称", "3" }, { salesAttr, "销售额", "1" } };
		for (int i = 0; i < attrs.length; i++) {
			jdbc.update("insert into config_attr (attr_id, data_id, import_type, attr_name, attr_type, attr_class,"
					+ " field_name, order_id, is_used) values (?, ?, '1', ?, ?, '1', ?, ?, '1')",
					attrs[i][0], dataId, attrs[i][1], attrs[i][2], attrs[i][0], i + 1);
		}
		String table = storageDb().getDbSchema() + "." + dataId;
		storageUpdate("create table " + table + " (" + codeAttr + " varchar(20), " + nameAttr + " varchar(50), "
				+ salesAttr + " decimal(12,2))");
		// Three rows with S2 twice, so two distinct code/name pairs remain.
		storageUpdate("insert into " + table + " values ('S2', '西单店', 10), ('S1', '国贸店', 5), ('S2', '西单店', 7)");

		// Filtered by the run suffix, the tree has the node with id "1" first and this data set
		// under it.
		JSONArray dataTree = JSON.parseArray(call(admin, "import-data-tree", "dataName", suffix));
		assertEquals("1", dataTree.getJSONObject(0).getString("id"));
		assertEquals(dataId, dataTree.getJSONObject(1).getString("id"));
		assertEquals("1", dataTree.getJSONObject(1).getString("pId"));

		JSONObject preview = callObj(admin, "dim-import-data", "dataId", dataId);
		assertEquals(3, preview.getJSONArray("titleList").size());
		// The preview shows all three columns and all three stored rows, the duplicate included.
		assertEquals(3, preview.getJSONArray("dataList").size());

		// the dimension's values: distinct code/name pairs in the chosen order
		String[] source = { "dataId", dataId, "dimId", codeAttr, "dimName", nameAttr, "dimOrderAttr", codeAttr };
		// Code and name come from the attribute columns and ordering is by code: S1 comes before
		// S2 although S2 was inserted first, the duplicate S2 row collapses, and with no parent
		// attribute the third column is blank.
		JSONArray values = callObj(admin, "get-import-result", source).getJSONArray("dataList");
		assertEquals(JSON.parseArray("[[\"S1\",\"国贸店\",\"\"],[\"S2\",\"西单店\",\"\"]]"), values);
		// copyOf pads the array with two nulls, which are then filled with createType 2 so the
		// check sees the data-set form.
		String[] check = Arrays.copyOf(source, source.length + 2);
		check[source.length] = "createType";
		check[source.length + 1] = "2";
		assertEquals("valid", callObj(admin, "check-dim-data", check).getString("result"));

		String dimName = "门店维度" + suffix;
		// The values from get-import-result are saved as tableData, together with the attributes
		// they came from.
		callObj(admin, "save-dim-info", "createType", "2", "dimName", dimName, "dataId", dataId, "importType", "1",
				"dimCodeAttr", codeAttr, "dimLabelAttr", nameAttr, "dimOrderAttr", codeAttr,
				"tableData", values.toJSONString());
		String dimId = findDim(admin, dimName).getString("dimId");
		JSONObject info = callObj(admin, "query-dim-info", "dimId", dimId);
		assertEquals(dataName, info.getString("dataName"));
		assertEquals("门店编码", info.getString("dimCodeName"));
		assertEquals("门店名称", info.getString("dimLabelName"));
		// No parent attribute was chosen, so parentCodeName is absent.
		assertNull(info.getString("parentCodeName"));
		assertEquals(2, dimValues(admin, dimId).size());

		// while an attribute of a data set uses the dimension it can't be deleted
		jdbc.update("update config_attr set dim_id = ?, filter_type = '1' where attr_id = ?", dimId, codeAttr);
		JSONObject refused = callObj(admin, "del-dim-info", "dimId", dimId);
		// The refusal answers disable and lists the using data set by name, and the dimension is
		// still found afterwards.
		assertEquals("disable", refused.getString("result"));
		assertEquals(dataName, refused.getJSONArray("dataList").getJSONObject(0).getString("dataName"));
		assertEquals(dimName, findDim(admin, dimName).getString("dimName"));
	}

	@Test
	public void dimensionFromSqlWritesItsValuesToTheCompanyStore() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		// a registered database (here the company's own store) holding a code table
		DBInfoBean store = storageDb();
		String dbId = "DBVS" + suffix;
		jdbc.update("insert into config_db (db_id, db_name, db_type, db_driver, db_url, db_user, db_password,"
				+ " db_schema, interface_flag, company_id, create_id, create_time) values (?, ?, 'postgresql', ?, ?, ?, ?,"
				+ " ?, '2', ?, ?, '2024-05-01 10:00:00')", dbId, "码表库" + suffix, store.getDbDriver(), store.getDbUrl(),
				store.getDbUser(), store.getDbPassword(), store.getDbSchema(), COMPANY_ID, ADMIN_ID);
		// The suffix is the first UUID group and holds no hyphen, so the replace leaves it
		// unchanged; the name stays unique per run.
		String table = store.getDbSchema() + ".vs_city_" + suffix.replace('-', '_');
		storageUpdate("create table " + table + " (city_code varchar(10), city_name varchar(50), prov_code varchar(10))");
		// try/finally drops the code table even when an assertion fails, since it is not
		// registered in dataIds.
		try {
			// 0302 appears twice to show duplicates collapsing.
			storageUpdate("insert into " + table + " values ('0302', '深圳市', '03'), ('0301', '广州市', '03'),"
					+ " ('0302', '深圳市', '03')");

			MvcResult page = mvc.perform(post(BASE + "dim-page/F0301").session(admin))
					.andExpect(forwardedUrl("/WEB-INF/view/platform/resmanage/dim/dim-opt.jsp")).andReturn();
			// The form page's model carries dbList; each entry is turned into a map through JSON
			// so its dbId can be read whatever bean type it is.
			List<?> dbList = (List<?>) page.getModelAndView().getModel().get("dbList");
			boolean listed = false;
			for (Object db : dbList) {
				listed |= dbId.equals(((Map<?, ?>) JSON.toJSON(db)).get("dbId"));
			}
			assertTrue(listed);

			String sql = "select city_code, city_name, prov_code from " + table;
			String[] source = { "dbId", dbId, "dimSql", sql, "dimId", "city_code", "dimName", "city_name",
					"parentCodeAttr", "prov_code", "dimOrderAttr", "city_code" };
			// Distinct rows come back ordered by city_code, with prov_code as the parent column:
			// 0301 before 0302, and the second 0302 dropped.
			JSONArray values = callObj(admin, "get-sql-result", source).getJSONArray("dataList");
			assertEquals(JSON.parseArray("[[\"0301\",\"广州市\",\"03\"],[\"0302\",\"深圳市\",\"03\"]]"), values);
			String[] check = Arrays.copyOf(source, source.length + 2);
			check[source.length] = "createType";
			check[source.length + 1] = "3";
			assertEquals("valid", callObj(admin, "check-dim-data", check).getString("result"));

			String dimName = "城市SQL" + suffix;
			// Saving with createType 3 keeps the SQL and the column choices and writes the values
			// to the store.
			callObj(admin, "save-dim-info", "createType", "3", "dimName", dimName, "dbId", dbId, "dimSql", sql,
					"dimCodeAttr", "city_code", "dimLabelAttr", "city_name", "parentCodeAttr", "prov_code",
					"dimOrderAttr", "city_code", "tableData", values.toJSONString());
			String dimId = findDim(admin, dimName).getString("dimId");
			// In dim_VST01 each value gets order_value from its place in the saved list, 0301
			// getting 1 and 0302 getting 2, with the parent code last.
			assertEquals(Arrays.asList(Arrays.asList("0301", "广州市", "1", "03"), Arrays.asList("0302", "深圳市", "2", "03")),
					storageQuery("select code_value, label_value, order_value, parent_code_value from "
							+ store.getDbSchema() + ".dim_" + COMPANY_ID + " where dim_id = '" + dimId + "' order by order_value"));
			// The info reads back the database name, the SQL text as given and a creation time.
			JSONObject info = callObj(admin, "query-dim-info", "dimId", dimId);
			assertEquals("码表库" + suffix, info.getString("dbName"));
			assertEquals(sql, info.getString("dimSql"));
			assertNotNull(info.getString("createTime"));
		} finally {
			// drop table if exists also covers a failure before the table was filled.
			storageUpdate("drop table if exists " + table);
		}
	}
}
