/*
 * Covers the data-source module against its storage database. It stages an uploaded CSV into a
 * temporary table and previews it, refuses a non-sheet upload, and imports, shares, unshares and
 * deletes a saved file. It also extracts a table from a registered source database and reads
 * another in place over a direct connection. upload, saveCsv, storageQuery, attrIds and
 * registerSourceDb are inherited. Importer.runOnce turns saved definitions into storage tables,
 * and the state and row queries are checked after it runs. importState reads a file's state with
 * data type 1, and userSeesFile checks the file list of a USER_ID session.
 */
package org.bi.platform.service.resmanage.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.DataSideTestSupport;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DataShare;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import importer.Importer;

/**
 * 上传文件（临时表、预览、保存、导入、删除），拒绝不支持的文件，抽取表，直连表，共享与收回
 */
public class DataModuleTest extends DataSideTestSupport {

	/**
	 * A header plus two rows with a text, a decimal and a date column; getColumnInfo types them 3,
	 * 1 and 2.
	 */
	private static final String CSV = "城市,金额,日期\n南京,10.5,2024-01-02\n苏州,20,2024-01-03\n";

	private String importState(String dataId) {
		FileConfigBean bean = new FileConfigBean();
		bean.setDataId(dataId);
		bean.setDataType("1");
		return dataModule.ajaxQueryDataState(bean).getString("dataType");
	}

