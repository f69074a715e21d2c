/*
 * Groups every input of one report data request into a single argument for the ReportData methods.
 * That covers the data set and its type, the chart type, and the dimension, filter, chart-link and
 * drill settings as JSON text. It also holds the sort and paging values, the company and user ids,
 * the cache table name, and the DataModule and SqlSession to use. It has no logic, and each value
 * is a plain field with a getter and setter.
 */
package org.bi.platform.report.bean;

import org.apache.ibatis.session.SqlSession;
import org.bi.platform.service.resmanage.module.DataModule;

/**
 * 报表数据查询参数bean
 */
public class ReportDataBean {
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 数据集类型
	 */
	private String dataType;
	
	/**
	 * 图表类型
	 */
	private String chartType;
	
	/**
	 * 维度指标JSON字符串
	 */
	private String dimAttrJsonStr;
	
	/**
	 * 过滤条件JSON字符串
	 */
	private String filterJsonStr;
	
	/**
	 * 图表联动JSON字符串
	 */
	private String chartLinkJsonStr;
	
	/**
	 * 钻取JSON字符串
	 */
	private String clickJsonStr;
	
	/**
	 * 排序字段
	 */
	private String sortStr;
	
	/**
	 * 排序方式
	 */
	private String orderStr;
	
	/**
	 * 表格标题
	 */
	private String tabTitle;
	
	/**
	 * 页码
	 */
	private String page;
	
	/**
	 * 每页行数
	 */
	private String rows;
	
	/**
	 * 企业id
	 */
	private String companyId;
	
	/**
	 * 用户id
	 */
	private String userId;
	
	/**
	 * 报表缓存表名
	 */
	private String reportTableName;
	
	/**
	 * 数据模块
	 */
	private DataModule dataModule;
	
	/**
	 * 数据库会话
	 */
	private SqlSession sqlSession;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getChartType() {
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	/**
	 * JSON text kept unparsed; none of the string fields in this bean is validated.
	 */
	public String getDimAttrJsonStr() {
		return dimAttrJsonStr;
	}
	public void setDimAttrJsonStr(String dimAttrJsonStr) {
		this.dimAttrJsonStr = dimAttrJsonStr;
	}
	public String getFilterJsonStr() {
		return filterJsonStr;
	}
	public void setFilterJsonStr(String filterJsonStr) {
		this.filterJsonStr = filterJsonStr;
	}
	public String getChartLinkJsonStr() {
		return chartLinkJsonStr;
	}
	public void setChartLinkJsonStr(String chartLinkJsonStr) {
		this.chartLinkJsonStr = chartLinkJsonStr;
	}
	public String getClickJsonStr() {
		return clickJsonStr;
	}
	public void setClickJsonStr(String clickJsonStr) {
		this.clickJsonStr = clickJsonStr;
	}
	public String getSortStr() {
		return sortStr;
	}
	public void setSortStr(String sortStr) {
		this.sortStr = sortStr;
	}
	public String getOrderStr() {
		return orderStr;
	}
	public void setOrderStr(String orderStr) {
		this.orderStr = orderStr;
	}
	public String getTabTitle() {
		return tabTitle;
	}
	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}
	/**
	 * Page and row count are kept as text, unlike the int fields in TableParamBean, so converting
	 * them and handling empty or non-numeric input is left to the code that reads them.
	 */
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public String getRows() {
		return rows;
	}
	public void setRows(String rows) {
		this.rows = rows;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Cache table name for the chart; ReportCache generates such names as the rc_ prefix followed
	 * by a random UUID.
	 */
	public String getReportTableName() {
		return reportTableName;
	}
	public void setReportTableName(String reportTableName) {
		this.reportTableName = reportTableName;
	}
	public DataModule getDataModule() {
		return dataModule;
	}
	public void setDataModule(DataModule dataModule) {
		this.dataModule = dataModule;
	}
	/**
	 * Returns the same session instance that was set; the bean neither opens nor closes it.
	 */
	public SqlSession getSqlSession() {
		return sqlSession;
	}
	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}
}
