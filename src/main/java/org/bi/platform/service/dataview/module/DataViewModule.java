/*
 * Serves the data-view screens. It turns a data set's attribute groups into a nested JSON tree,
 * and it hands chart and table queries to a ReportData implementation chosen per container. It
 * saves and reloads report configurations together with their labels, navigation entry, data-set
 * links, cache rows, template counts and menu/URL records, and it previews raw data-set rows with
 * dimension codes swapped for labels. Methods share the MyBatis session returned by getDAO() and
 * address statements by mapper id. The transactional writers catch their own exceptions and mark
 * the transaction rollback-only, so callers get a result object rather than an exception.
 */
package org.bi.platform.service.dataview.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.ibatis.session.SqlSession;
import org.bi.bace.DBInfoBean;
import org.bi.bace.EmailLogBean;
import org.bi.bace.MapBean;
import org.bi.bace.PagerCacheBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.report.ReportCache;
import org.bi.platform.report.bean.ReportCacheBean;
import org.bi.platform.report.bean.ReportDataBean;
import org.bi.platform.report.data.ReportDataFactory;
import org.bi.platform.report.data.iface.ReportData;
import org.bi.platform.report.sql.SqlStatementPlatFormUtils;
import org.bi.platform.service.dataview.bean.AttrLevelBean;
import org.bi.platform.service.dataview.bean.AttrRuleBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.DataInfoBean;
import org.bi.platform.service.dataview.bean.DownLoadLogBean;
import org.bi.platform.service.dataview.bean.GroupInfoBean;
import org.bi.platform.service.dataview.bean.ReportInfoBean;
import org.bi.platform.service.dataview.bean.ReportMenuInfoBean;
import org.bi.platform.service.dataview.bean.ReportUrlInfoBean;
import org.bi.platform.service.dataview.bean.TplInfoBean;
import org.bi.platform.service.dataview.handler.DateViewAttrHandler;
import org.bi.platform.service.dataview.handler.DateViewGroupHandler;
import org.bi.platform.service.myreport.bean.ReportLabelBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.NaviConfigBean;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.platform.service.resmanage.module.NaviMoudle;
import org.bi.redis.RedisManage;
import org.bi.util.Constant;
import org.bi.util.DBQueryCacheUtil;
import org.bi.util.DateUtil;
import org.bi.util.FileUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Service
public class DataViewModule extends BaseModule {

	/**
	 * Supplies table and join SQL for source type 7, the user's permitted data-id map in
	 * queryViewInfo, and is handed to every ReportDataBean so report queries can use it.
	 */
	@Autowired
	private DataModule dataModule;
	
	/**
	 * Used only by saveViewInfo to register the report as a navigation node after the old node is
	 * deleted.
	 */
	@Autowired
	private NaviMoudle naviMoudle;

	/**
	 * Returns {"Rows": [...]} in which group nodes come first, each with a "children" array, and
	 * attributes that have no group follow them. Group nodes carry only attrId and attrName, while
	 * attribute leaves carry the full field set plus iconClass.
	 */
	public JSONObject getAttrTree(DataAttrBean attrBean) {
		
		DateViewAttrHandler attrHandler = new DateViewAttrHandler();
		// The same statement runs twice: once streamed through the handler, which buckets
		// attributes by group id into groupMap, and once as a flat list used for the ungrouped
		// pass at the end.
		getDAO().select("DataViewMapper.queryValidAttrByDataId", attrBean, attrHandler);
		List<DataAttrBean> list = getDAO().selectList("DataViewMapper.queryValidAttrByDataId", attrBean);
		
		DateViewGroupHandler groupHandler = new DateViewGroupHandler();
		// The group handler yields the top-level groups, with subgroups reachable through
		// getChildList; a null child list marks a leaf group.
		getDAO().select("DataViewMapper.queryAttrGroupByDataId", attrBean, groupHandler);
		List<GroupInfoBean> groupList = groupHandler.getGroupList();
		
		Map<String, List<DataAttrBean>> groupMap = attrHandler.getGroupMap();

		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		jsonObj.put("Rows", jsonArray);

		for (GroupInfoBean infoBean : groupList) {
			String groupId = infoBean.getGroupId();
			String groupName = infoBean.getGroupName();
			
			JSONObject jsob = new JSONObject();
			jsob.put("attrId", groupId);
			jsob.put("attrName", groupName);
			jsonArray.add(jsob);
			
			List<GroupInfoBean> childGroupList = infoBean.getChildList();
			// A group with subgroups recurses, and buildChild then appends the group's own
			// attributes after its subgroup nodes. A leaf group gets only its attributes, and
			// passing null makes addAttrChild create the "children" array.
			if (null != childGroupList) {
				buildChild(childGroupList, jsob, groupMap, groupId);
			} else {
				List<DataAttrBean> attrList = groupMap.get(groupId);
				addAttrChild(jsob, attrList, null);
			}
		}

		// Only attributes with an empty group id are placed at the root, because grouped ones were
		// already placed through groupMap. Root leaves also carry importType, which nested leaves
		// do not.
		for (DataAttrBean dataAttrBean : list) {
			if (StringTools.isEmpty(dataAttrBean.getGroupId())) {
				String attrId = dataAttrBean.getAttrId();
				String attrName = dataAttrBean.getAttrName();
				String attrType = dataAttrBean.getAttrType();
				String attrClass = dataAttrBean.getAttrClass();
				String fieldName = dataAttrBean.getFieldName();
				int columnScale = dataAttrBean.getColumnScale();
				String filterType = dataAttrBean.getFilterType();
				String dmId = dataAttrBean.getDimId();
				String importType = dataAttrBean.getImportType();
				String dataId = dataAttrBean.getDataId();
				String diyRelation = dataAttrBean.getDiyRelation();
				JSONObject childJsob = new JSONObject();
				childJsob.put("attrId", attrId);
				childJsob.put("attrName", attrName);
				childJsob.put("attrType", attrType);
				childJsob.put("attrClass", attrClass);
				childJsob.put("fieldName", fieldName);
				childJsob.put("columnScale", columnScale);
				childJsob.put("filterType", filterType);
				childJsob.put("dimId", dmId);
				childJsob.put("importType", importType);
				childJsob.put("dataId", dataId);
				childJsob.put("diyRelation", diyRelation);
				
				String iconClass = getIconClass(attrType, dmId, filterType);
				childJsob.put("iconClass", iconClass);
				
				jsonArray.add(childJsob);
			}
		}
		
		return jsonObj;
	}
	
	/**
	 * Attaches a fresh "children" array to jsob and adds one node per subgroup, recursing as deep
	 * as the groups nest. Then, by passing the same array, it appends groupId's own attributes
	 * after the subgroup nodes rather than replacing them.
	 */
	private void buildChild(List<GroupInfoBean> groupList, JSONObject jsob, Map<String, List<DataAttrBean>> groupMap, String groupId) {
		JSONArray jsonArray = new JSONArray();
		jsob.put("children", jsonArray);
		
		for (GroupInfoBean infoBean : groupList) {
			String childGroupId = infoBean.getGroupId();
			String groupName = infoBean.getGroupName();
			
			JSONObject childJsob = new JSONObject();
			childJsob.put("attrId", childGroupId);
			childJsob.put("attrName", groupName);
			jsonArray.add(childJsob);
			
			List<GroupInfoBean> childGroupList = infoBean.getChildList();
			if (null != childGroupList) {
				buildChild(childGroupList, childJsob, groupMap, childGroupId);
			} else {
				List<DataAttrBean> attrList = groupMap.get(childGroupId);
				addAttrChild(childJsob, attrList, null);
			}
		}
		
		List<DataAttrBean> attrList = groupMap.get(groupId);
		addAttrChild(jsob, attrList, jsonArray);
	}
	
