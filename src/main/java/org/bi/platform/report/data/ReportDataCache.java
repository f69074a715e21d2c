/*
 * Builds the data behind a report chart or table from a company's storage database. Each view
 * method loads the company's database settings through the shared sqlSession and opens a
 * connection. It parses the request's JSON strings into a parameter bean, adds the data set's
 * optional date attribute, and has ReportCacheSql generate the SQL. It runs that SQL through
 * DBQueryCacheUtil and turns the rows into JSON with the chart or table builders. Two per-call
 * maps, one of dimension values and one of level rules, are filled during parsing and read later
 * by the SQL and JSON builders.
 */
package org.bi.platform.report.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.bace.MapBean;
import org.bi.bace.PagerCacheBean;
import org.bi.bace.ResultBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.report.bean.ReportDataBean;
import org.bi.platform.report.bean.ReportSqlBean;
import org.bi.platform.report.data.iface.ReportData;
import org.bi.platform.report.sql.ReportCacheSql;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.platform.service.dataview.charts.ChartsUitlsFactory;
import org.bi.platform.service.dataview.charts.TableUtils;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.util.DBQueryCacheUtil;
import org.bi.util.StringTools;

public class ReportDataCache extends ReportDataBase implements ReportData{

	/**
	 * 图表数据展现
	 */
	@Override
	public String viewChartData(ReportDataBean reportDataBean){
		String dataJson = null;
		String dataId = reportDataBean.getDataId();
		String chartType = reportDataBean.getChartType();
		String dimAttrJsonStr=reportDataBean.getDimAttrJsonStr();
		String filterJsonStr=reportDataBean.getFilterJsonStr();
		String chartLinkJsonStr = reportDataBean.getChartLinkJsonStr();
		String companyId = reportDataBean.getCompanyId();
		String userId = reportDataBean.getUserId();
		// The inherited sqlSession is replaced on every call, and it must be set before the
		// company database lookup and the date-attribute query below, both of which read it.
		this.sqlSession = reportDataBean.getSqlSession();
		logger.info("dimAttrJsonStr:"+dimAttrJsonStr);
		logger.info("filterJsonStr:"+filterJsonStr);
		logger.info("chartLinkJsonStr:"+chartLinkJsonStr);
		// Both maps start empty for each request; parseJSONStr fills them, fdCacheMap then goes to
		// the SQL builder and dimCacheMap to the chart JSON builder.
		Map<String,Map<String,String>> dimCacheMap = new HashMap<String,Map<String,String>>();
		Map<String,List<LevelRuleBean>> fdCacheMap = new HashMap<String,List<LevelRuleBean>>();
		Connection conn = null;  
		Connection dbConn = null;
		ChartParamBean paramBean = null;
		ReportCacheSql reportCacheSql = null;
		try {
			StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
			DBInfoBean dbInfoBean = storageDBUtil.queryCompanyDbInfo(this.sqlSession,companyId);
			conn = storageDBUtil.getConnection(dbInfoBean);
			// The company id is stored on the bean after the connection is opened but before the
			// bean is passed to the dimension and data SQL builders.
			dbInfoBean.setCompanyId(companyId);
			reportCacheSql = new ReportCacheSql();
			//获取维度对应的sql
			String dimSql = reportCacheSql.getDimSql(dbInfoBean,companyId);
			paramBean = parseJSONStr(dataId, dimAttrJsonStr, filterJsonStr, chartLinkJsonStr, conn, dimSql, dimCacheMap, fdCacheMap, userId,chartType);
			paramBean.setDataId(dataId);
			paramBean.setChartType(chartType);
			paramBean.setDataType(dbInfoBean.getDbType());
			// A data set without a date attribute gets null here, and the date fields of the
			// parameter bean are then left unset.
			AttrConfigBean dateAttrBean = (AttrConfigBean) sqlSession.selectOne("DataViewMapper.selectDateAttrCode", dataId);
			if (null != dateAttrBean) {
				paramBean.setDateAttrCode(dateAttrBean.getFieldName());	
				paramBean.setDateExpression(dateAttrBean.getExpression());	
				paramBean.setDateFilterType(dateAttrBean.getFilterType());
			}
			List<WhereTextBean> whereList = new ArrayList<WhereTextBean>();
			ReportSqlBean reportSqlBean = new ReportSqlBean();
			reportSqlBean.setChartParamBean(paramBean);
			reportSqlBean.setDbInfoBean(dbInfoBean);
			// The same whereList instance goes to the SQL builder and then to the query call, so
			// any entries the builder adds reach the query execution.
			reportSqlBean.setWhereList(whereList);
			reportSqlBean.setFdCacheMap(fdCacheMap);
			reportSqlBean.setDbConn(dbConn);
			reportSqlBean.setReportTableName(reportDataBean.getReportTableName());
			String sql = reportCacheSql.getDataViewSQL(reportSqlBean);
			logger.info("sql:"+sql);
			List<List<ResultBean>> dataList = null;
			// Chart queries are capped at DynamicParam.MAX_CHART_DATA_NUM rows, while the table
			// queries below pass 0 in this position.
			dataList = DBQueryCacheUtil.dataCache(sql, whereList,conn,DynamicParam.MAX_CHART_DATA_NUM,1);
			// The JSON builder is picked by the chart type read back from the parameter bean,
			// which was set just above from the request.
			dataJson = ChartsUitlsFactory.build(paramBean.getChartType()).buildDataJson(dataList, paramBean, dimCacheMap);				
		} catch (Exception e) {
			// On any failure the error is logged and dataJson stays null, so the caller receives
			// null instead of an exception.
			logger.error("error:",e);
		} finally {
			// Close failures are swallowed so that they cannot replace the result already
			// computed.
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
			if (null != dbConn) {
				try {
					dbConn.close();
				} catch (SQLException e) {
				}
			}
		}
		return dataJson;
	}
	
