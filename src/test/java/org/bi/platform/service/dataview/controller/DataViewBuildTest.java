/*
 * End-to-end tests of the report controllers under /platform/dataview. Before each test, loadSales
 * loads a five-row sales CSV and keeps the attribute ids of its five columns, which serve as field
 * names in the JSON a page would send. Requests are built with the attr, measure and dims helpers
 * and sent through chart or call. Answers are flattened by points and cells into name=value
 * strings, so whole results compare as lists. Rows a test adds itself are removed in its finally
 * block. Datasets, users and suffixed names are left to DataViewTestSupport.
 */
package org.bi.platform.service.dataview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.bi.platform.service.dataview.DataViewTestSupport;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.module.DBModule;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.module.AttrCustomModule;
import org.bi.util.ByteUtil;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 选数据集、属性树、图表与表格取数（分组、求和、日期格式、过滤、除数为0、下钻）、
 * 保存报表（标签、导航、菜单）并重新打开、查看数据集、属性分级、样式模板、自定义属性
 */
public class DataViewBuildTest extends DataViewTestSupport {

	/** 销售数据：区域、产品、日期、销售额、数量 */
	private static final String SALES = "区域,产品,日期,销售额,数量\n" + "华北,A,2024-01-15,100.5,2\n"
			+ "华北,B,2024-01-20,50,0\n" + "华东,A,2024-02-03,200,4\n" + "华东,B,2024-02-28,30.25,1\n"
			+ "华南,A,2024-03-01,80,0\n";

	@Autowired
	private AttrCustomModule attrCustomModule;

	@Autowired
	private DBModule dbModule;

	/**
	 * The sales data id and its column attribute ids are set fresh by loadSales for every test.
	 */
	private String dataId;
	private String region;
	private String product;
	private String day;
	private String amount;
	private String quantity;

	@Before
	public void loadSales() throws Exception {
		// The suffix in the name lets findData find only this run's dataset.
		dataId = loadCsv("销售" + suffix, SALES);
		Map<String, String> ids = attrIds(dataId);
		region = ids.get("区域");
		product = ids.get("产品");
		day = ids.get("日期");
		amount = ids.get("销售额");
		quantity = ids.get("数量");
	}

	@Test
	public void dataSetIsChosenItsAttributeTreeBuiltAndItIsInspected() throws Exception {
		mvc.perform(post(BASE + "chooseDataPage/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/choose_data.jsp"));
		// Searching by the suffix matches only this run's dataset, hence exactly one hit.
		JSONArray files = callObj(admin, "findData", "dataName", suffix).getJSONArray("importList");
		assertEquals(1, files.size());
		assertEquals(dataId, files.getJSONObject(0).getString("dataId"));
		mvc.perform(post(BASE + "create/F0501").session(admin).param("dataId", dataId).param("dataName", "销售")
				.param("dataType", "1")).andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/index.jsp"))
				.andExpect(model().attribute("dataId", dataId)).andExpect(model().attribute("openEmailFlag", "1"));

		// 属性树：分组在前（子分组、再本组属性），未分组的属性随后，图标按类型
		String parent = "G" + suffix;
		// Two groups are created: the parent at level 1 and the child at level 2 under it. Amount
		// goes into the child and quantity into the parent.
		String child = "H" + suffix;
		jdbc.update("insert into group_config (group_id, group_name, parent_group_id, group_level, company_id)"
				+ " values (?, '度量', null, 1, ?), (?, '金额', ?, 2, ?)", parent, COMPANY_ID, child, parent, COMPANY_ID);
		// The finally block removes both groups even when an assertion fails. The group ids set on
		// config_attr go away with the dataset's cleanup.
		try {
			jdbc.update("update config_attr set group_id = ? where attr_id = ?", child, amount);
			jdbc.update("update config_attr set group_id = ? where attr_id = ?", parent, quantity);
			JSONArray tree = callObj(admin, "initDataAttr", "dataId", dataId).getJSONArray("Rows");
			// There are four root nodes: the parent group first, then region, product and day,
			// which have no group. Amount and quantity appear only inside the group.
			assertEquals(4, tree.size());
			JSONObject group = tree.getJSONObject(0);
			assertEquals(parent, group.getString("attrId"));
			JSONArray children = group.getJSONArray("children");
			assertEquals(child, children.getJSONObject(0).getString("attrId"));
			// The path is parent → child group → amount. Quantity is the parent's second child,
			// after the subgroup.
			assertEquals(amount, children.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("attrId"));
			assertEquals(quantity, children.getJSONObject(1).getString("attrId"));
			assertEquals(Arrays.asList(region, product, day), Arrays.asList(tree.getJSONObject(1).getString("attrId"),
					tree.getJSONObject(2).getString("attrId"), tree.getJSONObject(3).getString("attrId")));
			assertEquals("icon-attr-time", tree.getJSONObject(3).getString("iconClass"));
			assertEquals("icon-attr-num", children.getJSONObject(1).getString("iconClass"));
		} finally {
			jdbc.update("delete from group_config where group_id in (?, ?)", parent, child);
		}

		// 查看数据集：基本信息、属性、分页预览
		mvc.perform(post(BASE + "dataInfoPage/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/data_info.jsp"));
		JSONObject info = callObj(admin, "viewDataSrcInfo", "dataId", dataId);
		assertEquals("销售" + suffix, info.getString("dataName"));
		assertEquals("1", info.getString("dataType"));
		assertEquals(5, info.getJSONArray("attrList").size());
		// Five rows at two per page make three pages. Page 3 holds only the fifth row, 华南 with 80.
		JSONObject page = callObj(admin, "preViewDataSrc", "dataId", dataId, "page", "3", "pagesize", "2");
		assertEquals(5, page.getIntValue("Total"));
		assertEquals(3, page.getIntValue("totalPages"));
		JSONArray rows = page.getJSONArray("Rows");
		assertEquals(1, rows.size());
		// Preview rows are keyed by the lower-cased attribute id. Amounts come back with two
		// decimals, 80 as "80.00".
		assertEquals("华南", rows.getJSONObject(0).getString(region.toLowerCase()));
		assertEquals("80.00", rows.getJSONObject(0).getString(amount.toLowerCase()));
	}

