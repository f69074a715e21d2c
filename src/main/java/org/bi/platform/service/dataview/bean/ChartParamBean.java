/*
 * Collects the parameters for one chart query: data set and database type, chart type, and
 * attribute lists split into all, dimension, measure and filter. It also holds the source
 * connection and table, the view table and join SQL, and the split-table settings (a table count
 * plus a date attribute, expression and filter type). It has no logic, and values are returned
 * exactly as set, lists by reference.
 */
package org.bi.platform.service.dataview.bean;

import java.util.List;

import org.bi.bace.DBInfoBean;

/**
 * 图表查询参数bean
 */
public class ChartParamBean {
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 数据库类型
	 */
	private String dataType;
	
	/**
	 * 图表类型
	 */
	private String chartType;
	
	/**
	 * 全部属性
	 */
	private List<DataAttrBean> attrArray;
	
	/**
	 * 维度属性
	 */
	private List<DataAttrBean> dimArray;
	
	/**
	 * 指标属性
	 */
	private List<DataAttrBean> graphArray;
	
	/**
	 * 过滤属性
	 */
	private List<DataAttrBean> filterArray;
	
	/**
	 * 连接数据源信息
	 */
	private DBInfoBean connectDBInfo;
	
	/**
	 * 连接数据表名
	 */
	private String connectTable;
	
	/**
	 * 视图表SQL
	 */
	private String tableSql;
	
	/**
	 * 视图关联SQL
	 */
	private String joinSql;
	
	/**
	 * 分表数量
	 */
	private int muTabNum;
	
	/**
	 * 分表日期属性
	 */
	private String dateAttrCode;
	
	/**
	 * 分表日期表达式
	 */
	private String dateExpression;
	
	/**
	 * 分表日期筛选类型
	 */
	private String dateFilterType;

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
	 * attrArray is kept separate from the three role lists; the bean does not check that
	 * dimension, measure and filter attributes also appear in it.
	 */
	public List<DataAttrBean> getAttrArray() {
		return attrArray;
	}
	public void setAttrArray(List<DataAttrBean> attrArray) {
		this.attrArray = attrArray;
	}
	public List<DataAttrBean> getDimArray() {
		return dimArray;
	}
	public void setDimArray(List<DataAttrBean> dimArray) {
		this.dimArray = dimArray;
	}
	public List<DataAttrBean> getGraphArray() {
		return graphArray;
	}
	public void setGraphArray(List<DataAttrBean> graphArray) {
		this.graphArray = graphArray;
	}
	public List<DataAttrBean> getFilterArray() {
		return filterArray;
	}
	public void setFilterArray(List<DataAttrBean> filterArray) {
		this.filterArray = filterArray;
	}
	public DBInfoBean getConnectDBInfo() {
		return connectDBInfo;
	}
	public void setConnectDBInfo(DBInfoBean connectDBInfo) {
		this.connectDBInfo = connectDBInfo;
	}
	public String getConnectTable() {
		return connectTable;
	}
	public void setConnectTable(String connectTable) {
		this.connectTable = connectTable;
	}
	public String getTableSql() {
		return tableSql;
	}
	public void setTableSql(String tableSql) {
		this.tableSql = tableSql;
	}
	/**
	 * View table SQL and join SQL are raw strings kept as given; the bean does no escaping.
	 */
	public String getJoinSql() {
		return joinSql;
	}
	public void setJoinSql(String joinSql) {
		this.joinSql = joinSql;
	}
	/**
	 * muTabNum is an int, so an unset count reads as 0.
	 */
	public int getMuTabNum() {
		return muTabNum;
	}
	public void setMuTabNum(int muTabNum) {
		this.muTabNum = muTabNum;
	}
	/**
	 * The three date settings are stored independently of muTabNum; nothing here requires them to
	 * be set for any particular count.
	 */
	public String getDateAttrCode() {
		return dateAttrCode;
	}
	public void setDateAttrCode(String dateAttrCode) {
		this.dateAttrCode = dateAttrCode;
	}
	public String getDateExpression() {
		return dateExpression;
	}
	public void setDateExpression(String dateExpression) {
		this.dateExpression = dateExpression;
	}
	public String getDateFilterType() {
		return dateFilterType;
	}
	public void setDateFilterType(String dateFilterType) {
		this.dateFilterType = dateFilterType;
	}
}