	/**
	 * 表格数据展现
	 */
	@Override
	public JSONObject viewTableData(ReportDataBean reportDataBean){
		String dimAttrJsonStr=reportDataBean.getDimAttrJsonStr();
		String filterJsonStr=reportDataBean.getFilterJsonStr();
		String chartLinkJsonStr = reportDataBean.getChartLinkJsonStr();
		String clickJsonStr = reportDataBean.getClickJsonStr();
		String sortStr = reportDataBean.getSortStr();
		String orderStr = reportDataBean.getOrderStr();
		String dataId = reportDataBean.getDataId();
		String userId = reportDataBean.getUserId();
		String companyId = reportDataBean.getCompanyId();
		String chartType = reportDataBean.getChartType();
		this.sqlSession = reportDataBean.getSqlSession();
		String page = reportDataBean.getPage();
        String rows = reportDataBean.getRows();
        String tabTitle = reportDataBean.getTabTitle();
		logger.info("dimAttrJsonStr:"+dimAttrJsonStr);
		logger.info("filterJsonStr:"+filterJsonStr);
		logger.info("chartLinkJsonStr:"+chartLinkJsonStr);
		logger.info("clickJsonStr:"+clickJsonStr);
		logger.info("sortStr:"+sortStr);
		logger.info("orderStr:"+orderStr);
		Map<String,Map<String,String>> dimCacheMap = new HashMap<String,Map<String,String>>();
		Map<String,List<LevelRuleBean>> fdCacheMap = new HashMap<String,List<LevelRuleBean>>();
		Connection conn = null;  
		Connection dbConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		ReportCacheSql reportCacheSql = null;
		// Any exception that escapes leaves the caller an empty object.
		JSONObject resObject = new JSONObject();
		try {
			StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
			DBInfoBean dbInfoBean = storageDBUtil.queryCompanyDbInfo(this.sqlSession,companyId);
			conn = storageDBUtil.getConnection(dbInfoBean);
			dbInfoBean.setCompanyId(companyId);
			reportCacheSql = new ReportCacheSql();
			//获取维度对应的sql
			String dimSql = reportCacheSql.getDimSql(dbInfoBean,companyId);
			TableParamBean paramBean = parseTabJSONStr(dataId, dimAttrJsonStr, filterJsonStr, chartLinkJsonStr, clickJsonStr, conn, dimSql, dimCacheMap, fdCacheMap, chartType, sortStr, orderStr, userId);
			paramBean.setDataId(dataId);
			paramBean.setChartType(chartType);
			paramBean.setDataType(dbInfoBean.getDbType());
			AttrConfigBean dateAttrBean = (AttrConfigBean) sqlSession.selectOne("DataViewMapper.selectDateAttrCode", dataId);
			if (null != dateAttrBean) {
				paramBean.setDateAttrCode(dateAttrBean.getFieldName());	
				paramBean.setDateExpression(dateAttrBean.getExpression());	
				paramBean.setDateFilterType(dateAttrBean.getFilterType());
			}
			// Paging depends only on page being present; without page, rows is not applied here
			// even when it is supplied.
			if (null != page) {
			    paramBean.setPager(true);
			    paramBean.setRows(StringTools.convertIntoInt(rows, 10));
			    paramBean.setPage(StringTools.convertIntoInt(page, 1));
			}
			List<WhereTextBean> whereList = new ArrayList<WhereTextBean>();
			ReportSqlBean reportSqlBean = new ReportSqlBean();
			reportSqlBean.setTableParamBean(paramBean);
			reportSqlBean.setDbInfoBean(dbInfoBean);
			reportSqlBean.setWhereList(whereList);
			reportSqlBean.setFdCacheMap(fdCacheMap);
			reportSqlBean.setDbConn(dbConn);
			reportSqlBean.setReportTableName(reportDataBean.getReportTableName());
			String sql = reportCacheSql.getTabDataSql(reportSqlBean);
			logger.info("sql:"+sql);
			logger.info(paramBean.getChartType()); 
			// "tableDet" is matched case-insensitively and selects the detail listing; every other
			// table type goes to the titled path below.
			if ("tableDet".equalsIgnoreCase(paramBean.getChartType())) {
				if (paramBean.isPager()) {
					PagerCacheBean pageBean = new PagerCacheBean();
					// The pager returns one page of rows together with the overall count, and that
					// count is added to the built page as "total".
					pageBean = DBQueryCacheUtil.pagerCache(sql, paramBean.getPage(), paramBean.getRows(), dbInfoBean.getDbType(),conn,whereList);
					List<List<MapBean>> mapList = pageBean.getDataList();
					JSONObject resobj = TableUtils.buildTabDetPageDataJson(mapList,paramBean.getRowsData(),dimCacheMap);
					resobj.put("total", pageBean.getCntNum());
					return resobj;
				} else {
					List<List<ResultBean>>  dataList = new ArrayList<List<ResultBean>>();
					// The unpaged detail query passes 0 where the chart query passed its row cap.
					dataList = DBQueryCacheUtil.dataCache(sql, whereList,conn,0,1);
					// Unless rows is exactly "infinite", a result over 1000 rows is replaced by a
					// bare overflow marker. For example, 1001 rows with rows null returns only
					// {"RES_TYPE":"ROWS_OVERFLOW$1000"}, while exactly 1000 rows are still built.
					if (!"infinite".equals(rows) && dataList.size() > 1000) {
					    JSONObject resobj = new JSONObject();
					    resobj.put("RES_TYPE", "ROWS_OVERFLOW$1000");
                        return resobj;
                    }
					JSONObject resobj = TableUtils.buildTabDetDataJson(dataList,paramBean.getRowsData(),dimCacheMap);
					return resobj;
				}
			} else {
				String messageId = "";
				List<List<ResultBean>> dataList = DBQueryCacheUtil.dataCache(sql, whereList,conn,0,1);
				// cntFlag marks the "tableCnt" type and is passed to both the title builder and
				// the data builder.
				boolean cntFlag = "tableCnt".equalsIgnoreCase(paramBean.getChartType());
				boolean dimFlag = false;
				// A title is generated only when the caller sent none; dimFlag records that, so
				// the data is later nested under "data" inside the title object.
				if (StringTools.isEmpty(tabTitle)) {
					int colsNum = paramBean.getColsData().size();
  					JSONObject titObj = createTabTitle(paramBean.getRowsData(),colsNum,dataList,paramBean.getAttrArray(),paramBean.getColsData(),dimCacheMap,cntFlag);
  					messageId = titObj.getString("MESSAGE_ID");
                    // Any MESSAGE_ID other than "OK" ends the request with a response that carries
                    // only RES_TYPE set to that id.
                    if(!"OK".equals(messageId)){
 						resObject.clear();
 						resObject.put("RES_TYPE", messageId);
 						return resObject;
 					}	
  				    JSONArray titArray = titObj.getJSONArray("columns");
  				    resObject = titObj;
  					// The generated columns are serialised back into tabTitle, so buildDataJson
  					// receives the same string form that a caller-supplied title would have.
  					tabTitle = titArray.toJSONString();
  					dimFlag = true;
  			    }
  				JSONObject dataJson = TableUtils.buildDataJson(dataList,paramBean,tabTitle,dimCacheMap,dimFlag,cntFlag);
  				messageId = dataJson.getString("MESSAGE_ID");
  				// A data-building failure is reported the same way as a title failure, and any
  				// title object already built is discarded by the clear.
  				if(!"OK".equals(messageId)){
  					resObject.clear();
  					resObject.put("RES_TYPE", messageId);
  					return resObject;
  				}
  				// With a generated title, the response is the title object plus a "data" entry;
  				// with a supplied title, the data object itself becomes the response.
  				if (dimFlag) {
  					resObject.put("data", dataJson);
  				} else {
  					resObject = dataJson;
  				}
  				// On success RES_TYPE is always "OK", because every other message id returned
  				// earlier.
  				resObject.put("RES_TYPE", messageId);
  				return resObject;
			}
		} catch (Exception e) {
			logger.error("error:",e);
			resObject.clear();
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (null!= st) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			// A connection close failure is only printed, so the response already chosen is still
			// returned.
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// Every branch of the try returns, so only the exception path reaches this line.
		return resObject;
	}
}