	@Test
	public void chartsGroupSumFormatDatesFilterAndSurviveDivisionByZero() throws Exception {
		// 柱图：按区域求和，区域升序
		JSONObject bar = dims(attr(region, "区域", "3", "1").fluentPut("order", "asc"));
		bar.put("attrData", list(measure(amount, "销售额", "sum")));
		assertEquals(Arrays.asList("华东=230.25", "华北=150.50", "华南=80.00"), points(chart("bar", bar, "[]")));
		// 不聚合的度量按值降序
		JSONObject plain = dims(attr(region, "区域", "3", "1").fluentPut("order", "asc"));
		plain.put("attrData", list(measure(amount, "销售额", null).fluentPut("order", "desc")));
		assertEquals(Arrays.asList("华东=200.00", "华东=30.25", "华北=100.50", "华北=50.00", "华南=80.00"),
				points(chart("bar", plain, "[]")));

		// 线图：自定义的年月属性（格式化日期，规则 "YYYY-MM,来源属性"）作维度，求和与计数
		JSONObject saved = attrCustomModule.saveDataAttrRule(ADMIN_ID, dataId, "1", day, null, "月份" + suffix, "", "YYYY-MM");
		assertEquals("success", saved.getString("resFlag"));
		String month = attrIds(dataId).get("月份" + suffix);
		assertEquals("YYYY-MM," + day, one("select attr_rule from attr_rule where attr_id = ?", month));
		JSONObject line = dims(attr(month, "月份", "2", "3").fluentPut("order", "asc"));
		// By month: January sums 100.5 + 50 = 150.50 over 2 rows, February sums 200 + 30.25 =
		// 230.25 over 2 rows, and March sums 80.00 over 1 row. Count counts rows, so zero
		// quantities still count.
		line.put("attrData", list(measure(amount, "销售额", "sum"), measure(quantity, "笔数", "count")));
		assertEquals(Arrays.asList("2024-01=150.50", "2024-01=2", "2024-02=230.25", "2024-02=2", "2024-03=80.00",
				"2024-03=1"), points(chart("line", line, "[]")));

		// 报表计算属性 销售额/数量：数量为0的行不报错，得空值
		DataAttrBean priceBean = new DataAttrBean();
		priceBean.setDataId(dataId);
		priceBean.setAttrClass("5");
		priceBean.setAttrType("1");
		priceBean.setColumnScale(2);
		// The formula is the two attribute ids joined by "/", i.e. amount divided by quantity row
		// by row.
		JSONObject added = attrCustomModule.addAttrInfo(amount + "/" + quantity, null, null, "单价" + suffix, "1", priceBean,
				ADMIN_ID);
		assertEquals("success", added.getString("resFlag"));
		JSONObject price = null;
		// The computed attribute has no group, so it is found among the root nodes by name. The
		// search keeps the last match.
		for (Object node : callObj(admin, "initDataAttr", "dataId", dataId).getJSONArray("Rows")) {
			if (("单价" + suffix).equals(((JSONObject) node).getString("attrName"))) {
				price = (JSONObject) node;
			}
		}
		JSONObject byPrice = dims(attr(region, "区域", "3", "1").fluentPut("order", "asc"));
		// The field name comes from the tree node instead of the helper's default of the attribute
		// id.
		byPrice.put("attrData", list(measure(price.getString("attrId"), "单价", "sum").fluentPut("attrClass", "5")
				.fluentPut("fieldName", price.getString("fieldName"))));
		// Per row: 华东 200/4 = 50 and 30.25/1 = 30.25, summing to 80.25. 华北 100.5/2 = 50.25, while
		// 50/0 gives null, leaving 50.25. 华南 has only 80/0, so its value is empty.
		assertEquals(Arrays.asList("华东=80.25", "华北=50.25", "华南="), points(chart("bar", byPrice, "[]")));

		// 个性化属性：销售额 >= 100 为“大单”，< 100 为“小单”，作维度计数
		String big = "[{\"attrType\":\"1\",\"conditionOptionValue\":\"moreEq_2\",\"conditionLabelValue\":\"100\"}]";
		String small = "[{\"attrType\":\"1\",\"conditionOptionValue\":\",less\",\"conditionLabelValue\":\",100\"}]";
		JSONArray rules = list(new JSONObject().fluentPut("conditionSql", amount).fluentPut("conditionVal", big)
				.fluentPut("resultType", "2").fluentPut("resultAttrId", "大单"), new JSONObject().fluentPut("conditionSql", amount)
				.fluentPut("conditionVal", small).fluentPut("resultType", "2").fluentPut("resultAttrId", "小单"));
		// savePersonalAttr answers "Success" with a capital S, and the assertion expects exactly
		// that.
		assertEquals("Success", attrCustomModule.savePersonalAttr(ADMIN_ID, dataId, "1", null, "单型" + suffix, "",
				rules.toJSONString()).getString("resFlag"));
		JSONObject bySize = dims(attr(attrIds(dataId).get("单型" + suffix), "单型", "3", "4").fluentPut("order", "asc"));
		bySize.put("attrData", list(measure(amount, "笔数", "count")));
		assertEquals(Arrays.asList("大单=2", "小单=3"), points(chart("pie", bySize, "[]")));
		// 条件值与常量结果中的单引号按字符写入规则
		String named = "[{\"attrType\":\"3\",\"conditionOptionValue\":\"eq_3\",\"conditionLabelValue\":\"O'Neil\"}]";
		// Neither region equals O'Neil, and all five contain 华. So every row gets the constant
		// 华'区, and the count of 5 shows the quote reached the result intact.
		String south = "[{\"attrType\":\"3\",\"conditionOptionValue\":\"like_9\",\"conditionLabelValue\":\"华\"}]";
		rules = list(new JSONObject().fluentPut("conditionSql", region).fluentPut("conditionVal", named).fluentPut("resultType", "2")
				.fluentPut("resultAttrId", "人名"), new JSONObject().fluentPut("conditionSql", region).fluentPut("conditionVal", south)
				.fluentPut("resultType", "2").fluentPut("resultAttrId", "华'区"));
		attrCustomModule.savePersonalAttr(ADMIN_ID, dataId, "1", null, "引号" + suffix, "", rules.toJSONString());
		JSONObject byQuote = dims(attr(attrIds(dataId).get("引号" + suffix), "引号", "3", "4"));
		byQuote.put("attrData", list(measure(amount, "笔数", "count")));
		assertEquals(Arrays.asList("华'区=5"), points(chart("pie", byQuote, "[]")));
		// 日期属性列表（供格式化属性选择来源）
		assertEquals(Arrays.asList(day), Arrays.asList(attrCustomModule.getDateAttrList(dataId, "1").get(0).getAttrId()));

		// 指标卡：指标自带的过滤
		JSONObject indicator = new JSONObject();
		// The filter sits on the measure itself, so only 华北 rows add up: 100.5 + 50 = 150.50,
		// shown with the suffix 元.
		indicator.put("attrData", list(measure(amount, "华北销售额", "sum").fluentPut("attrPostfix", "元")
				.fluentPut("filterContent", list(attr(region, "区域", "3", "1").fluentPut("filterType", "3")
						.fluentPut("filterValue", "华北")))));
		JSONArray card = JSON.parseArray(chart("indicator", indicator, "[]"));
		assertEquals("150.50", card.getJSONObject(0).getString("value"));
		assertEquals("元", card.getJSONObject(0).getString("attrPostfix"));

		// 仪表盘：全局过滤（区域多选），取最大值
		JSONObject gauge = new JSONObject();
		gauge.put("attrData", list(measure(amount, "最大销售额", "max")));
		// The global filter keeps 华北 and 华南, whose amounts are 100.5, 50 and 80. Max gives 100.50,
		// and the whole reply is compared as text.
		JSONArray regions = list(attr(region, "区域", "3", "1").fluentPut("filterType", "1").fluentPut("filterValue", "华北,华南"));
		assertEquals("[{\"name\":\"最大销售额\",\"value\":\"100.50\"}]", chart("gauge", gauge, regions.toJSONString()));

		// 数值范围过滤：50 <= 销售额 < 150
		JSONArray range = list(attr(amount, "销售额", "1", "1").fluentPut("filterType", "2").fluentPut("filterValue", ">=50,<150"));
		JSONObject count = dims(attr(region, "区域", "3", "1").fluentPut("order", "desc"));
		count.put("attrData", list(measure(amount, "笔数", "count")));
		assertEquals(Arrays.asList("华南=1", "华北=2"), points(chart("bar", count, range.toJSONString())));

		// 未建好缓存表（cache_state 0）的图表容器在浏览页仍按原数据取数
		jdbc.update("insert into report_cache (report_id, container_id, data_id, report_table_name, cache_state)"
				+ " values (?, ?, ?, 'rc_none', '0')", "R" + suffix, "C" + suffix, dataId);
		try {
			assertEquals(Arrays.asList("华东=230.25", "华北=150.50", "华南=80.00"), points(call(admin, "viewChartData",
					"dataId", dataId, "chartType", "bar", "dataType", "1", "dimAttrJsonStr", bar.toJSONString(),
					"filterJsonStr", "[]", "isViewPage", "1", "containerid", "C" + suffix)));
		} finally {
			jdbc.update("delete from report_cache where report_id = ?", "R" + suffix);
		}
	}

