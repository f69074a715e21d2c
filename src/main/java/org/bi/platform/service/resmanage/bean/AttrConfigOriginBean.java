/*
 * Carries the stored data type, length and scale of one attribute of a data table, plus two
 * Y-flags and audit fields, as a mutable bean. Nothing here reads or sets the flags. insertList
 * lets one bean carry a batch of others.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.List;

public class AttrConfigOriginBean {
	
	//数据表id
	private String dataId;
	//属性id
	private String attrId;
	//字段数据类型
	private String columnType;
	//字段数据长度
	private int colLength;
	//小数点后位数
	private int colScale;
	//数据类型修改标识，Y表示数据类型已被修改过，后期做数据类型比较时需要使用修改之前的数据类型
	private String changeFlag;
	//格式修改标识，Y表示数据类型对应的formatJsonStr配置内容有修改（或者初始化为null或空，系统设定为Y），格式内容以此为判定标准
	private String formatFlag;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;
	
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
	public String getColumnType() {
		return columnType;
	}
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	/**
	 * Primitive ints default to 0 when unset, and a real length or scale of 0 looks the same.
	 */
	public int getColLength() {
		return colLength;
	}
	public void setColLength(int colLength) {
		this.colLength = colLength;
	}
	public int getColScale() {
		return colScale;
	}
	public void setColScale(int colScale) {
		this.colScale = colScale;
	}
	/**
	 * Returned exactly as stored. Any test against "Y" happens in the caller, and the value is
	 * null if it was never set.
	 */
	public String getChangeFlag() {
		return changeFlag;
	}
	public void setChangeFlag(String changeFlag) {
		this.changeFlag = changeFlag;
	}
	public String getFormatFlag() {
		return formatFlag;
	}
	public void setFormatFlag(String formatFlag) {
		this.formatFlag = formatFlag;
	}
	public String getAdminId() {
		return adminId;
	}
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
	/**
	 * Declared after the accessors. It starts null and holds further beans of the same type by
	 * reference.
	 */
	private List<AttrConfigOriginBean> insertList;
	public List<AttrConfigOriginBean> getInsertList() {
		return insertList;
	}
	public void setInsertList(List<AttrConfigOriginBean> insertList) {
		this.insertList = insertList;
	}
	/**
	 * Nested beans in insertList are printed through their own toString, so a large batch gives
	 * long output.
	 */
	@Override
	public String toString() {
		return "AttrConfigOriginBean [dataId=" + dataId + ", attrId=" + attrId + ", columnType=" + columnType
				+ ", colLength=" + colLength + ", colScale=" + colScale + ", changeFlag=" + changeFlag + ", formatFlag="
				+ formatFlag + ", adminId=" + adminId + ", adminTime=" + adminTime + ", insertList=" + insertList + "]";
	}

}