	/**
	 * One key's values from each row, in row order.
	 */
	private static List<String> column(JSONArray rows, String key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			values.add(rows.getJSONObject(i).getString(key));
		}
		return values;
	}

	private List<String> userIds(List<UserBean> users) {
		List<String> ids = new ArrayList<String>();
		for (UserBean user : users) {
			ids.add(user.getUserID());
		}
		return ids;
	}

	/**
	 * True when the file list for a USER_ID session with role C contains dataId.
	 */
	private boolean userSeesFile(String dataId) {
		for (FileConfigBean file : dataModule.queryFileDataList(sessionBean(USER_ID, "C"), null, false)) {
			if (dataId.equals(file.getDataId())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void uploadedCsvIsKeptStagedAndPreviewed() throws Exception {
		JSONObject res = upload("销售", "csv", CSV.getBytes(StandardCharsets.UTF_8));
		assertEquals("success", res.getString("resFlag"));
		FileConfigBean bean = (FileConfigBean) res.get("fileConfigBean");
		String dataId = bean.getDataId();
		// The upload is written as dataId.csv under HDFS_DIR/companyId.
		assertTrue(new File(DynamicParam.HDFS_DIR + "/" + COMPANY_ID + "/" + dataId + ".csv").isFile());

		bean = dataModule.copyFromFile(COMPANY_ID, ADMIN_ID, bean);
		assertTrue(bean.isCheckFlag());
		// copyFromFile loads the file into the table schema.dataId_TMP.
		assertEquals(storageDb().getDbSchema() + "." + dataId + "_TMP", bean.getTableName());
		List<List<String>> staged = storageQuery("select " + bean.getColumnNames() + ", row_num from "
				+ bean.getTableName() + " order by row_num");
		assertEquals(2, staged.size());
		// row_num is the fourth selected column, after the three data columns, and starts at 1.
		assertEquals(Arrays.asList("南京", "1"), Arrays.asList(staged.get(0).get(0), staged.get(0).get(3)));

		List<AttrConfigBean> attrs = dataModule.getColumnInfo(bean.getColumnNum(),
				ColumnUtil.getColumnNameList(bean.getColumnNum()), bean, null, COMPANY_ID);
		assertEquals(Arrays.asList("城市", "金额", "日期"),
				Arrays.asList(attrs.get(0).getAttrName(), attrs.get(1).getAttrName(), attrs.get(2).getAttrName()));
		assertEquals(Arrays.asList("3", "1", "2"),
				Arrays.asList(attrs.get(0).getAttrType(), attrs.get(1).getAttrType(), attrs.get(2).getAttrType()));
		JSONObject preview = dataModule.getColumnData(COMPANY_ID, bean.getTableName(), attrs, dataId, "add");
		assertEquals("success", preview.getString("resFlag"));
		// Preview rows are keyed by column name, and A holds the first column.
		assertEquals(Arrays.asList("南京", "苏州"), column(preview.getJSONArray("resArr"), "A"));
	}

	@Test
	public void unsupportedFileTypeIsRefused() throws Exception {
		JSONObject res = upload("说明", "pdf", "%PDF-1.4 not a sheet".getBytes(StandardCharsets.UTF_8));
		// A pdf upload fails the check with a non-empty message.
		assertEquals("checkFail", res.getString("resFlag"));
		assertFalse(res.getString("msg").isEmpty());
	}

	@Test
	public void savedFileIsImportedSharedWithdrawnAndDeleted() throws Exception {
		String dataId = saveCsv("销售", CSV).getDataId();
		// A saved file reads state 1 until runOnce imports it, then 9.
		assertEquals("1", importState(dataId));
		new Importer().runOnce(COMPANY_ID);
		assertEquals("9", importState(dataId));
		JSONObject data = dataModule.queryColumnDataList(COMPANY_ID, ADMIN_ID, "1", dataId, "2", 1, 10);
		List<String> attrIds = attrIds(dataId);
		// Data rows are keyed by the lower-cased attribute id.
		assertEquals(Arrays.asList("南京", "苏州"), column(data.getJSONArray("rows"), attrIds.get(0).toLowerCase()));
		assertEquals(Arrays.asList("2024-01-02", "2024-01-03"),
				column(data.getJSONArray("rows"), attrIds.get(2).toLowerCase()));

		// 共享给普通用户，再收回
		UserBean filter = new UserBean();
		filter.setCompanyId(COMPANY_ID);
		filter.setUserID(ADMIN_ID);
		// Candidates for sharing leave out the filtering admin, which here leaves only USER_ID.
		assertEquals(Collections.singletonList(USER_ID), userIds(dataModule.queryUserList(filter, dataId, 1, 10)));
		assertFalse(userSeesFile(dataId));
		DataShare share = new DataShare();
		share.setDataId(dataId);
		share.setUserIds(USER_ID);
		dataModule.saveUserRight(share, ADMIN_ID);
		assertEquals(Collections.singletonList(USER_ID),
				userIds(dataModule.queryRightUserList(COMPANY_ID, dataId, 1, 10)));
		assertTrue(userSeesFile(dataId));
		// Saving an empty user list withdraws every share, and the file disappears from that
		// user's list.
		share.setUserIds("");
		dataModule.saveUserRight(share, ADMIN_ID);
		assertTrue(dataModule.queryRightUserList(COMPANY_ID, dataId, 1, 10).isEmpty());
		assertFalse(userSeesFile(dataId));

		// 删除：配置置为删除，数据表删除
		assertEquals("success", dataModule.delFileData(COMPANY_ID, dataId).getString("resFlag"));
		// After deletion the view query fails, and the storage table, looked up by lower-cased
		// dataId, no longer exists.
		assertEquals("fail", dataModule.queryViewData(COMPANY_ID, "1", dataId).getString("resFlag"));
		assertTrue(storageQuery("select 1 from information_schema.tables where table_schema = '"
				+ storageDb().getDbSchema() + "' and table_name = '" + dataId.toLowerCase() + "'").isEmpty());
		// Deleting the same id a second time fails.
		assertEquals("fail", dataModule.delFileData(COMPANY_ID, dataId).getString("resFlag"));
	}

	@Test
	public void tableIsExtractedFromASecondDatabase() throws Exception {
		String dbId = registerSourceDb("抽取库", "0");
		TableConfigBean noSchema = new TableConfigBean();
		noSchema.setDataTable("sales");
		noSchema.setDbId(dbId);
		// A table name without a schema prefix fails the check.
		assertFalse(dataModule.creatFromTable(COMPANY_ID, ADMIN_ID, noSchema, "add").isCheckFlag());

		TableConfigBean table = new TableConfigBean();
		table.setDataTable("public.sales");
		table.setDataName("销售表");
		table.setDbId(dbId);
		table.setSplitType("0");
		table.setUpdatePeriod("S");
		table = dataModule.creatFromTable(COMPANY_ID, ADMIN_ID, table, "add");
		// The message is errInfo, so a failed check shows why.
		assertTrue(table.getErrInfo(), table.isCheckFlag());
		// 临时表只取源表的前10行
		assertEquals("10", storageQuery("select count(*) from " + table.getTableName()).get(0).get(0));
		List<AttrConfigBean> attrs = dataModule.getColumnInfo(table.getColumnNum(),
				ColumnUtil.getColumnNameList(table.getColumnNum()), null, table, COMPANY_ID);
		dataModule.saveTableInfo(table, JSON.toJSONString(attrs), ADMIN_ID, COMPANY_ID);

		new Importer().runOnce(COMPANY_ID);
		String dataId = table.getDataId();
		// The extraction state is read directly from config_import_table.
		assertEquals("9", jdbc.queryForObject("select import_state from config_import_table where data_id = ?",
				String.class, dataId));
		String amount = attrIds(dataId).get(1);
		// The full import has 12 rows whose amounts sum to 819.00, whereas the temporary table
		// held 10.
		assertEquals(Arrays.asList("12", "819.00"), storageQuery("select count(*), sum(" + amount + ") from "
				+ storageDb().getDbSchema() + "." + dataId).get(0));
	}

	@Test
	public void tableIsReadInPlaceOverADirectConnection() throws Exception {
		String dbId = registerSourceDb("直连库", "2");
		ConnectConfigBean connect = new ConnectConfigBean();
		connect.setDataTable("public.sales");
		connect.setDataName("销售直连");
		connect.setDbId(dbId);
		connect.setTablesStorage("0");
		connect = dataModule.creatFromTableDirect(COMPANY_ID, ADMIN_ID, connect, "add", false);
		assertTrue(connect.getErrInfo(), connect.isCheckFlag());
		List<AttrConfigBean> attrs = dataModule.getColumnInfoDirect(connect.getColumnNum(),
				ColumnUtil.getColumnNameList(connect.getColumnNum()), connect, COMPANY_ID);
		dataModule.saveTableInfoDirect(connect, "add", JSON.toJSONString(attrs), ADMIN_ID, COMPANY_ID);
		String dataId = connect.getDataId();

		// A directly read table keeps the source column names as field names, in order_id order.
		assertEquals(Arrays.asList("city", "amount", "sale_date"),
				jdbc.queryForList("select field_name from config_attr where data_id = ? order by order_id", String.class,
						dataId));
		// Page 1 of size 5 over 12 rows: total is 12 and five rows come back.
		JSONObject data = dataModule.queryColumnDataList(COMPANY_ID, ADMIN_ID, "5", dataId, "0", 1, 5);
		assertEquals("12", data.getString("total"));
		assertEquals(5, data.getJSONArray("rows").size());
		assertEquals("success", dataModule.delConnectTabelData(dataId).getString("resFlag"));
		// Deleting the connection removes its config, so the lookup returns null.
		assertNull(dataModule.getConnectConfigTable(dataId));
	}
}
