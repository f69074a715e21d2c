package org.bi.platform.service.resmanage.bean;

/**
 * One selected output column of a data link (or a selectable column of a node).
 */
public class LinkSelectBean {
	//数据id
	private String dataId;
	//属性id
	private String attrId;
	//维度id
	private String dimId;
	
	//------以下不参与字段映射
	//数据名称
	private String dataName;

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
	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	@Override
	public String toString() {
		return "LinkSelectBean [dataId=" + dataId + ", attrId=" + attrId + ", dimId=" + dimId
				+ ", dataName=" + dataName + "]";
	}
}