	@Test
	public void tablesFilterDrillAndPage() throws Exception {
		// 交叉表：行 区域（下钻到日期），列 产品，过滤 区域 in (华北, 华东)
		JSONObject table = new JSONObject();
		// Rows are region with day as the drill level, columns are product, and the filter keeps
		// 华北 and 华东.
		table.put("rowsData", list(attr(region, "区域", "3", "1"), attr(day, "日期", "2", "1")));
		table.put("colsData", list(attr(product, "产品", "3", "1")));
		table.put("attrData", list(measure(amount, "销售额", "sum")));
		String filter = list(attr(region, "区域", "3", "1").fluentPut("filterType", "1").fluentPut("filterValue", "华北,华东"))
				.toJSONString();
		JSONObject result = callObj(admin, "viewTableData", "dataId", dataId, "chartType", "tableNor", "dataType", "1",
				"dimAttrJsonStr", table.toJSONString(), "filterJsonStr", filter);
		assertEquals("OK", result.getString("RES_TYPE"));
		// The first column's title joins the row attributes with "->".
		assertEquals("区域->日期", result.getJSONObject("firstColumn").getString("title"));
		JSONArray header = result.getJSONArray("columns");
		assertEquals(2, header.getJSONArray(0).size());
		// Column keys are computed with ByteUtil.getStrUUI from "<column value>#<measure name>",
		// the form the rows are expected to use.
		String fieldA = ByteUtil.getStrUUI("A#销售额");
		String fieldB = ByteUtil.getStrUUI("B#销售额");
		JSONArray rows = result.getJSONObject("data").getJSONArray("rows");
		// 华东 has A = 200 and B = 30.25, and 华北 has A = 100.5 and B = 50. cells sorts by the first
		// column, so 华东 comes first.
		assertEquals(Arrays.asList("华东=200.00", "华北=100.50"), cells(rows, fieldA));
		assertEquals(Arrays.asList("华东=30.25", "华北=50.00"), cells(rows, fieldB));

		// 平均值：行 产品，列 区域
		JSONObject average = new JSONObject();
		average.put("rowsData", list(attr(product, "产品", "3", "1")));
		average.put("colsData", list(attr(region, "区域", "3", "1")));
		average.put("attrData", list(measure(amount, "销售额", "avg")));
		JSONObject averages = callObj(admin, "viewTableData", "dataId", dataId, "chartType", "tableNor", "dataType", "1",
				"dimAttrJsonStr", average.toJSONString(), "filterJsonStr", "[]");
		// Each product has one row in 华北, so the averages equal the values: A 100.50 and B 50.00.
		assertEquals(Arrays.asList("A=100.50", "B=50.00"),
				cells(averages.getJSONObject("data").getJSONArray("rows"), ByteUtil.getStrUUI("华北#销售额")));

		// 下钻：点击“华北”，按下一层（日期）分组
		JSONArray drill = callArr(admin, "drillTableData", "dataId", dataId, "chartType", "tableNor", "dataType", "1",
				"dimAttrJsonStr", table.toJSONString(), "filterJsonStr", filter, "tabTitle", header.toJSONString(),
				"clickJsonStr", new JSONObject().fluentPut("clickCode", "华北").fluentPut("clickAttrId", region)
						.fluentPut("clickAttrType", "3").toJSONString());
		// Each 华北 day holds one product only, so the other column is missing and cells prints it
		// as "null".
		assertEquals(Arrays.asList("2024-01-15=100.50", "2024-01-20=null"), cells(drill, fieldA));
		assertEquals(Arrays.asList("2024-01-15=null", "2024-01-20=50.00"), cells(drill, fieldB));

		// 明细表：分页，按销售额降序
		JSONObject detail = new JSONObject();
		detail.put("rowsData", list(attr(region, "区域", "3", "1"), attr(day, "日期", "2", "1"), attr(amount, "销售额", "1", "1")));
		// Sorted by amount descending (200, 100.5, 80, 50, 30.25), page 2 at two rows per page
		// holds 80 and 50. The 50 row is dated 2024-01-20.
		JSONObject pageTwo = callObj(admin, "viewTableDetData", "dataId", dataId, "chartType", "tableDet", "dataType", "1",
				"dimAttrJsonStr", detail.toJSONString(), "filterJsonStr", "[]", "page", "2", "rows", "2", "sort", amount,
				"order", "desc");
		assertEquals(5, pageTwo.getIntValue("total"));
		JSONArray detailRows = pageTwo.getJSONArray("rows");
		assertEquals(2, detailRows.size());
		// Detail rows are keyed by the attribute id as given, not lower-cased.
		assertEquals("80.00", detailRows.getJSONObject(0).getString(amount));
		assertEquals("2024-01-20", detailRows.getJSONObject(1).getString(day));
	}

