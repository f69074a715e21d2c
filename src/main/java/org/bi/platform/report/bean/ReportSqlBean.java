/*
 * Bundles what is needed to build one report SQL statement. That is the chart or table parameters,
 * the store connection info and an open Connection, the prepared-statement parameter list, a map
 * of level rules, the data set's field list and the cache table name. It has only getters and
 * setters, so the lists, the map and the connection are shared by reference with whoever set them.
 */
package org.bi.platform.report.bean;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.bace.WhereTextBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;

/**
 * 报表SQL拼接参数bean
 */
public class ReportSqlBean {
	/**
	 * 图表参数
	 */
	private ChartParamBean chartParamBean;
	
	/**
	 * 表格参数
	 */
	private TableParamBean tableParamBean;
	
	/**
	 * 存储库连接信息
	 */
	private DBInfoBean dbInfoBean;
	
	/**
	 * 预编译参数列表
	 */
	private List<WhereTextBean> whereList;
	
	/**
	 * 分档规则缓存
	 */
	private Map<String, List<LevelRuleBean>> fdCacheMap;
	
	/**
	 * 数据库连接
	 */
	private Connection dbConn;
	
	/**
	 * 数据集字段列表
	 */
	private List<String> attrList;
	
	/**
	 * 报表缓存表名
	 */
	private String reportTableName;

	public ChartParamBean getChartParamBean() {
		return chartParamBean;
	}
	public void setChartParamBean(ChartParamBean chartParamBean) {
		this.chartParamBean = chartParamBean;
	}
	public TableParamBean getTableParamBean() {
		return tableParamBean;
	}
	public void setTableParamBean(TableParamBean tableParamBean) {
		this.tableParamBean = tableParamBean;
	}
	public DBInfoBean getDbInfoBean() {
		return dbInfoBean;
	}
	public void setDbInfoBean(DBInfoBean dbInfoBean) {
		this.dbInfoBean = dbInfoBean;
	}
	public List<WhereTextBean> getWhereList() {
		return whereList;
	}
	public void setWhereList(List<WhereTextBean> whereList) {
		this.whereList = whereList;
	}
	/**
	 * The map is returned as is, so entries added through the getter are seen by every holder of
	 * this bean.
	 */
	public Map<String, List<LevelRuleBean>> getFdCacheMap() {
		return fdCacheMap;
	}
	public void setFdCacheMap(Map<String, List<LevelRuleBean>> fdCacheMap) {
		this.fdCacheMap = fdCacheMap;
	}
	/**
	 * The bean holds the Connection but never closes it; closing it stays with whoever opened it.
	 */
	public Connection getDbConn() {
		return dbConn;
	}
	public void setDbConn(Connection dbConn) {
		this.dbConn = dbConn;
	}
	public List<String> getAttrList() {
		return attrList;
	}
	public void setAttrList(List<String> attrList) {
		this.attrList = attrList;
	}
	public String getReportTableName() {
		return reportTableName;
	}
	public void setReportTableName(String reportTableName) {
		this.reportTableName = reportTableName;
	}
}
