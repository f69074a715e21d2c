/*
 * Collects the parameters for one table query: data set and database type, table type, all
 * attributes plus the row, column and filter lists, and matching sort-field and direction arrays.
 * It also carries the drill state (code, attribute id and type, and whether the last level is
 * reached), the paging switch with page and row count, the source connection and table, the view
 * and join SQL, and the split-table settings. It has no logic: arrays and lists are stored and
 * returned by reference, and primitives read as false or 0 when unset.
 */
package org.bi.platform.service.dataview.bean;

import java.util.List;

import org.bi.bace.DBInfoBean;

/**
 * 表格查询参数bean
 */
public class TableParamBean {
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 数据库类型
	 */
	private String dataType;
	
	/**
	 * 表格类型
	 */
	private String chartType;
	
	/**
	 * 全部属性
	 */
	private List<DataAttrBean> attrArray;
	
	/**
	 * 行维度属性
	 */
	private List<DataAttrBean> rowsData;
	
	/**
	 * 列维度属性
	 */
	private List<DataAttrBean> colsData;
	
	/**
	 * 过滤属性
	 */
	private List<DataAttrBean> filterArray;
	
	/**
	 * 排序字段
	 */
	private String[] sortArray;
	
	/**
	 * 排序方式
	 */
	private String[] orderArray;
	
	/**
	 * 钻取编码
	 */
	private String clickCode;
	
	/**
	 * 钻取属性id
	 */
	private String clickAttrId;
	
	/**
	 * 钻取属性类型
	 */
	private String clickAttrType;
	
	/**
	 * 是否钻取到最末层
	 */
	private boolean last;
	
	/**
	 * 是否分页
	 */
	private boolean pager;
	
	/**
	 * 页码
	 */
	private int page;
	
	/**
	 * 每页行数
	 */
	private int rows;
	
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
	public List<DataAttrBean> getAttrArray() {
		return attrArray;
	}
	public void setAttrArray(List<DataAttrBean> attrArray) {
		this.attrArray = attrArray;
	}
	public List<DataAttrBean> getRowsData() {
		return rowsData;
	}
	public void setRowsData(List<DataAttrBean> rowsData) {
		this.rowsData = rowsData;
	}
	public List<DataAttrBean> getColsData() {
		return colsData;
	}
	public void setColsData(List<DataAttrBean> colsData) {
		this.colsData = colsData;
	}
	public List<DataAttrBean> getFilterArray() {
		return filterArray;
	}
	public void setFilterArray(List<DataAttrBean> filterArray) {
		this.filterArray = filterArray;
	}
	/**
	 * sortArray and orderArray are separate arrays; the bean does not check that they have the
	 * same length or that each sort field has a direction.
	 */
	public String[] getSortArray() {
		return sortArray;
	}
	/**
	 * The array is kept by reference, so later changes made by the caller show through the getter.
	 */
	public void setSortArray(String[] sortArray) {
		this.sortArray = sortArray;
	}
	public String[] getOrderArray() {
		return orderArray;
	}
	public void setOrderArray(String[] orderArray) {
		this.orderArray = orderArray;
	}
	/**
	 * Drill code, attribute id and attribute type are independent strings; the bean does not
	 * require them to be set together.
	 */
	public String getClickCode() {
		return clickCode;
	}
	public void setClickCode(String clickCode) {
		this.clickCode = clickCode;
	}
	public String getClickAttrId() {
		return clickAttrId;
	}
	public void setClickAttrId(String clickAttrId) {
		this.clickAttrId = clickAttrId;
	}
	public String getClickAttrType() {
		return clickAttrType;
	}
	public void setClickAttrType(String clickAttrType) {
		this.clickAttrType = clickAttrType;
	}
	/**
	 * A boolean defaults to false, so a bean that never had setLast called reads as not at the
	 * last level.
	 */
	public boolean isLast() {
		return last;
	}
	public void setLast(boolean last) {
		this.last = last;
	}
	/**
	 * The paging switch is stored apart from page and rows; both ints stay 0 if never set,
	 * whatever pager says.
	 */
	public boolean isPager() {
		return pager;
	}
	public void setPager(boolean pager) {
		this.pager = pager;
	}
	/**
	 * Unlike ReportDataBean, page and rows are ints here, so text from a request has to be
	 * converted before it is set.
	 */
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		this.rows = rows;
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
	public String getJoinSql() {
		return joinSql;
	}
	public void setJoinSql(String joinSql) {
		this.joinSql = joinSql;
	}
	/**
	 * The split-table count defaults to 0 when unset; the date settings below are stored
	 * independently of it.
	 */
	public int getMuTabNum() {
		return muTabNum;
	}
	public void setMuTabNum(int muTabNum) {
		this.muTabNum = muTabNum;
	}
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