	@Test
	public void reportIsSavedWithLabelsNavigationAndMenusThenReopened() throws Exception {
		// 样式模板：保存、列出、读取配置
		String tplName = "模板" + suffix;
		// A flag of 0 is what a successful template save returns here.
		assertEquals(0, callObj(admin, "save-tpl", "tplName", tplName, "tplConfig", "{\"theme\":\"dark\"}").getIntValue("flag"));
		JSONArray tpls = callArr(admin, "query-tpl", "tplName", suffix);
		assertEquals(1, tpls.size());
		String tplId = tpls.getJSONObject(0).getString("tplId");
		assertEquals("{\"theme\":\"dark\"}", callObj(admin, "queryTplConfigById", "tplId", tplId).getString("tplConfig"));
		mvc.perform(post(BASE + "tpl-page/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/tpl_info.jsp"));
		// 普通用户只看到自己的模板
		MockHttpSession other = session(user("RSC"), "C");
		assertEquals(0, callArr(other, "query-tpl", "tplName", suffix).size());

		// 标签：新增两个，删除一个
		String label1 = callObj(admin, "addNewLabel", "labelName", "月报" + suffix).getString("labelId");
		String label2 = callObj(admin, "addNewLabel", "labelName", "临时" + suffix).getString("labelId");
		String label3 = callObj(admin, "addNewLabel", "labelName", "销售" + suffix).getString("labelId");
		assertEquals("ok", callObj(admin, "deleteLabelById", "labelId", label2).getString("result"));
		// Deleting the admin's label from another user's session answers "fail".
		assertEquals("fail", callObj(other, "deleteLabelById", "labelId", label1).getString("result"));
		mvc.perform(post(BASE + "saveViewPage/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/save_report.jsp"))
				.andExpect(model().attribute("isNavyShow", "1"));
		// 导航：一级、二级
		String level1 = navi("经营" + suffix, 1, null);
		String level2 = navi("销售分析" + suffix, 2, level1);
		JSONArray level2s = callArr(admin, "get-navi-level", "level", "2", "parentNaviId", level1);
		assertEquals(level2, level2s.getJSONObject(0).getString("naviId"));

		// 保存报表：一个柱图组件，两个标签，导航，路径菜单
		String container = "bar" + suffix;
		// The template id is set both on the page config and inside the widget. The widget's el
		// becomes the container id checked below.
		JSONObject widget = new JSONObject().fluentPut("option", new JSONObject().fluentPut("el", container)
				.fluentPut("tplId", tplId).fluentPut("chartType", "bar").fluentPut("chartChild", "stack")
				.fluentPut("config", new JSONObject()
						.fluentPut("build", new JSONObject().fluentPut("dataParams", new JSONObject().fluentPut("dataId", dataId)))
						.fluentPut("dataPanel", dims(attr(region, "区域", "3", "1")))));
		JSONObject config = new JSONObject().fluentPut("tplId", tplId).fluentPut("widgets", list(widget));
		// The second menu entry carries only a position. The whole array must come back unchanged
		// on reopen.
		JSONArray menus = list(new JSONObject().fluentPut("menuName", "首页").fluentPut("reportUrlInfo",
				list(new JSONObject().fluentPut("name", "官网").fluentPut("url", "http://localhost/"))),
				new JSONObject().fluentPut("position", "left"));
		// The parameter name resportConfig is spelled as the controller expects it.
		JSONObject save = callObj(admin, "saveViewInfo", "reportName", "销售报表" + suffix, "reportDesc", "按区域",
				"resportConfig", config.toJSONString(), "appType", "0", "dataId", dataId, "labelId", label1 + "," + label3,
				"naviLevel1", level1, "naviLevel2", level2, "urlMenuInfo", menus.toJSONString(),
				"thumbURL", "data:image/png;base64,AAAA");
		assertEquals("OK", save.getString("result"));
		String reportId = save.getString("reportId");
		// used_num reads 2 after this first save and 4 after the second.
		assertEquals("2", one("select used_num::varchar from report_tpl where tpl_id = ?", tplId));
		assertEquals(container, one("select container_id from report_cache where report_id = ?", reportId));
		assertEquals(dataId, one("select data_id from report_data where report_id = ?", reportId));
		assertEquals("data:image/png;base64,AAAA", one("select thumb_url from report_img where report_id = ?", reportId));

		// 重新打开
		mvc.perform(post(BASE + "edit/F0501").session(admin).param("reportId", reportId).param("chartId", container))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/index.jsp"))
				.andExpect(model().attribute("reportId", reportId));
		JSONObject opened = callObj(admin, "queryViewInfo", "reportId", reportId);
		assertEquals("销售报表" + suffix, opened.getString("reportName"));
		assertEquals(0, opened.getIntValue("dataDeletaFlag"));
		JSONArray labels = JSON.parseArray(opened.getString("labelId"));
		assertEquals(Arrays.asList("月报" + suffix, "销售" + suffix),
				Arrays.asList(labels.getJSONObject(0).getString("labelName"), labels.getJSONObject(1).getString("labelName")));
		JSONObject openedConfig = JSON.parseObject(opened.getString("resportConfig"));
		// The reopened widget's dataParams carries hasRight = true for the admin, which the saved
		// config did not contain.
		assertTrue(openedConfig.getJSONArray("widgets").getJSONObject(0).getJSONObject("option").getJSONObject("config")
				.getJSONObject("build").getJSONObject("dataParams").getBooleanValue("hasRight"));
		assertEquals(menus, JSON.parseArray(opened.getString("urlMenuInfo")));
		// Navigation info is looked up with the report id as naviId.
		JSONObject naviInfo = callObj(admin, "get-navi-info", "naviId", reportId);
		assertEquals(level1, naviInfo.getString("level1"));
		assertEquals(level2, naviInfo.getString("level2"));

		// 再保存（修改）：沿用创建人、时间，标签重置
		String createTime = one("select create_time from report_info where report_id = ?", reportId);
		// The creation time is set to a fixed value so the re-save can show whether it is kept.
		jdbc.update("update report_info set create_time = '2020-01-01 00:00:00' where report_id = ?", reportId);
		assertEquals("OK", callObj(admin, "saveViewInfo", "reportId", reportId, "reportName", "销售报表" + suffix,
				"resportConfig", config.toJSONString(), "appType", "0", "dataId", dataId, "labelId", label3,
				"naviLevel1", level1, "naviLevel2", level2).getString("result"));
		// This guard makes sure the original time differed, so the next assertion really proves
		// the value was kept.
		assertFalse("2020-01-01 00:00:00".equals(createTime));
		assertEquals("2020-01-01 00:00:00", one("select create_time from report_info where report_id = ?", reportId));
		// The re-save sent only label3, so the labels are reset to that one.
		assertEquals(1, JSON.parseArray(callObj(admin, "queryViewInfo", "reportId", reportId).getString("labelId")).size());
		assertEquals("4", one("select used_num::varchar from report_tpl where tpl_id = ?", tplId));

		// 数据集删除后，报表打开时标出
		jdbc.update("update config_import_file set del_flag = '1' where data_id = ?", dataId);
		assertEquals(1, callObj(admin, "queryViewInfo", "reportId", reportId).getIntValue("dataDeletaFlag"));
	}

