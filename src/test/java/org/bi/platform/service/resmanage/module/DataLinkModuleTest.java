/*
 * Builds a data link that joins two imported CSV tables, runs its SQL before saving, saves it,
 * lets the importer fill its result table and reads the result back. The definition is a JSON
 * string of nodes, join pairs, checked columns and where conditions. getDataLinkByStr turns it
 * into a DataLinkBean. getDataResultArray (from the definition) and getDataResultShow (from a
 * saved bean) each produce what getResultList pages through. runState reads the link's state
 * through dataModule with data type 3, and rows flattens a result page into sorted text.
 */
package org.bi.platform.service.resmanage.module;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bi.platform.service.resmanage.DataSideTestSupport;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.webbace.bean.UserSessionBean;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import importer.Importer;

/**
 * 数据连接的定义、保存、运行、状态和结果
 */
public class DataLinkModuleTest extends DataSideTestSupport {

	@Autowired
	private DataLinkModule dataLinkModule;

	private String runState(String dataId) {
		FileConfigBean bean = new FileConfigBean();
		bean.setDataId(dataId);
		bean.setDataType("3");
		return dataModule.ajaxQueryDataState(bean).getString("dataType");
	}

	@Test
	public void savedLinkRunsIntoItsTableAndShowsTheJoinedRows() throws Exception {
		String sales = importedCsv("销售", "城市,金额\n南京,10\n苏州,20\n无锡,5\n上海,30\n");
		String cities = importedCsv("城市", "城市,省份\n南京,江苏\n苏州,江苏\n无锡,江苏\n杭州,浙江\n");
		// Attribute ids are in column order: index 0 is the city column of each table, and index 1
		// is the amount or province column.
		List<String> s = attrIds(sales);
		List<String> c = attrIds(cities);
		// 销售.城市 = 城市.城市，金额 >= 10，结果：城市、金额、省份
		String def = "{nodeDataArray:[{nodeDataId:'" + sales + "',nodeDataName:'销售',isMaster:'1'},"
				+ "{nodeDataId:'" + cities + "',nodeDataName:'城市',isMaster:'0'}],"
				+ "nodeDataLinkArray:[{leftDataId:'" + sales + "',leftAttrId:'" + s.get(0) + "',leftAttrType:'3',"
				+ "rightDataId:'" + cities + "',rightAttrId:'" + c.get(0) + "',rightAttrType:'3'}],"
				+ "checkedArr:[{dataId:'" + sales + "',attrId:'" + s.get(0) + "'},{dataId:'" + sales + "',attrId:'"
				+ s.get(1) + "'},{dataId:'" + cities + "',attrId:'" + c.get(1) + "'}],"
				+ "linkWhereObjArray:[{dataId:'" + sales + "',attrId:'" + s.get(1) + "',whereValue:'>=10'}]}";
		UserSessionBean admin = sessionBean(ADMIN_ID, "A");
		// 保存前按定义直接运行连接SQL
		DataLinkBean link = dataLinkModule.getDataLinkByStr(JSON.parseObject(def));
		// Only two cities pass. One sales row has amount 5, below 10, and another has a city with
		// no row in the city table, so neither appears.
		assertEquals(Arrays.asList("南京,10,江苏", "苏州,20,江苏"), rows(dataLinkModule.getResultList("1", "10",
				dataLinkModule.getDataResultArray(JSON.parseObject(def), admin), admin, link.getCheckedArr()), s, c));

		link.setDataName("销售地区");
		link.setCompanyId(COMPANY_ID);
		link.setCreateId(ADMIN_ID);
		dataLinkModule.saveDataLink(link, "add");
		String linkId = link.getDataId();
		// A newly saved link reads state 0; after runOnce processes the company it reads 9.
		assertEquals("0", runState(linkId));

		new Importer().runOnce(COMPANY_ID);
		assertEquals("9", runState(linkId));

		DataLinkBean query = new DataLinkBean();
		query.setDataId(linkId);
		DataLinkBean saved = dataLinkModule.getDataLinkBean(query);
		// The saved definition reloads with the same parts: two nodes, one join, three checked
		// columns and one condition.
		assertEquals(Arrays.asList(2, 1, 3, 1), Arrays.asList(saved.getNodeDataArray().size(),
				saved.getNodeDataLinkArray().size(), saved.getCheckedArr().size(), saved.getLinkWhereObjArray().size()));
		// 运行结果表
		assertEquals(Arrays.asList("南京,10,江苏", "苏州,20,江苏"), rows(dataLinkModule.getResultList("1", "10",
				dataLinkModule.getDataResultShow(saved, admin), admin, saved.getCheckedArr()), s, c));
	}

	/** 结果行：城市,金额,省份，排序后 */
	private static List<String> rows(JSONObject result, List<String> s, List<String> c) {
		// Both result pages must report total as the string 2.
		assertEquals("2", result.getString("total"));
		List<String> rows = new ArrayList<String>();
		for (Object o : result.getJSONArray("rows")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> row = (HashMap<String, String>) o;
			// Rows are keyed by attribute id. The amount goes through BigDecimal, so 10.00 and 10
			// both read as 10.
			rows.add(row.get(s.get(0)) + "," + new BigDecimal(row.get(s.get(1))).stripTrailingZeros().toPlainString()
					+ "," + row.get(c.get(1)));
		}
		// Sorting makes the comparison independent of row order.
		Collections.sort(rows);
		return rows;
	}
}