	/**
	 * A null jsonArray means the caller has no array yet, so one is created and attached. A leaf
	 * group therefore always gets a "children" key, which stays empty when attrList is null.
	 */
	private void addAttrChild(JSONObject jsob, List<DataAttrBean> attrList, JSONArray jsonArray) {
		
		if (null == jsonArray) {
			jsonArray = new JSONArray();
			jsob.put("children", jsonArray);
		}
		
		if (null != attrList) {
			for (DataAttrBean attrBean : attrList) {
				String attrId = attrBean.getAttrId();
				String attrName = attrBean.getAttrName();
				String attrType = attrBean.getAttrType();
				String attrClass = attrBean.getAttrClass();
				String filterType = attrBean.getFilterType();
				String fieldName = attrBean.getFieldName();
				int columnScale = attrBean.getColumnScale();
				String dmId = attrBean.getDimId();
				String dataId = attrBean.getDataId();
				String diyRelation = attrBean.getDiyRelation();
				
				JSONObject childJsob = new JSONObject();
				childJsob.put("attrId", attrId);
				childJsob.put("attrName", attrName);
				childJsob.put("attrType", attrType);
				childJsob.put("attrClass", attrClass);
				childJsob.put("filterType", filterType);
				childJsob.put("fieldName", fieldName);
				childJsob.put("columnScale", columnScale);
				childJsob.put("dimId", dmId);
				childJsob.put("dataId", dataId);
				childJsob.put("diyRelation", diyRelation);
				
				String iconClass = getIconClass(attrType, dmId, filterType);
				childJsob.put("iconClass", iconClass);
				
				jsonArray.add(childJsob);
			}
		}
	}

	/**
	 * The dimension icon wins whenever dimId is non-empty or filterType is A, B or C. Otherwise
	 * attrType "1" gives the number icon, "2" the time icon, and anything else, including null,
	 * the string icon. Example: attrType "1" with dimId "D1" gives icon-attr-dim.
	 */
	private String getIconClass(String attrType, String dmId, String filterType) {

		String iconClass = "icon-attr-str";
		if (StringTools.isNotEmpty(dmId) || "A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)) {
			iconClass = "icon-attr-dim";
		} else {
			if ("1".equals(attrType)) {
				iconClass = "icon-attr-num";
			} else if ("2".equals(attrType)) {
				iconClass = "icon-attr-time";
			}
		}

		return iconClass;

	}

	/**
	 * 图表查询
	 * @param dataId
	 * @param chartType
	 * @param dataType
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param companyId
	 * @param userId
	 * @param containerid 图标ID
	 * @param isViewPage  是否用作浏览界面
	 * @return
	 */
	public String viewChartData(String dataId, String chartType, String dataType, String dimAttrJsonStr,
			String filterJsonStr, String chartLinkJsonStr, String companyId, String userId, String containerid,String isViewPage) {

		ReportDataBean reportDataBean = new ReportDataBean();
		reportDataBean.setDataId(dataId);
		reportDataBean.setChartType(chartType);
		reportDataBean.setDataType(dataType);
		reportDataBean.setDimAttrJsonStr(dimAttrJsonStr);
		reportDataBean.setFilterJsonStr(filterJsonStr);
		reportDataBean.setChartLinkJsonStr(chartLinkJsonStr);
		reportDataBean.setCompanyId(companyId);
		reportDataBean.setUserId(userId);
		reportDataBean.setDataModule(dataModule);
		// The same session is handed to the ReportData implementation, which runs its queries
		// through it.
		SqlSession sqlSession = this.getDAO();
		reportDataBean.setSqlSession(sqlSession);
		
		ReportData reportData = null;
		// The cache-backed reader is chosen only when isViewPage and containerid are both
		// non-empty and the container has a stored report table name. Only the emptiness of
		// isViewPage is tested, not its value. Every other case falls back to the normal reader.
		if(!StringTools.isEmpty(isViewPage) && !StringTools.isEmpty(containerid)){
			String reportTableName = sqlSession.selectOne("DataViewMapper.selectReportTableNameById", containerid);
			if (StringTools.isEmpty(reportTableName)) {
				reportData = ReportDataFactory.openReportDataNormal();
			}else{
				reportDataBean.setReportTableName(reportTableName);
				reportData = ReportDataFactory.openReportDataCache();
			}
		}else{
			reportData = ReportDataFactory.openReportDataNormal();
		}
		
		
		// The returned string is whatever the chosen ReportData builds from the bean.
		return reportData.viewChartData(reportDataBean);
	}

	/**
	 * 获取维度的关联数据
	 * 
	 * @param dimId
	 * @param conn
	 * @param dimSql
	 * @return
	 */