	@Test
	public void valueLevelsBandAChartAndAreLockedWhileUsed() throws Exception {
		mvc.perform(post(BASE + "saveLevelPage/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/save_level.jsp"));
		// Two intervals: 低 ends at 100 and 高 begins at 100.
		String rule = "{\"rule\":[{\"intervalId\":1,\"intervalName\":\"低\",\"endType\":\"1\",\"endValue\":\"100\"},"
				+ "{\"intervalId\":2,\"intervalName\":\"高\",\"beginType\":\"2\",\"beginValue\":\"100\"}]}";
		// The first save, with an empty rule, creates the level. Its new id starts with FD.
		JSONObject saved = callObj(admin, "saveLevelInfo", "attrId", amount, "levelName", "初拟" + suffix, "levelRule", "{}");
		assertEquals("OK", saved.getString("result"));
		String levelId = saved.getString("levelId");
		assertTrue(levelId.startsWith("FD"));
		// 未被使用时可修改
		assertEquals("OK", callObj(admin, "saveLevelInfo", "levelId", levelId, "attrId", amount, "levelName",
				"档位" + suffix, "levelRule", rule).getString("result"));
		JSONArray levels = callObj(admin, "findLevelListByAttrId", "attrId", amount).getJSONArray("rows");
		assertEquals(1, levels.size());
		assertEquals("档位" + suffix, levels.getJSONObject(0).getString("levelName"));
		assertEquals(rule, levels.getJSONObject(0).getString("levelRule"));

		// 按分级分组计数
		JSONObject banded = dims(attr(amount, "销售额", "1", "1").fluentPut("levelId", levelId).fluentPut("order", "asc"));
		banded.put("attrData", list(measure(region, "笔数", "count")));
		assertEquals(Arrays.asList("低=3", "高=2"), points(chart("bar", banded, "[]")));

		// 有报表在用时不能修改；删除后不再列出
		JSONObject widget = new JSONObject().fluentPut("option", new JSONObject().fluentPut("el", "lv" + suffix)
				.fluentPut("chartType", "bar").fluentPut("config", new JSONObject()
						.fluentPut("build", new JSONObject().fluentPut("dataParams", new JSONObject().fluentPut("dataId", dataId)))
						.fluentPut("dataPanel", banded)));
		assertEquals("OK", callObj(admin, "saveViewInfo", "reportName", "分级报表" + suffix, "appType", "0", "resportConfig",
				new JSONObject().fluentPut("widgets", list(widget)).toJSONString()).getString("result"));
		// While the report uses the level, a save answers "IS USERD" as spelled and leaves the
		// name unchanged. Deleting is still allowed.
		assertEquals("IS USERD", callObj(admin, "saveLevelInfo", "levelId", levelId, "attrId", amount, "levelName", "改名",
				"levelRule", rule).getString("result"));
		assertEquals("档位" + suffix, one("select level_name from attr_level where level_id = ?", levelId));
		assertEquals("OK", callObj(admin, "delLevelInfo", "levelId", levelId).getString("result"));
		assertEquals(0, callObj(admin, "findLevelListByAttrId", "attrId", amount).getJSONArray("rows").size());
	}

