/*
 * Carries one chart container's cache definition: the container and report ids, the data set id,
 * the chart type, the data panel settings as a JSONObject and the cache table name.
 * ReportCache.saveReportCache reads containerId, dataId, chartType and jsonObjectAttr from it, and
 * the bean has no logic beyond getters and setters.
 */
package org.bi.platform.report.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 报表组件缓存信息bean
 */
public class ReportCacheBean {
	/**
	 * 组件容器id
	 */
	private String containerId;
	
	/**
	 * 报表id
	 */
	private String reportId;
	
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 图表类型(图表-子类型)
	 */
	private String chartType;
	
	/**
	 * 组件数据面板配置
	 */
	private JSONObject jsonObjectAttr;
	
	/**
	 * 缓存表名
	 */
	private String reportTableName;

	public String getContainerId() {
		return containerId;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	/**
	 * saveReportCache takes the report id from its own parameter, not from this field.
	 */
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getChartType() {
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	/**
	 * Returns the stored instance itself, so changes made by the caller also change this bean.
	 */
	public JSONObject getJsonObjectAttr() {
		return jsonObjectAttr;
	}
	public void setJsonObjectAttr(JSONObject jsonObjectAttr) {
		this.jsonObjectAttr = jsonObjectAttr;
	}
	/**
	 * saveReportCache does not read this field; it decides the table name from the stored rows.
	 */
	public String getReportTableName() {
		return reportTableName;
	}
	public void setReportTableName(String reportTableName) {
		this.reportTableName = reportTableName;
	}
}