	private Map<String, String> getDimCache(String dimId, Connection conn,String dimSql) {

		Map<String, String> dimMap = new HashMap<String, String>();
		// dimSql must not carry its own WHERE, since one is appended here. Rows must have
		// code_value and label_value, and a repeated code keeps the last label. On SQLException
		// an unchecked exception is thrown. The caller owns conn and closes it.
		StringBuilder sql = new StringBuilder(dimSql);
		// Example: a dimSql of "select code_value,label_value from t" becomes "select
		// code_value,label_value from t where dim_id=?", with dimId bound as the parameter.
		sql.append(" where dim_id=?");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dimId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String paramCode = rs.getString("code_value");
				String paramLabel = rs.getString("label_value");
				dimMap.put(paramCode, paramLabel);
			}
		} catch (SQLException ex) {
			logger.error("error:", ex);
			throw new RuntimeException(ex);
		} finally {
			// Close failures are swallowed so they cannot hide the result or the original
			// exception; conn stays open because preViewDataSrc reuses it for every dimension.
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}

			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}

		return dimMap;
	}

	/**
	 * 保存报表配置信息
	 * 
	 * @param reportBean
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public JSONObject saveViewInfo(ReportInfoBean reportBean) {

		// Order of work: resolve the id and creator, replace the report row, labels and navigation
		// node, then, unless appType is "1", rebuild data-set links, cache rows, template counts
		// and menus/URLs from the JSON config. Any exception yields result ERROR with
		// rollback-only set, and jsob may still hold reportId.
		JSONObject jsob = new JSONObject();
		String reportId = reportBean.getReportId();
		boolean isAdd = true;
		try {

			String nowTime = DateUtil.getDateTime();
			// A non-empty id means edit. The existing row is deleted and reinserted rather than
			// updated, keeping its original creator and creation time. An id with no stored row is
			// inserted with fresh creation data, yet isAdd stays false, and isAdd is what
			// saveReportCache receives.
			if (StringTools.isNotEmpty(reportId)) {
				isAdd = false;

				ReportInfoBean oldReportBean = getDAO().selectOne("DataViewMapper.selectReportById", reportId);
				if (null != oldReportBean) {
					// 编辑时沿用原报表的创建人和创建时间
					reportBean.setCreateId(oldReportBean.getCreateId());
					reportBean.setCreateTime(oldReportBean.getCreateTime());
					getDAO().delete("DataViewMapper.deleteReportById", reportId);
				} else {
					reportBean.setCreateId(reportBean.getAdminId());
					reportBean.setCreateTime(nowTime);
				}
			} else {
				reportId = UniqueCodeUtil.getReportId();
				reportBean.setCreateId(reportBean.getAdminId());
				reportBean.setCreateTime(nowTime);

			}
			jsob.put("reportId", reportId);

			String appType = reportBean.getAppType();

			reportBean.setReportId(reportId);
			reportBean.setAdminTime(nowTime);
			getDAO().insert("DataViewMapper.insertReportInfo", reportBean);
			
			//重置报表标签信息
			getDAO().delete("DataViewMapper.deleteReportLabelById", reportId);
			String labelId = reportBean.getLabelId();
			if(StringTools.isNotEmpty(labelId)){
				String[] labelArray = labelId.split(",");
				for(int i = 0;i < labelArray.length;i++){
					reportBean.setLabelId(labelArray[i]);
					getDAO().insert("DataViewMapper.insertReportLabel", reportBean);
				}
			}
			

			// 报表导航参数设置
			NaviConfigBean naviBean = new NaviConfigBean();
			// The report doubles as a level-3 navigation node whose id equals reportId and whose
			// parent is the level-2 node. The old node is deleted first so addNavi can insert the
			// same id again.
			naviBean.setNaviId(reportId);
			naviBean.setNaviName(reportBean.getReportName());
			naviBean.setNaviDesc(reportBean.getReportDesc());
			naviBean.setNaviLevel(3);
			naviBean.setParentNaviId(reportBean.getNaviLevel2());
			// getNaviInfo reads characters 0–6 and 6–12 back as the two level ids, which matches
			// this layout when each level code is six characters. Example:
			// "ABCDEF"+"GHIJKL"+"N00001".
			naviBean.setNaviCode(reportBean.getNaviLevel1() + reportBean.getNaviLevel2() + "N00001");
			getDAO().delete("NaviMapper.deleteNavi", reportId);
			this.naviMoudle.addNavi(naviBean, reportBean.getAdminId());

			// When appType is "1", resportConfig is never parsed, and data links, cache, template
			// counts and menus are left untouched.
			if (!"1".equals(appType)) {
				// Counts how often each template appears: the report-level tplId counts once and
				// each widget's tplId adds one. Example: report template T1 plus two widgets on T1
				// gives T1=3.
				Map<String, Integer> tplNumMap = new HashMap<>();// 用于记录模板使用次数
				String jsonStr = reportBean.getResportConfig();

				JSONObject json = JSONObject.parseObject(jsonStr);
				String tplId = json.getString("tplId");

				// 模版使用次数
				if (StringTools.isNotEmpty(tplId)) {
					tplNumMap.put(tplId, 1);
				}
				// Each widget must have option.config.build.dataParams. A missing level throws a
				// NullPointerException, which the catch below turns into ERROR and rollback.
				JSONArray widgetArr = json.getJSONArray("widgets");
				Map<String, String> reportDataIdMap = new HashMap<>();// 报表对应的数据集
				// 报表缓存数据
				List<ReportCacheBean> listReportCache = new ArrayList<ReportCacheBean>();
				ReportCacheBean reportCacheBean = null;
				for (int i = 0; i < widgetArr.size(); i++) {
					JSONObject widgetObj = (JSONObject) widgetArr.get(i);
					JSONObject optionObj = widgetObj.getJSONObject("option");

					tplId = optionObj.getString("tplId");
					String containerId = optionObj.getString("el");
					if (StringTools.isNotEmpty(tplId)) {
						Integer useTimes = tplNumMap.get(tplId);

						if (null != useTimes) {
							int userNum = useTimes.intValue() + 1;
							tplNumMap.put(tplId, userNum);
						} else {
							tplNumMap.put(tplId, 1);
						}
					}
					JSONObject config = optionObj.getJSONObject("config");
					JSONObject build = config.getJSONObject("build");
					JSONObject dataParams = build.getJSONObject("dataParams");

					String dataId = dataParams.getString("dataId");

					// Keys de-duplicate data ids, so a data set used by several widgets is linked
					// to the report only once.
					if (!reportDataIdMap.containsKey(dataId)) {
						reportDataIdMap.put(dataId, dataId);

					}
					// 缓存数据处理
					reportCacheBean = new ReportCacheBean();
					reportCacheBean.setContainerId(containerId);
					reportCacheBean.setDataId(dataId);
					reportCacheBean.setReportId(reportId);
					reportCacheBean.setChartType(
							optionObj.getString("chartType") + 
							'-' +optionObj.getString("chartChild"));
					reportCacheBean.setJsonObjectAttr(config.getJSONObject("dataPanel"));
					listReportCache.add(reportCacheBean);
				}

				// 删除相关联的表
				getDAO().delete("DataViewMapper.deleteReportDataInfo", reportId);
				if (!reportDataIdMap.isEmpty()) {
					Iterator<Map.Entry<String, String>> it = reportDataIdMap.entrySet().iterator();
					while (it.hasNext()) {
						ReportInfoBean reportDataBean = new ReportInfoBean();
						reportDataBean.setReportId(reportId);
						reportDataBean.setDataId(it.next().getValue());
						getDAO().insert("DataViewMapper.insertReportDataInfo", reportDataBean);
					}
				}

				ReportCache reportCache = new ReportCache();
				reportCache.saveReportCache(getDAO(), listReportCache, isAdd, reportId);

				// 更新模板使用次数
				TplInfoBean tplInfoBean = null;
				for (Map.Entry<String, Integer> entry : tplNumMap.entrySet()) {
					tplInfoBean = new TplInfoBean();
					tplInfoBean.setTplId(entry.getKey());
					// usedNum carries only this save's count, as a string; how it combines with
					// the stored count is decided by the mapper statement.
					tplInfoBean.setUsedNum(Integer.toString(entry.getValue()));
					getDAO().update("DataViewMapper.updateTplUsedNum", tplInfoBean);
				}
				
				//仪表盘路径菜单处理，报表-路径-菜单此种关系。
				getDAO().delete("DataViewMapper.deleteReportMenuInfoById", reportId);
				getDAO().delete("DataViewMapper.deleteReportUrlInfoById", reportId);
				String reportUrlMenuInfo = reportBean.getUrlMenuInfo();
				if(StringTools.isNotEmpty(reportUrlMenuInfo)){
					JSONArray jsonArray = JSON.parseArray(reportUrlMenuInfo);
					if(jsonArray.size() > 0){
						
						// Layout: the last array element holds only "position", and every earlier
						// element is a menu with menuName and a reportUrlInfo array. Example:
						// three elements give two menus with orderId 1 and 2, both aligned by
						// element three. A one-element array creates no menus.
						JSONObject positionObj = jsonArray.getJSONObject(jsonArray.size() - 1);
						String position = positionObj.getString("position");
						for(int j = 0;j < jsonArray.size() - 1;j++){
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							String menuId = UniqueCodeUtil.getReportMenuId();
							String menuName = jsonObject.getString("menuName");
							ReportMenuInfoBean reportMenuInfoBean = new ReportMenuInfoBean();
							reportMenuInfoBean.setReportId(reportId);
							reportMenuInfoBean.setMenuId(menuId);
							reportMenuInfoBean.setMenuName(menuName);
							reportMenuInfoBean.setOrderId(j + 1);
							reportMenuInfoBean.setAlignment(position);
							JSONArray jsonArray1 = jsonObject.getJSONArray("reportUrlInfo");
							for(int k = 0;k < jsonArray1.size();k++){
								// Each URL config is stored as its raw JSON string with a 1-based
								// orderId under the menu's freshly generated id. URL rows are
								// inserted before their menu row.
								String urlConfig = jsonArray1.getString(k);
								ReportUrlInfoBean reportUrlInfoBean = new ReportUrlInfoBean();
								reportUrlInfoBean.setReportId(reportId);
								reportUrlInfoBean.setMenuId(menuId);
								reportUrlInfoBean.setUrlConfig(urlConfig);
								reportUrlInfoBean.setOrderId(k + 1);
								getDAO().insert("DataViewMapper.insertReportUrlInfo", reportUrlInfoBean);
								
							}
							getDAO().insert("DataViewMapper.insertReportMenuInfo", reportMenuInfoBean);

						}
					}
				}
			}
			jsob.put("reportId", reportId);

			jsob.put("result", "OK");
		} catch (Exception e) {
			jsob.put("result", "ERROR");
			logger.error("error:", e);
			// The exception is swallowed here, so without rollback-only the @Transactional proxy
			// would commit whatever writes had already run.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}
		return jsob;
	}

	/**
	 * 查看报表详情
	 * 
	 * @param reportId
	 * @param appType
	 * @param userSession
	 * @return
	 */
	public ReportInfoBean queryViewInfo(String reportId, String appType, UserSessionBean userSession) {

		// Returns null when the report does not exist.
		ReportInfoBean reportBean = getDAO().selectOne("DataViewMapper.selectReportById", reportId);
		List<ReportLabelBean> labelIdList;
		JSONArray ja;
		JSONObject js;
		if (null != reportBean) {
			// Labels come back as a JSON array string of {labelId, labelName} objects stored in
			// labelId, not the comma list saveViewInfo accepts. With no labels, labelId keeps its
			// loaded value.
			labelIdList = getDAO().selectList("DataViewMapper.selectReportLabel",reportId);
			if(!labelIdList.isEmpty()){
				ja = new JSONArray();
				js = new JSONObject();
				for(int i = 0;i < labelIdList.size();i++){
					js = new JSONObject();
					js.put("labelId", labelIdList.get(i).getLabelId());
					js.put("labelName", labelIdList.get(i).getLabelName());
					ja.add(js);
				}
				reportBean.setLabelId(ja.toString());
			}
			// Each widget's dataParams gets hasRight=true only when its dataId appears in the
			// user's permitted data-id map, and the rewritten config replaces the stored string.
			if (!"1".equals(appType)) {

				Map<String, String> dataIdMap = dataModule.getAllDataIdMap(userSession);

				String jsonStr = reportBean.getResportConfig();

				JSONObject json = JSONObject.parseObject(jsonStr);
				JSONArray widgetArr = json.getJSONArray("widgets");
				for (int i = 0; i < widgetArr.size(); i++) {
					JSONObject widgetObj = (JSONObject) widgetArr.get(i);
					JSONObject optionObj = widgetObj.getJSONObject("option");

					JSONObject config = optionObj.getJSONObject("config");
					JSONObject build = config.getJSONObject("build");
					JSONObject dataParams = build.getJSONObject("dataParams");

					String dataId = dataParams.getString("dataId");

					if (dataIdMap.containsKey(dataId)) {
						dataParams.put("hasRight", true);
					} else {
						dataParams.put("hasRight", false);
					}

				}

				reportBean.setResportConfig(json.toJSONString());
				// Rebuilds urlMenuInfo in the layout saveViewInfo parses: menus in query order,
				// each with its URL configs parsed back into objects, then a trailing {position}
				// taken from the first menu, since all menus were saved with one alignment. With
				// no menus the result is "[]".
				List<ReportMenuInfoBean> reportMenuInfoBeanList = getDAO().selectList("DataViewMapper.selectReportMenuInfoByRepId",reportId);
				JSONArray jsonArray = new JSONArray();
				for (ReportMenuInfoBean reportMenuInfoBean : reportMenuInfoBeanList) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("menuName", reportMenuInfoBean.getMenuName());

					List<ReportUrlInfoBean> reportUrlInfoBeanList = getDAO().selectList("DataViewMapper.selectReportUrlInfoByMenuId",reportMenuInfoBean.getMenuId());
					JSONArray jsonArray1 = new JSONArray();
					for (ReportUrlInfoBean reportUrlInfoBean : reportUrlInfoBeanList) {
						jsonArray1.add(JSONObject.parseObject(reportUrlInfoBean.getUrlConfig()));
					}
					jsonObject.put("reportUrlInfo", jsonArray1);
					
					jsonArray.add(jsonObject);
				}
				if (reportMenuInfoBeanList.size() > 0) {
					JSONObject alignment = new JSONObject();
					alignment.put("position", reportMenuInfoBeanList.get(0).getAlignment());
					jsonArray.add(alignment);
				}
				reportBean.setUrlMenuInfo(jsonArray.toString());

			}

		}
		return reportBean;
	}

	/**
	 * 查询标签列表
	 * 
	 * @param userID
	 * @return
	 */
	public List<ReportLabelBean> queryLabelList(String userID,String companyId) {

		// The mapper reads the keys userID and companyId from this map.
		Map<String, String> m = new HashMap<String, String>();
		m.put("userID", userID);
		m.put("companyId", companyId);
		List<ReportLabelBean> labelList = getDAO().selectList("DataViewMapper.queryLabelList", m);
		return labelList;
	}

	/**
	 * 等级配置新增修改方法
	 * 
	 * @param levelBean
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public JSONObject saveLevelInfo(AttrLevelBean levelBean) {

		// Editing is refused with result "IS USERD" when the level is in use, and nothing is
		// written. A new level gets id "FD" plus a UUID, and the admin becomes its creator.
		// Exceptions give ERROR and rollback-only.
		String levelId = levelBean.getLevelId();
		JSONObject resObj = new JSONObject();
		String dataTime = DateUtil.getDateTime();

		try {
			if (StringTools.isNotEmpty(levelId)) {
				if (isLevelUserd(levelId)) {
					resObj.put("levelId", levelId);
					resObj.put("result", "IS USERD");
					return resObj;
				} else {
					levelBean.setAdminTime(dataTime);
					getDAO().update("DataViewMapper.updateLevelInfo", levelBean);
				}

			} else {
				levelId = "FD" + UniqueCodeUtil.getRandomUUID();
				levelBean.setLevelId(levelId);
				levelBean.setAdminTime(dataTime);
				levelBean.setCreateId(levelBean.getAdminId());
				levelBean.setCreateTime(dataTime);
				getDAO().insert("DataViewMapper.insertLevelInfo", levelBean);
			}
			resObj.put("levelId", levelId);
			resObj.put("result", "OK");

		} catch (Exception ex) {
			logger.error("error:", ex);
			resObj.put("result", "ERROR");
			logger.error("error:", ex);
			// 事务回滚
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}

		return resObj;
	}

	/**
	 * 判断当前分级是否有报表在使用
	 * 
	 * @param levelId
	 * @return
	 */
	private boolean isLevelUserd(String levelId) {

		// The count comes back as a string, and anything other than exactly "0", including null,
		// counts as in use.
		String cnt = getDAO().selectOne("DataViewMapper.selectLevelUserd", levelId);
		return !"0".equals(cnt);
	}

	/**
	 * 根据属性Id 查询分级定义列表
	 * 
	 * @param attrId
	 * @return
	 */
	public List<AttrLevelBean> findLevelListByAttrId(String attrId) {
		return getDAO().selectList("DataViewMapper.selectLevelListByAttrId", attrId);
	}

	/**
	 * 根据分级ID 删除分级信息
	 * 
	 * @param levelId
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public JSONObject delLevelInfo(String levelId) {

		JSONObject resObj = new JSONObject();
		try {
			// The delete statement is run through update(). A failure is logged and reported as
			// result ERROR instead of being thrown.
			getDAO().update("DataViewMapper.deleteLevelInfo", levelId);
			resObj.put("result", "OK");
		} catch (Exception ex) {
			logger.error("error:", ex);
			resObj.put("result", "ERROR");
		}

		return resObj;
	}

	/**
	 * 添加新标签
	 * 
	 * @param userSessionBean
	 * @param labelBean
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public JSONObject addNewLabel(UserSessionBean userSessionBean, ReportLabelBean labelBean) {
		// A new id is generated on every call but used only when the bean has none. An existing id
		// is replaced by delete-then-insert; the delete goes through insert(), which runs the
		// mapped statement all the same. The description is always blanked.
		String labelId = UniqueCodeUtil.getLabelId();
		labelBean.setAdminId(userSessionBean.getUserID());
		labelBean.setAdminTime(DateUtil.getDateTime());
		labelBean.setLabelDesc("");
		JSONObject object = new JSONObject();
		if(StringTools.isEmpty(labelBean.getLabelId())){
			labelBean.setLabelId(labelId);
			getDAO().insert("DataViewMapper.insertLabelInfo", labelBean);
		}else{

			getDAO().insert("DataViewMapper.deleteLabelInfoById", labelBean.getLabelId());
			getDAO().insert("DataViewMapper.insertLabelInfo", labelBean);
		}
		
		object.put("result", "ok");
		object.put("labelId", labelBean.getLabelId());
		return object;
	}
	
	/**
	 * 报表下载日志
	 * 
	 * @param downLoadLogBean
	 * @return
	 */
	public JSONObject insertDownLoadLog(DownLoadLogBean downLoadLogBean){
		JSONObject object = new JSONObject();
		// Always reports "ok" when it returns, because an insert failure propagates to the caller
		// instead of being caught.
		getDAO().insert("DataViewMapper.AddDownLoadLog", downLoadLogBean);
		object.put("result", "ok");
		return  object;
	}

	@Transactional(rollbackFor = Exception.class)
	public JSONObject deleteLabelById(String labelId) {
		JSONObject object = new JSONObject();
		// The label row and its report associations are removed in one transaction, so a failure
		// in either undoes both.
		getDAO().delete("DataViewMapper.deleteLabelInfoById", labelId);
		getDAO().delete("DataViewMapper.deleteBelongLabelById", labelId);
		object.put("result", "ok");
		return object;
	}
	
	/**
	 * 根据数据集id查看数据集的信息
	 * @param dataId
	 * @param userId
	 * @return
	 */
	public DataInfoBean viewDataInfo(String dataId,String userId){
		// Returns null when the data set is missing. For dataType "5", attribute ids are replaced
		// by field names before they are attached.
		DataInfoBean dataInfoBean = getDAO().selectOne("DataViewMapper.selectDataInfo", dataId);
		if(null != dataInfoBean){
			String dataType = dataInfoBean.getDataType();
			
			DataAttrBean attrBean = new DataAttrBean();
			attrBean.setDataId(dataId);
			attrBean.setAdminId(userId);
			
			List<DataAttrBean> attrList = getDAO().selectList("DataViewMapper.queryAttrByDataId", attrBean);
			
			if("5".equals(dataType)){
				attrList = changeDBConnectAttrList(attrList, dataType);
			}
			
			dataInfoBean.setAttrList(attrList);
		}
		
		return dataInfoBean;
	}
	
	/**
	 * 从数据库直连类型的数据集转换出属性集合
	 */
	private List<DataAttrBean> changeDBConnectAttrList(List<DataAttrBean> attrList,String dataType){
		// Mutates the beans in place. Only common- or custom-class attributes get attrId set to
		// fieldName; other classes keep their ids. A null or empty list is returned as is.
		DataAttrBean dataAttrBean = null;
		String fieldName = null;
		String attrClass = null;
		if(null != attrList && attrList.size() > 0){
			for(int i=0 ; i<attrList.size() ; i++){
				dataAttrBean = attrList.get(i);
				attrClass = dataAttrBean.getAttrClass();
				if(!Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) && !Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
					continue;
				}
				fieldName = dataAttrBean.getFieldName();
				dataAttrBean.setAttrId(fieldName);
			}
		}
		return attrList;
	}
	public JSONObject preViewDataSrc(String dataId,String sourceType,String pageNum ,String pageSize,String companyId,String userId){
		// Flow: load attributes, open the company storage connection, gather each dimension's
		// permission codes and code-to-label map, build the preview SQL, run one page of it, and
		// replace codes with labels. Any exception is logged and the partly filled resObj is
		// returned. Connections close in finally.
		Connection conn = null;
		Connection dbConn = null;
		Statement st = null;
		ResultSet cntRs = null;
		ResultSet rs = null;
		JSONObject resObj = new JSONObject();
		try {
			DataAttrBean attrBean = new DataAttrBean();
			attrBean.setDataId(dataId);
			attrBean.setAdminId(userId);
			List<DataAttrBean> attrList = getDAO().selectList("DataViewMapper.queryAttrByDataId", attrBean);
			StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
			DBInfoBean dbInfoBean=storageDBUtil.queryCompanyDbInfo(this.getDAO(), companyId); 
			conn=storageDBUtil.getConnection(dbInfoBean);
			
			String dimSql = SqlStatementPlatFormUtils.getDimSql(dbInfoBean,companyId);
			
			Map<String, Map<String, String>> dimCacheMap=new HashMap<String, Map<String,String>>();
			
			for (DataAttrBean aBean : attrList) {
				String dimId = aBean.getDimId();
				if(StringTools.isNotEmpty(dimId)){
					//获取维度的权限值
					String[] dimCodeArray = getDimAuthorityCodeArray(dimId, userId);
					aBean.setDimCodeArray(dimCodeArray);
				}
				
				
				
				// dimCacheMap makes each dimension resolve once per call, even when several
				// attributes share it.
				if(StringTools.isNotEmpty(dimId) && null == dimCacheMap.get(dimId)){
					
					// Redis holds the map wrapped in a one-element list. On a miss or an empty
					// list it is loaded from the database and written back with a 3600-second
					// expiry; on a hit element 0 is used.
					List<Map<String, String>> dimListMap = RedisManage.getList(dimId);
					
					Map<String, String> map = null;
					if(null == dimListMap || dimListMap.size() == 0){
						
						map = getDimCache(dimId,conn,dimSql);
						
						dimListMap = new ArrayList<>();
						
						dimListMap.add(map);
						RedisManage.setex(dimId, 3600, dimListMap);//缓存有效期，单位：秒
					}else{
						map = dimListMap.get(0);
					}
					dimCacheMap.put(dimId, map);
				}
			}
			dbInfoBean.setCompanyId(companyId);
			
			String dataType = null;
			String dataTable = null;
			String dbType = null;
			DBInfoBean connectDBInfo = null;
			String tableSql = null;
			String joinSql = null;
			// Type 5 reads the connection's own data table. Type 7 builds table SQL from the
			// view's data-id list and adds join SQL only when that list has more than one entry.
			// If no connection info is found, the types stay null and the storage connection is
			// queried.
			if("5".equals(sourceType) || "7".equals(sourceType)){
				connectDBInfo = getConnectDBInfo(dataId,sourceType);
				if(null != connectDBInfo){
					if("5".equals(sourceType)){
						dataType = "5";
						dataTable = connectDBInfo.getDataTable();
					}else if("7".equals(sourceType)){
						dataType = "7";
						List<TableViewConfigBean> dataIdList = getDAO().selectList("DataMapper.queryViewDataId", dataId);
						tableSql = dataModule.getTableSql(dataIdList);
						if(dataIdList.size() != 1){
							joinSql = dataModule.getJoinSql(dataIdList, dataId);
						}
					}
					dbType = connectDBInfo.getDbType();
				}
			}
			
			String sql = SqlStatementPlatFormUtils.getPreDataSrcViewSql(attrList, dbInfoBean, dataId,dataType,dataTable,dbType,tableSql,joinSql);
			logger.info("******sql********"+sql);
			// 分页查询处理
			int pageNumInt = StringTools.convertIntoInt(pageNum, 1);
			int pageSizeInt = StringTools.convertIntoInt(pageSize, 10);
			resObj.put("pagesize", pageSizeInt);
			resObj.put("page", pageNumInt);
			JSONArray rows = new JSONArray();
			
			PagerCacheBean cacheBean = new PagerCacheBean();
			// With connection info, the page is read over a second connection to that database
			// using its own dbType; otherwise the storage connection is used.
			if (null != connectDBInfo) {
				dbConn = storageDBUtil.getConnection(connectDBInfo);
				cacheBean = DBQueryCacheUtil.pagerCache(sql, pageNumInt, pageSizeInt, connectDBInfo.getDbType(), dbConn,null);
				
			}else{
				cacheBean = DBQueryCacheUtil.pagerCache(sql, pageNumInt, pageSizeInt, dbInfoBean.getDbType(), conn,null); 
			}
			
			
			int cntNumInt = cacheBean.getCntNum();
			resObj.put("Total", cntNumInt);
			// Ceiling division: 25 rows at size 10 gives 2 with remainder 5, so 3 pages. A page
			// size of 0 throws here, and the catch then returns the partial result.
			int totalPages = cntNumInt / pageSizeInt;
			if (cntNumInt % pageSizeInt != 0) {
				totalPages = totalPages + 1;
			}
			
			resObj.put("totalPages", totalPages);
			List<List<MapBean>> queryList = cacheBean.getDataList();
			for (int i = 0; i < queryList.size(); i++) {
				JSONObject row = new JSONObject();
				List<MapBean> colList = queryList.get(i);
				// Columns map to attributes by position, so column j uses attrList.get(j) and the
				// SQL must select in attrList order. A value is replaced only when its dimension
				// map has a label for it; for example, code "01" with {"01":"North"} becomes
				// "North", and unknown codes pass through.
				for (int j = 0; j < colList.size(); j++) {
					MapBean mpBean = colList.get(j);
					String colunm = mpBean.getMapKey();
					String value = mpBean.getMapValue();
					DataAttrBean aBean = attrList.get(j);
					String dimId = aBean.getDimId();
					if (StringTools.isNotEmpty(dimId)) {
						Map<String, String> map = dimCacheMap.get(dimId);
						if (map != null) {//有可能该维度没有维度值
							String label = map.get(value);
							if (null != label) {
								value = label;
							}
						}
					}
					
					row.put(colunm, value);
					
				}
				rows.add(row);
			}
			resObj.put("Rows", rows);
			
			
		} catch (Exception e) {
			logger.error("error:",e);
		} finally {
			if (null != cntRs) {
				try {
					cntRs.close();
				} catch (SQLException e) {
				}
			}

			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}

			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}

			// Both connections close here, and close errors are ignored so they cannot replace the
			// returned object.
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}

			}
			if(null != dbConn){
				try {
					dbConn.close();
				} catch (SQLException e) {
				}
			}
		}
		return resObj;
		
	}

	/**
	 * 根据数据集Id,图标类型查询图标数据
	 * 
	 */
	public JSONObject viewTableData(String dataId, String chartType, String dataType, String dimAttrJsonStr,
			String filterJsonStr, String chartLinkJsonStr, String clickJsonStr,
			String companyId, String tabTitle, String page, String rows, String sortStr, String orderStr,String userId,String containerid,String isViewPage) {
		
		// Same reader dispatch as viewChartData, plus click, paging and sort inputs, which reach
		// ReportData as strings.
		ReportDataBean reportDataBean = new ReportDataBean();
		reportDataBean.setDataId(dataId);
		reportDataBean.setChartType(chartType);
		reportDataBean.setDataType(dataType);
		reportDataBean.setDimAttrJsonStr(dimAttrJsonStr);
		reportDataBean.setFilterJsonStr(filterJsonStr);
		reportDataBean.setChartLinkJsonStr(chartLinkJsonStr);
		reportDataBean.setClickJsonStr(clickJsonStr);
		reportDataBean.setCompanyId(companyId);
		reportDataBean.setTabTitle(tabTitle);
		reportDataBean.setPage(page);
		reportDataBean.setRows(rows);
		reportDataBean.setSortStr(sortStr);
		reportDataBean.setOrderStr(orderStr);
		reportDataBean.setUserId(userId);
		reportDataBean.setDataModule(dataModule);
		SqlSession sqlSession = this.getDAO();
		reportDataBean.setSqlSession(sqlSession);
		
		ReportData reportData = null;
		if(!StringTools.isEmpty(isViewPage) && !StringTools.isEmpty(containerid)){
			String reportTableName = sqlSession.selectOne("DataViewMapper.selectReportTableNameById", containerid);
			if (StringTools.isEmpty(reportTableName)) {
				reportData = ReportDataFactory.openReportDataNormal();
			}else{
				reportDataBean.setReportTableName(reportTableName);
				reportData = ReportDataFactory.openReportDataCache();
			}
		}else{
			reportData = ReportDataFactory.openReportDataNormal();
		}
		return reportData.viewTableData(reportDataBean);
	}

	/**
	 * 保存模板信息
	 * 
	 * @param tplBean
	 * @return
	 */
	public int saveTpl(TplInfoBean tplBean,UserSessionBean userSession) {
		// Always returns 0. The template and its outline rows are written from the same bean, so
		// they share one new id, and new templates start with delFlag "0".
		String nowTime = DateUtil.getDateTime();
		tplBean.setTplId(UniqueCodeUtil.getTplId());
		tplBean.setCreateId(userSession.getUserID());
		tplBean.setCreateTime(nowTime);
		tplBean.setAdminId(userSession.getUserID());
		tplBean.setDelFlag("0");
		tplBean.setAdminTime(nowTime);
		
		getDAO().insert("DataViewMapper.saveTpl", tplBean);
		getDAO().insert("DataViewMapper.saveTplOutliner", tplBean);

		return 0;
	}

	/*
	 * 模板查询
	 */
	public List<TplInfoBean> queryTpl(TplInfoBean tplBean, Integer page, Integer rows) {
		// PageBounds lets the paginator limit the query to the requested page and size.
		List<TplInfoBean> list =getDAO().selectList("DataViewMapper.queryTpl", tplBean,new PageBounds(page, rows));
		return list;
	}
	
	/*
	 * superuser模板查询
	 */
	public List<TplInfoBean> queryTplSuper(TplInfoBean tplBean, Integer page, Integer rows) {
		List<TplInfoBean> list =getDAO().selectList("DataViewMapper.queryTplSuper", tplBean,new PageBounds(page, rows));
		return list;
	}

	/*
	 * 查询模板配置
	 */
	public String queryTplConfigById(TplInfoBean tplBean) {
		// Returns the stored config string, or null when no template matches.
		String tplConfig= getDAO().selectOne("DataViewMapper.queryTplConfigById", tplBean);
		return tplConfig;
	}
	
	public org.bi.platform.service.dataview.bean.ReportInfoBean getImg(String reportId){
		List<String> reportIdList = new ArrayList<String>();
		reportIdList.add(reportId);
		// The single id is joined into the comma-separated form the shared query expects; the
		// first match or null is returned.
		List<org.bi.platform.service.dataview.bean.ReportInfoBean> imgList =getDAO().selectList("AnalysisMapper.queryImg", StringTools.listToStr(reportIdList, ","));
		if (!imgList.isEmpty()) {
			return imgList.get(0);
		}
		return null;
	}

	public void addEmailLog(String randomUUID, String reportId, String replaceAll, String userID, String today) {
		// Arguments map by position: randomUUID is the log id, replaceAll the pushed addresses,
		// today the admin time.
		EmailLogBean emailLogBean=new EmailLogBean();
		emailLogBean.setLogId(randomUUID);
		emailLogBean.setReportId(reportId);
		emailLogBean.setPushEmail(replaceAll);
		emailLogBean.setAdminId(userID);
		emailLogBean.setAdminTime(today);
		getDAO().insert("DataViewMapper.addEmailLog", emailLogBean);		
	}
	
	public int countEmail(String reportId){
		// The Integer from selectOne is unboxed, so a null result would throw a
		// NullPointerException.
		int count=getDAO().selectOne("DataViewMapper.countEmail", reportId);
		return count;
	}
	
	public int countDownLoad(String reportId){
		int count=getDAO().selectOne("DataViewMapper.countDownLoad", reportId);
		return count;
	}
	/**
	 * 判断数据集是否被删除
	 * @param dataId
	 * @return
	 */
	public int dataIsDelete(String dataId){
		int count=getDAO().selectOne("DataViewMapper.dataIsDelete", dataId);
		return count;
	}
	
	/**
	 * 构建自定义属性
	 * @param dataAttrBean
	 * @param attrId
	 * @return
	 */
	public DataAttrBean buildCustomAttrBean(DataAttrBean dataAttrBean,String attrId) {
		//构建自定义属性表达式
		AttrRuleBean attrRuleBean = getDAO().selectOne("AttrCustomMapper.queryCustomAttrRule", attrId.toUpperCase());
		// The id is upper-cased for the lookup. Personal attributes use the whole stored rule;
		// other classes store "rule,sourceAttrId", e.g. "a+b,ATTR9" gives rule "a+b" and source
		// ATTR9. A value without a comma throws ArrayIndexOutOfBoundsException.
		String attrRule = "";
		if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(dataAttrBean.getAttrClass())){
			attrRule = attrRuleBean.getAttrRule();
		}else{
			String[] attrAndRule = attrRuleBean.getAttrRule().split(",");
			attrRule = attrAndRule[0];
			String sourceAttrId = attrAndRule[1];
			dataAttrBean.setSourceAttrId(sourceAttrId);
		}
		dataAttrBean.setAttrRule(attrRule);
		return dataAttrBean;
	}
	
	/**
	 * 根据多个数据集id查询其所有字段信息--封装
	 * @param dataIds
	 * @return list[{insertList:[{},{}]},{insertList:[{},{}]}]
	 */
	public List<AttrConfigBean> getColumnInfo(String dataIds) {
		// Produces one AttrConfigBean per id, in input order, each holding that data set's
		// attributes in insertList. Empty middle segments such as in "a,,b" are queried too.
		String[] ids = dataIds.split(",");
		AttrConfigBean attrBean=null;
		List<AttrConfigBean> resultList=new ArrayList<>();
		List<AttrConfigBean> queryList=null;
		for (int i = 0;i < ids.length;i++){
			attrBean = new AttrConfigBean();
			queryList = getDAO().selectList("DataViewMapper.queryAllAttrConfig", ids[i]);
			attrBean.setInsertList(queryList);
			resultList.add(attrBean);
		}
		return resultList;
	}
	/**
	 * 根据联动配置,获取联动图表id集合
	 * @param linkJsonStr
	 * @return
	 */
	public List<String> getChartLink(String linkJsonStr) {

		// For each other chart: on the same data set it links only when attrClass is non-empty and
		// holds no report or personal class. On another data set it links only when every dimId is
		// non-empty and that data set has an attribute on it. Missing or empty arrays never link.
		List<String> chartIdList = new ArrayList<String>();
		logger.info("图标联动传入参数:" + linkJsonStr);
		JSONObject linkObj = JSON.parseObject(linkJsonStr);
		if (linkObj != null) {
			// 当前图标所属数据集
			String dataId = linkObj.getString("dataId");
			// 当前图表配置的联动维度
			JSONArray dimIdArr = linkObj.getJSONArray("dimId");
			// 当前图表配置的联动属性的属性分类
			JSONArray attrClassArr = linkObj.getJSONArray("attrClass");
			JSONArray otherChartArr = linkObj.getJSONArray("otherChart");
			JSONObject otherObj = null;
			String otherDataId = null;
			String otherChartId = null;
			String attrClass = null;
			String dimId = null;
			AttrConfigBean attrBean = null;
			List<AttrConfigBean> attrList = null;
			boolean flag = true;
			if (otherChartArr != null && otherChartArr.size() > 0) {
				for (int i = 0; i < otherChartArr.size(); i++) {
					// The flag resets per chart, so one chart's rejection does not carry over to
					// the next.
					flag = true;
					otherObj = otherChartArr.getJSONObject(i);
					otherDataId = otherObj.getString("dataId");
					otherChartId = otherObj.getString("chartId");
					// A chart entry without dataId throws a NullPointerException here.
					if (otherDataId.equals(dataId)) {// 当前图表数据集和联动配置图表数据集相同
						if (attrClassArr != null && attrClassArr.size() > 0) {
							for (int j = 0; j < attrClassArr.size(); j++) {
								attrClass = attrClassArr.getString(j);
								// 自定义属性不可以联动
								if (Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass)
										|| Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
									flag = false;
								}
							}
							if (flag) {
								chartIdList.add(otherChartId);
							}
						}
					} else {
						// 联动配置图表数据集不等当前图标所属数据集，判断维度字段
						if (dimIdArr != null && dimIdArr.size() > 0) {
							for (int k = 0; k < dimIdArr.size(); k++) {
								dimId = dimIdArr.getString(k);
								if (StringTools.isNotEmpty(dimId)) {
									attrBean = new AttrConfigBean();
									attrBean.setDataId(otherDataId);
									attrBean.setDimId(dimId);
									attrList = getDAO().selectList("DataViewMapper.queryAttrConfigByDimId",
											attrBean);
									// Only an empty result rejects the chart; a null list leaves
									// the flag set.
									if (attrList != null && attrList.size() == 0) {
										flag = false;
									}

								} else {
									flag = false;
								}
							}
							if (flag) {
								chartIdList.add(otherChartId);
							}
						}
					}
				}
			}
		}
		return chartIdList;
	}
	/**
	 * url图标 图片增加base64处理
	 * @param request
	 * @return
	 */
	public JSONObject imageHandle(HttpServletRequest request){
		// Stores the upload in a temp directory under the web root, scales it to 33×33 into a dest
		// directory, then returns it as a base64 data URI and deletes both files. Any failure
		// returns retMessage "fail".
		JSONObject jsonObject = new JSONObject();
		MultipartHttpServletRequest multipartRequest =  (MultipartHttpServletRequest)request;
		
		MultipartFile file = multipartRequest.getFile("file");
		//oldFile用于保存原始图片文件，临时过程文件
		String tempPath = request.getSession().getServletContext().getRealPath(File.separator) + File.separator + "temp";
		File oldFile = new File(tempPath);
		if(!oldFile.exists()){
			oldFile.mkdirs();
		}
		logger.info("url图片临时路径" + oldFile.getPath());
		//存放缩放后图片的目录
		String destPath = request.getSession().getServletContext().getRealPath(File.separator) + File.separator + "dest";
		File newFile = new File(destPath);
		if(!newFile.exists()){
			newFile.mkdirs();
		}
		logger.info("url图片临时路径" + newFile.getPath());

		try {

			//前台传过来的原始图片文件复制到oldFile目录下
			String fileName = new File(String.valueOf(file.getOriginalFilename())).getName();
			String oldPath = tempPath+File.separator+fileName;
			String copyPath = destPath+File.separator+fileName;
			if (!isInsideDir(oldFile, oldPath) || !isInsideDir(newFile, copyPath)) {
				jsonObject.put("retMessage","fail");
				return jsonObject;
			}
			try (InputStream is = file.getInputStream();
					FileOutputStream fs = new FileOutputStream(oldPath)) {

				// The output file is created even for an empty upload; only the copy loop is
				// skipped.
				if(file.getSize()>0) {
					// Copies in 1 MiB chunks.
					byte[] buffer = new byte[1048576];
					int read;
					while((read=is.read(buffer))!=-1){
						fs.write(buffer,0,read);
						//将缓存区中数据全部写出
						fs.flush();
					}
					fs.close();
					is.close();
				}
			}
			
			//将原始图片缩放为33x33后保存到目标目录
			Boolean zipSuccess = FileUtil.zipWidthHeightImageFile(oldPath,copyPath,33,33,1.0f);

			//读取目标目录下的图片，转为base64返回前台展现
			if(zipSuccess){
				File picture = new File(copyPath);
				FileInputStream fis = new FileInputStream(picture);
				// The buffer is sized to the file and filled by a single read, and the data-URI
				// prefix is always image/png.
				byte[] bufTemp = new byte[(int) picture.length()];//生成长度为图片文件大小的数组
				fis.read(bufTemp);
				//对byte数组进行Base64编码
				byte[] outBuffer = Base64.encodeBase64(bufTemp);
				String Str = "data:image/png;base64,";
				String base64Str =  Str + new String(outBuffer);
				//临时文件
				File tempPicture = new File(oldPath);

				fis.close();
				picture.delete();
				tempPicture.delete();

				jsonObject.put("retMessage",base64Str);
			}else {
				jsonObject.put("retMessage","fail");
			}

		}catch (Exception ex){
			logger.error("图片处理异常",ex);
			jsonObject.put("retMessage","fail");
		}
		return jsonObject;
	}
	
	/**
	 * Canonical resolution follows ".." and symbolic links. The result is true only when the
	 * file's immediate parent is exactly dir, so subdirectories are rejected too. IOException
	 * propagates to the caller's catch.
	 */
	private boolean isInsideDir(File dir, String path) throws java.io.IOException {
		File parent = new File(path).getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}
	
	/**
	 * 查询所有报表，查询结果根据用户权限进行过滤
	 * @param reportBean
	 * @return
	 */
	public List<ReportInfoBean> queryReportExpireDate(UserSessionBean userSessBean,ReportInfoBean reportBean,@RequestParam(required=false,defaultValue="1")int page
			,@RequestParam(required=false,defaultValue="10")int rows){
		
		String reportName = reportBean.getReportName();
		String reportDesc = reportBean.getReportDesc();
		
		String companyId = userSessBean.getCompanyId();
		String userID = userSessBean.getUserID();
		
		//岗位id列表
		String[] jobIdArray = userSessBean.getJobIdArray();
		
		
		// A null job-id array throws here. The "C" entry picks the user query; every other case
		// uses the manager query.
		List<String> jobIdList = Arrays.asList(jobIdArray);
		
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("reportName", reportName);
		m.put("companyId", companyId);
		m.put("reportDesc", reportDesc);
		m.put("userID", userID);
		List<ReportInfoBean> list=null;
		
		//根据岗位是否包含C选择查询语句
		if (jobIdList.contains("C")) {
			list =getDAO().selectList("DataViewMapper.queryReportExpireDateUser", m,new PageBounds(page,rows));
		}
		else{
			list =getDAO().selectList("DataViewMapper.queryReportExpireDateManager", m,new PageBounds(page,rows));
		}
		return list;
	}
	@Transactional(rollbackFor = Exception.class)
	public void editReportExpireDate(ReportInfoBean reportBean){
		getDAO().update("DataViewMapper.editReportExpireDate", reportBean);
	}
	
	/**
	 * 获取数据集对应的连接数据库信息
	 * @param dataId
	 * @param type 数据集类型（5 或 7）
	 * @return
	 */
	public DBInfoBean getConnectDBInfo(String dataId,String type){
		// Returns null for an empty dataId or any type other than "5" or "7".
		DBInfoBean dbInfo = null;
		if(StringTools.isNotEmpty(dataId)){
			if("5".equals(type)){
				dbInfo = getDAO().selectOne("DataViewMapper.getConnectDBInfo", dataId);
			}else if("7".equals(type)){
				dbInfo = getDAO().selectOne("DataViewMapper.getViewConnectDBInfo", dataId);
			}
		}
		return dbInfo;
	}
	
	public ReportInfoBean queryReportInfoById(String reportId){
		return getDAO().selectOne("DataViewMapper.selectReportById", reportId);
	}
	
	/**
	 * 根据用户id和维度id 获取维度的权限值(code)
	 * @param dimId
	 * @param userId
	 * @return
	 */
	public String[] getDimAuthorityCodeArray(String dimId,String userId){
		// Null when dimId is empty; otherwise an array that is empty when the user has no codes
		// for the dimension.
		String[] dimCodeArray = null;
		if (StringTools.isNotEmpty(dimId)) {
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("userId", userId);
			paramMap.put("dimId", dimId);
			
			List<String> dimCodes = getDAO().selectList("AuthorityMapper.queryDimCodes",paramMap);
			dimCodeArray = dimCodes.toArray(new String[dimCodes.size()]);
		}  
		return dimCodeArray;
	}

	/**
	 * 拉取导航相关的具体信息
	 * @param naviId
	 * @param userSessBean
	 * @return
	 */
	public Map<String,Object> getNaviInfo(String naviId,UserSessionBean userSessBean){
		Map<String,Object> result=new HashMap<String,Object>();
		// Returns only status=false when the navigation node is missing.
		NaviConfigBean bean=getDAO().selectOne("NaviMapper.getNavibyId", naviId);
		if(bean==null){
			result.put("status", false);
			return result;
		}else{
			result.put("status", true);
		}
		// Splits naviCode as saveViewInfo builds it, e.g. "ABCDEFGHIJKLN00001" gives level1
		// "ABCDEF" and level2 "GHIJKL". Codes shorter than 12 characters throw
		// StringIndexOutOfBoundsException.
		String level1=bean.getNaviCode().substring(0, 6);
		String level2=bean.getNaviCode().substring(6, 12);
		result.put("level1", level1);
		result.put("level2", level2);
		NaviConfigBean param=new NaviConfigBean();
		param.setCompanyId(userSessBean.getCompanyId());
		param.setNaviLevel(1);
		List<NaviConfigBean> level1s=getDAO().selectList("NaviMapper.searchLevel", param);
		result.put("level1s", level1s);
		// The same parameter bean is reused, so companyId still applies while the level-2 list is
		// filtered by the level-1 id.
		param.setNaviLevel(2);
		param.setParentNaviId(level1);
		List<NaviConfigBean> level2s=getDAO().selectList("NaviMapper.searchLevel", param);
		result.put("level2s", level2s);
		return result;
	}
}