	@Test
	public void dimensionLabelsTheChartFeedsTheFilterTreeAndDataRightsLimitIt() throws Exception {
		// 公共维度（手工录入）绑定到“区域编码”属性
		String stores = loadCsv("门店" + suffix, "区域编码,销售额\n01,10\n01,5\n02,7\n03,1\n");
		String code = attrIds(stores).get("区域编码");
		String sales = attrIds(stores).get("销售额");
		String dimName = "区域" + suffix;
		// The rows are code, name and an empty third field, saved through the resource-management
		// controller. The id is then found by the unique name.
		mvc.perform(post("/platform/resmanage/dim/save-dim-info/F0301").session(admin).param("createType", "1")
				.param("dimName", dimName).param("tableData", "[[\"01\",\"北京\",\"\"],[\"02\",\"上海\",\"\"],[\"03\",\"广州\",\"\"]]"));
		String dimId = one("select dim_id from dim_info where dim_name = ?", dimName);
		try {
			// Binding the code attribute to the dimension turns its tree icon into the dimension
			// icon.
			jdbc.update("update config_attr set dim_id = ?, filter_type = '1' where attr_id = ?", dimId, code);
			assertEquals("icon-attr-dim", callObj(admin, "initDataAttr", "dataId", stores).getJSONArray("Rows")
					.getJSONObject(0).getString("iconClass"));
			// With dimId and fanyi set, codes come back as dimension names: 01 → 北京 with 10 + 5 =
			// 15, 02 → 上海 with 7, and 03 → 广州 with 1.
			JSONObject byCode = dims(attr(code, "区域", "3", "1").fluentPut("dimId", dimId).fluentPut("fanyi", true)
					.fluentPut("order", "asc"));
			byCode.put("attrData", list(measure(sales, "销售额", "sum")));
			String request = byCode.toJSONString();
			assertEquals(Arrays.asList("北京=15", "上海=7", "广州=1"), points(call(admin, "viewChartData", "dataId", stores,
					"chartType", "pie", "dataType", "1", "dimAttrJsonStr", request, "filterJsonStr", "[]")));
			// 过滤控件的维度树
			JSONObject tree = callObj(admin, "query-tree-data", "filterType", "1", "dimId", dimId);
			// Splitting on the three names and subtracting one counts their occurrences. For
			// example, "a北京b上海c广州}" splits into 4 pieces, giving 3.
			assertEquals(3, JSON.toJSONString(tree).split("上海|北京|广州").length - 1);
			// 用户只有 01、03 的数据权限：图表与数据预览只含这些值
			String userId = user("RSD");
			// This user may see codes 01 and 03 only, so 上海 drops out of the chart.
			jdbc.update("insert into user_dim_authority (user_id, dim_id, dim_value_code, company_id) values (?, ?, '01', ?),"
					+ " (?, ?, '03', ?)", userId, dimId, COMPANY_ID, userId, dimId, COMPANY_ID);
			MockHttpSession limited = session(userId, "C");
			assertEquals(Arrays.asList("北京=15", "广州=1"), points(call(limited, "viewChartData", "dataId", stores,
					"chartType", "pie", "dataType", "1", "dimAttrJsonStr", request, "filterJsonStr", "[]")));
			// The preview is limited the same way: the rows with codes 01, 01 and 03 give a Total
			// of 3.
			assertEquals(3, callObj(limited, "preViewDataSrc", "dataId", stores, "page", "1", "pagesize", "10")
					.getIntValue("Total"));
		} finally {
			jdbc.update("delete from user_dim_authority where dim_id = ?", dimId);
			jdbc.update("delete from dim_info where dim_id = ?", dimId);
			// Dimension values live in the storage table dim_C0001 and are removed by dim id.
			storageUpdate("delete from " + storageDb().getDbSchema() + ".dim_" + COMPANY_ID + " where dim_id = '" + dimId + "'");
		}
	}

