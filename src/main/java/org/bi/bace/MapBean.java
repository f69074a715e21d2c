/*
 * One cell of a paged query result, pairing a column name with its value, both as Strings.
 */
package org.bi.bace;

/**
 * 分页查询结果的单元格(列名-值)bean
 */
public class MapBean {
	//列名
	private String mapKey;
	//值
	private String mapValue;

	public String getMapKey() {
		return mapKey;
	}
	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}
	public String getMapValue() {
		return mapValue;
	}
	public void setMapValue(String mapValue) {
		this.mapValue = mapValue;
	}
}
