/*
 * Describes one data set: its id, name, type and attribute list. It has only getters and setters;
 * the list is stored and returned by reference and is null until set.
 */
package org.bi.platform.service.dataview.bean;

import java.util.List;

/**
 * 数据集信息bean
 */
public class DataInfoBean {
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 数据集名称
	 */
	private String dataName;
	
	/**
	 * 数据集类型
	 */
	private String dataType;
	
	/**
	 * 属性列表
	 */
	private List<DataAttrBean> attrList;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public List<DataAttrBean> getAttrList() {
		return attrList;
	}
	public void setAttrList(List<DataAttrBean> attrList) {
		this.attrList = attrList;
	}
}