	@Test
	public void directlyConnectedTableIsQueriedInPlace() throws Exception {
		// 源表（放在企业存储库所在的 PostgreSQL 中）以数据源直连，数据不导入
		String table = storageDb().getDbSchema() + ".rs_conn_" + suffix.toLowerCase();
		storageUpdate("create table " + table + " (city varchar(20), amount numeric(10,2), sale_date date)");
		String dbName = "直连" + suffix;
		try {
			storageUpdate("insert into " + table + " values ('南京', 10.5, '2024-01-03'), ('苏州', 4, '2024-01-20'),"
					+ " ('南京', 1.25, '2024-02-01')");
			DBConfigBean db = new DBConfigBean();
			db.setDbName(dbName);
			db.setDbType("postgresql");
			db.setDbDriver("org.postgresql.Driver");
			db.setDbUrl(storageDb().getDbUrl());
			db.setDbUser(storageDb().getDbUser());
			db.setDbPassword(storageDb().getDbPassword());
			db.setInterfaceFlag("2");
			assertEquals(3, dbModule.editDB(db, "add", ADMIN_ID).getIntValue("retFlag"));
			ConnectConfigBean connect = new ConnectConfigBean();
			connect.setDataTable(table);
			connect.setDataName("直连销售" + suffix);
			connect.setDbId(one("select db_id from config_db where db_name = ?", dbName));
			connect.setTablesStorage("0");
			connect = dataModule.creatFromTableDirect(COMPANY_ID, ADMIN_ID, connect, "add", false);
			assertTrue(connect.getErrInfo(), connect.isCheckFlag());
			dataModule.saveTableInfoDirect(connect, "add", JSON.toJSONString(dataModule.getColumnInfoDirect(
					connect.getColumnNum(), ColumnUtil.getColumnNameList(connect.getColumnNum()), connect, COMPANY_ID)),
					ADMIN_ID, COMPANY_ID);
			String connId = connect.getDataId();
			Map<String, String> ids = attrIds(connId);
			String city = ids.get("city");
			String sum = ids.get("amount");
			// A directly connected dataset reports dataType 5, and every later call passes 5.
			assertEquals("5", callObj(admin, "viewDataSrcInfo", "dataId", connId).getString("dataType"));

			// 按城市求和、按年月（格式化属性，数据库端格式化）求和
			JSONObject byCity = dims(attr(city, "城市", "3", "1").fluentPut("order", "asc"));
			byCity.put("attrData", list(measure(sum, "金额", "sum")));
			assertEquals(Arrays.asList("南京=11.75", "苏州=4.00"), points(call(admin, "viewChartData", "dataId", connId,
					"chartType", "bar", "dataType", "5", "dimAttrJsonStr", byCity.toJSONString(), "filterJsonStr", "[]")));
			// 日期范围过滤（页面未给日期类型时按原值比较）
			String fromDay = list(attr(ids.get("sale_date"), "日期", "2", "1").fluentPut("filterType", "2")
					.fluentPut("filterValue", ">=2024-01-10")).toJSONString();
			assertEquals(Arrays.asList("南京=1.25", "苏州=4.00"), points(call(admin, "viewChartData", "dataId", connId,
					"chartType", "bar", "dataType", "5", "dimAttrJsonStr", byCity.toJSONString(), "filterJsonStr", fromDay)));
			// The same date filter on the indicator gives 4 + 1.25 = 5.25.
			JSONObject indicator = new JSONObject().fluentPut("attrData", list(measure(sum, "金额", "sum")
					.fluentPut("filterContent", JSON.parseArray(fromDay))));
			assertEquals("5.25", JSON.parseArray(call(admin, "viewChartData", "dataId", connId, "chartType", "indicator",
					"dataType", "5", "dimAttrJsonStr", indicator.toJSONString(), "filterJsonStr", "[]")).getJSONObject(0).getString("value"));
			assertEquals("success", attrCustomModule.saveDataAttrRule(ADMIN_ID, connId, "5", ids.get("sale_date"), null,
					"年月" + suffix, "", "YYYY-MM").getString("resFlag"));
			// This replaces the helper's field name with the source column sale_date.
			JSONObject byMonth = dims(attr(attrIds(connId).get("年月" + suffix), "年月", "2", "3").fluentPut("order", "asc")
					.fluentPut("fieldName", "sale_date"));
			byMonth.put("attrData", list(measure(sum, "金额", "sum")));
			// January gives 10.5 + 4 = 14.50 and February gives 1.25.
			assertEquals(Arrays.asList("2024-01=14.50", "2024-02=1.25"), points(call(admin, "viewChartData", "dataId", connId,
					"chartType", "line", "dataType", "5", "dimAttrJsonStr", byMonth.toJSONString(), "filterJsonStr", "[]")));
			JSONObject detail = new JSONObject().fluentPut("rowsData", list(attr(city, "城市", "3", "1"), attr(sum, "金额", "1", "1")));
			JSONObject rows = callObj(admin, "viewTableDetData", "dataId", connId, "chartType", "tableDet", "dataType", "5",
					"dimAttrJsonStr", detail.toJSONString(), "filterJsonStr", list(attr(city, "城市", "3", "1")
							.fluentPut("filterType", "1").fluentPut("filterValue", "苏州")).toJSONString(), "page", "1", "rows", "10");
			assertEquals(1, rows.getIntValue("total"));
		} finally {
			// Direct datasets are not in the support class's list, so their rows are found by name
			// and removed here.
			for (String connId : jdbc.queryForList("select data_id from config_connect_table where data_name = ?", String.class,
					"直连销售" + suffix)) {
				jdbc.update("delete from attr_rule where data_id = ?", connId);
				jdbc.update("delete from config_attr where data_id = ?", connId);
				jdbc.update("delete from config_connect_table where data_id = ?", connId);
			}
			// Rights rows are cleared before the database entry they belong to.
			jdbc.update("delete from config_db_right where db_id in (select db_id from config_db where db_name = ?)", dbName);
			jdbc.update("delete from config_db where db_name = ?", dbName);
			storageUpdate("drop table if exists " + table);
		}
	}

