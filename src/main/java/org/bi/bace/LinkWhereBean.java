/*
 * Holds one filter on a data link: the attribute to filter and the condition text, which carries
 * its own operator and value in one String.
 */
package org.bi.bace;

/**
 * 数据连接过滤条件bean
 */
public class LinkWhereBean {
	//数据连接id
	private String dataId;
	//过滤属性id
	private String attrId;
	//过滤条件值(如>=100)
	private String whereValue;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getAttrId() {
		return attrId;
	}
	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}
	public String getWhereValue() {
		return whereValue;
	}
	public void setWhereValue(String whereValue) {
		this.whereValue = whereValue;
	}
}
