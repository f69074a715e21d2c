/*
 * Describes one join condition of a data link: an attribute of a left data set matched to an
 * attribute of a right data set, each with its type. dataId names the data link the relation
 * belongs to. Values are stored as given, and both types are kept as text.
 */
package org.bi.bace;

/**
 * 数据连接关联关系bean
 */
public class LinkRelationBean {
	//数据连接id
	private String dataId;
	//左侧数据id
	private String leftDataId;
	//左侧属性id
	private String leftAttrId;
	//左侧属性类型
	private String leftAttrType;
	//右侧数据id
	private String rightDataId;
	//右侧属性id
	private String rightAttrId;
	//右侧属性类型
	private String rightAttrType;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getLeftDataId() {
		return leftDataId;
	}
	public void setLeftDataId(String leftDataId) {
		this.leftDataId = leftDataId;
	}
	public String getLeftAttrId() {
		return leftAttrId;
	}
	public void setLeftAttrId(String leftAttrId) {
		this.leftAttrId = leftAttrId;
	}
	public String getLeftAttrType() {
		return leftAttrType;
	}
	public void setLeftAttrType(String leftAttrType) {
		this.leftAttrType = leftAttrType;
	}
	public String getRightDataId() {
		return rightDataId;
	}
	public void setRightDataId(String rightDataId) {
		this.rightDataId = rightDataId;
	}
	public String getRightAttrId() {
		return rightAttrId;
	}
	public void setRightAttrId(String rightAttrId) {
		this.rightAttrId = rightAttrId;
	}
	public String getRightAttrType() {
		return rightAttrType;
	}
	public void setRightAttrType(String rightAttrType) {
		this.rightAttrType = rightAttrType;
	}
}