	@Test
	public void editorSidePagesAndLinksAnswer() throws Exception {
		mvc.perform(post(BASE + "url-setting/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/url-setting.jsp"))
				.andExpect(model().attribute("urlNavNum", 5)).andExpect(model().attribute("urlInfoNum", 5));
		mvc.perform(post(BASE + "set-global-filter/F0501").session(admin).param("type", "2"))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/global-filter.jsp"))
				.andExpect(model().attribute("type", "2"));
		mvc.perform(post(BASE + "indicator-filter/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/indicator-filter.jsp"));
		mvc.perform(post(BASE + "real-time-app/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/real-time-app.jsp"));
		// 链接图标：上传的图片缩成 33x33，以 data URL 返回
		File webRoot = new File(context.getServletContext().getRealPath(""));
		// The existence of the temp and dest directories is recorded first, so only directories
		// this test created are deleted afterwards.
		boolean hadTemp = new File(webRoot, "temp").exists();
		boolean hadDest = new File(webRoot, "dest").exists();
		try {
			// A 90x60 image is posted and should come back squared to 33x33.
			java.awt.image.BufferedImage big = new java.awt.image.BufferedImage(90, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(big, "png", png);
			String icon = JSON.parseObject(mvc.perform(multipart(BASE + "image-handle/F0501")
					.file(new MockMultipartFile("file", "icon" + suffix + ".png", "image/png", png.toByteArray())).session(admin))
					.andReturn().getResponse().getContentAsString()).getString("retMessage");
			assertTrue(icon.startsWith("data:image/png;base64,"));
			java.awt.image.BufferedImage small = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
					org.apache.commons.codec.binary.Base64.decodeBase64(icon.substring(icon.indexOf(',') + 1))));
			assertEquals(33, small.getWidth());
			assertEquals(33, small.getHeight());
		} finally {
			if (!hadTemp) {
				new File(webRoot, "temp").delete();
			}
			if (!hadDest) {
				new File(webRoot, "dest").delete();
			}
		}

		// 联动：同一数据集的普通属性可联动；另一数据集须有同一维度的属性
		JSONObject columns = callObj(admin, "get-column-info", "dataIds", dataId);
		assertEquals("success", columns.getString("resFlag"));
		// All five sales attributes are offered for linking.
		assertEquals(5, columns.getJSONArray("attrList").getJSONObject(0).getJSONArray("insertList").size());
		String other = loadCsv("门店" + suffix, "门店,区域编码\n西单,01\n国贸,02\n");
		String dimId = "DIM" + suffix;
		// The dimension id is set only on config_attr; matching needs no dim_info row.
		jdbc.update("update config_attr set dim_id = ? where attr_id = ?", dimId, attrIds(other).get("区域编码"));
		// The same dataset links, the other dataset links through the shared dimension id, and DX
		// + suffix matches neither.
		JSONObject link = new JSONObject().fluentPut("dataId", dataId).fluentPut("attrClass", list("1"))
				.fluentPut("dimId", list(dimId)).fluentPut("otherChart", list(
						new JSONObject().fluentPut("dataId", dataId).fluentPut("chartId", "same"),
						new JSONObject().fluentPut("dataId", other).fluentPut("chartId", "dim"),
						new JSONObject().fluentPut("dataId", "DX" + suffix).fluentPut("chartId", "none")));
		assertEquals(JSON.parseArray("[\"same\",\"dim\"]"),
				callObj(admin, "get-chart-link", "linkJsonStr", link.toJSONString()).getJSONArray("chartIds"));
		// With a dimension id no attribute carries, only the same-dataset chart links.
		link.put("dimId", list("DIMX" + suffix));
		assertEquals(JSON.parseArray("[\"same\"]"),
				callObj(admin, "get-chart-link", "linkJsonStr", link.toJSONString()).getJSONArray("chartIds"));
	}

	/** 建一级或二级导航，返回导航id */
	private String navi(String name, int level, String parentId) throws Exception {
		// The new id is found by name, so names must be unique; callers add the suffix.
		mvc.perform(post("/platform/resmanage/navi/add-navi/F0301").session(admin).param("naviName", name)
				.param("naviLevel", String.valueOf(level)).param("parentNaviId", null == parentId ? "" : parentId));
		return one("select navi_id from navi_config where navi_name = ?", name);
	}

	private String chart(String chartType, JSONObject dimAttr, String filter) throws Exception {
		// Charts the sales dataset as the admin, with dataType 1 for a file dataset.
		return call(admin, "viewChartData", "dataId", dataId, "chartType", chartType, "dataType", "1", "dimAttrJsonStr",
				dimAttr.toJSONString(), "filterJsonStr", filter);
	}

	/** 属性 JSON（字段名同属性id） */
	private static JSONObject attr(String attrId, String name, String attrType, String attrClass) {
		// fieldName equals the attribute id, because the imported tables name their columns by
		// attribute id.
		return new JSONObject().fluentPut("attrId", attrId).fluentPut("attrName", name).fluentPut("modifyName", name)
				.fluentPut("attrType", attrType).fluentPut("attrClass", attrClass).fluentPut("fieldName", attrId);
	}

	private static JSONObject measure(String attrId, String name, String func) {
		// Measures are numeric with two decimals; sums show as "150.50", for example.
		return attr(attrId, name, "1", "1").fluentPut("funcName", func).fluentPut("columnScale", 2);
	}

	private static JSONObject dims(JSONObject... dims) {
		// The cast passes the array itself as the varargs, so each dimension becomes its own
		// element.
		return new JSONObject().fluentPut("dimData", list((Object[]) dims));
	}

	private static JSONArray list(Object... items) {
		return new JSONArray(Arrays.asList(items));
	}

	/** 图表数据点：维度=值 */
	private static java.util.List<String> points(String chartJson) {
		// A missing value prints as "null", while an empty value leaves nothing after "=".
		java.util.List<String> points = new java.util.ArrayList<String>();
		for (Object item : JSON.parseArray(chartJson)) {
			JSONObject point = (JSONObject) item;
			points.add(point.getString("name") + "=" + point.getString("value"));
		}
		return points;
	}

	/** 表格行（行序不定，按首列排序）：首列=某列 */
	private static java.util.List<String> cells(JSONArray rows, String field) {
		java.util.List<String> cells = new java.util.ArrayList<String>();
		for (Object item : rows) {
			JSONObject row = (JSONObject) item;
			// A0 holds the first column's value in each row.
			cells.add(row.getString("A0") + "=" + row.getString(field));
		}
		// Sorting makes the comparison independent of row order, e.g. "2024-01-15" before
		// "2024-01-20".
		java.util.Collections.sort(cells);
		return cells;
	}
}
