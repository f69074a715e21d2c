/*
 * One cell of a query result as a column name and its value, both Strings; it has the same shape
 * as MapBean under other names.
 */
package org.bi.bace;

/**
 * 查询结果的单元格(列名-值)bean
 */
public class ResultBean {
	//列名
	private String columnName;
	//值
	private String columnValue;

	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getColumnValue() {
		return columnValue;
	}
	public void setColumnValue(String columnValue) {
		this.columnValue = columnValue;
	}
}
