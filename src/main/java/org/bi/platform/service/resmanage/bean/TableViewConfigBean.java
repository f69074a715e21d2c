/*
 * Holds one view definition as plain mutable state. The first part covers the view itself:
 * identity and description, storage and classification ids, audit fields, hit count and delete
 * flag. The second part relates the view to a data resource: attached table id, order, field id,
 * join condition, SQL text and joined table ids. Each private field has one plain getter and
 * setter with no checks or copying. insertList lets one bean carry a batch of further view beans,
 * and toString prints every field.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.List;

public class TableViewConfigBean {
	private String viewId;// 视图id
	private String viewName;// 视图名字
	private String viewDesc;// 视图描述
	private String dbId;// 存储id
	private String classifyId; // 分类Id
	private String createId;// 创建者id
	private String createTime;// 创建时间
	private String adminId;// 管理者Id
	private String adminTime;// 管理时间
	/**
	 * hitCount is a primitive int, so a bean that was never set reports 0, and the setter accepts
	 * any int, negatives included.
	 */
	private int hitCount;// 点击次数
	private String delFlag;// 删除标志
	/**
	 * The setter keeps the caller's list object rather than a copy, so changes made to that list
	 * elsewhere are visible through getInsertList.
	 */
	private List<TableViewConfigBean> insertList;// 插入List

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDesc() {
		return viewDesc;
	}

	public void setViewDesc(String viewDesc) {
		this.viewDesc = viewDesc;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getClassifyId() {
		return classifyId;
	}

	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}

	public String getCreateId() {
		return createId;
	}

	public void setCreateId(String createId) {
		this.createId = createId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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

	public List<TableViewConfigBean> getInsertList() {
		return insertList;
	}

	public void setInsertList(List<TableViewConfigBean> insertList) {
		this.insertList = insertList;
	}

	private String dataId;// 数据资源Id
	private String attrId;// 视图依附表id
	/**
	 * orderId is a primitive int, so an unset bean reports 0 and cannot be told apart from an
	 * explicit 0.
	 */
	private int orderId;// 序号
	private String attrFieldId;// 属性-字段id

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

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getAttrFieldId() {
		return attrFieldId;
	}

	public void setAttrFieldId(String attrFieldId) {
		this.attrFieldId = attrFieldId;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public String getDelFlag() {
		return delFlag;
	}

	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}

	private String dataName;// 资源名称
	private String dbName;// 数据库名称
	/**
	 * viewTable and viewJoin hold SQL text as given, and nothing here parses or checks it.
	 */
	private String viewTable;// 视图对应的SQL语句
	private String viewJoin;// 视图连接条件
	private String dataTable;// 资源
	/**
	 * joinTableIds is one String rather than a list, so splitting it into separate ids is left to
	 * the caller.
	 */
	private String joinTableIds; // 关联表IDS

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getViewTable() {
		return viewTable;
	}

	public void setViewTable(String viewTable) {
		this.viewTable = viewTable;
	}

	public String getViewJoin() {
		return viewJoin;
	}

	public void setViewJoin(String viewJoin) {
		this.viewJoin = viewJoin;
	}

	public String getDataTable() {
		return dataTable;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public String getJoinTableIds() {
		return joinTableIds;
	}

	public void setJoinTableIds(String joinTableIds) {
		this.joinTableIds = joinTableIds;
	}

	@Override
	public String toString() {
		// Prints every field in declaration-like order. Nulls appear as the text null, and
		// insertList is printed through the list's own toString, so each nested view bean prints
		// through this same method.
		return "TableViewConfigBean [viewId=" + viewId
				+ ", viewName=" + viewName + ", viewDesc=" + viewDesc
				+ ", dbId=" + dbId + ", classifyId=" + classifyId
				+ ", createId=" + createId + ", createTime=" + createTime
				+ ", adminId=" + adminId + ", adminTime=" + adminTime
				+ ", hitCount=" + hitCount + ", delFlag=" + delFlag
				+ ", insertList=" + insertList + ", dataId=" + dataId
				+ ", attrId=" + attrId + ", orderId=" + orderId
				+ ", attrFieldId=" + attrFieldId + ", dataName=" + dataName
				+ ", dbName=" + dbName + ", viewTable=" + viewTable
				+ ", viewJoin=" + viewJoin + ", dataTable=" + dataTable
				+ ", joinTableIds=" + joinTableIds + "]";
	}

}
