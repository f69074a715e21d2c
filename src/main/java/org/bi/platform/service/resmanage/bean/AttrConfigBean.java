/*
 * Holds the settings of one attribute of a data table as a mutable bean with no logic beyond
 * accessors and toString. The values a caller sets are stored as given, with no check, default or
 * conversion. The origin fields sit next to their current counterparts (attrType, columnType,
 * colLength, colScale, dataId, filterType), so one bean can carry both the earlier and the edited
 * values; nothing here compares them. The String fields read null until set and the int fields
 * read 0. insertList lets one bean carry a batch of further beans of the same type.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.Arrays;
import java.util.List;

public class AttrConfigBean {
	//数据表id
	private String dataId;
	//导入类型
	private String importType;
	//属性id
	private String attrId;
	//属性名称
	private String attrName;
	//属性分组
	private String groupId;
	//展现类型
	private String attrType;
	//字段类型
	private String attrClass;
	//字段名字
	private String fieldName;
	//字段数据类型
	private String columnType;
	//字段数据长度
	private int colLength;
	//小数点后位数
	private int colScale;
	//查询类型
	private String filterType;
	//维度分类id
	private String dimId;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;
	//排序
	private int orderId;
	//是否使用
	private String isUsed;
	
	//来自连接数据源表的表达式，导入时产生该字段
	private String expression;
	
	//上层单位查看范围
	private String superRange;
	//属性字段id
	private String attrFieldId;
	
	/**
	 * attrFieldId is declared with the fields above the marker comment about field mapping. Only
	 * its getter and setter sit here, ahead of the others, and where they sit has no effect on
	 * behaviour.
	 */
	public String getAttrFieldId() {
		return attrFieldId;
	}
	public void setAttrFieldId(String attrFieldId) {
		this.attrFieldId = attrFieldId;
	}

	//------以下不参与字段映射不做字段映射
	//维度分类名字
	private String dimName;
	//指标口径
	private String caliberId;
	//口径名称
	private String caliberName;
	
	//属性中文名称
	private String columnLabel;
	//查询类型中文
	private String columnFilterTypeName;
	//属性分组名字
	private String groupName;
	
	//修改前属性类型
	private String originAttrType;
	//修改前字段数据类型
	private String originColumnType;
	//修改前字段数据长度
	private int originColLength;
	//修改前字段小数点位数
	private int originColScale;
	//修改前的dataId
	private String originId;
	//修改前的字段
	private String originFilterType;
	
	//函数名称，即前台显示的名称
	private String funcLabel;
	/**
	 * Lets one bean carry a batch of others of the same type. It starts null, so a caller must
	 * check before iterating, and the list object passed in is kept as is rather than copied.
	 */
	private List<AttrConfigBean> insertList;
	
	//维度、属性列表
	private String attrIds;
	
	//多个数据源id列表
	private String dataIds;
	//使用的表数量
	private int tableCount;
	
	/**
	 * Has no note of its own and, like the fields after the marker comment, is only read and
	 * written through its accessors.
	 */
	private String dataName;
	
	/**
	 * The array passed to the setter is stored by reference, so later changes the caller makes to
	 * its elements show up in this bean and in toString.
	 */
	private String[] dimCodeArray;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getImportType() {
		return importType;
	}
	public void setImportType(String importType) {
		this.importType = importType;
	}
	public String getAttrId() {
		return attrId;
	}
	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}
	public String getAttrName() {
		return attrName;
	}
	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getAttrType() {
		return attrType;
	}
	public void setAttrType(String attrType) {
		this.attrType = attrType;
	}
	
	public String getColumnType() {
		return columnType;
	}
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	public String getFilterType() {
		return filterType;
	}
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	/**
	 * Primitive int, so a bean whose order was never set reads as 0 and cannot be told apart from
	 * one set to 0 on purpose.
	 */
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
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
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getIsUsed() {
		return isUsed;
	}
	public void setIsUsed(String isUsed) {
		this.isUsed = isUsed;
	}
	public String getAttrClass() {
		return attrClass;
	}
	public void setAttrClass(String attrClass) {
		this.attrClass = attrClass;
	}
	/**
	 * colLength and colScale are primitives: 0 is both the default and a real value, so a caller
	 * cannot use 0 to detect "not set".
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
	

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getColumnLabel() {
		return columnLabel;
	}
	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}
	public String getColumnFilterTypeName() {
		return columnFilterTypeName;
	}
	public void setColumnFilterTypeName(String columnFilterTypeName) {
		this.columnFilterTypeName = columnFilterTypeName;
	}
	public List<AttrConfigBean> getInsertList() {
		return insertList;
	}
	public void setInsertList(List<AttrConfigBean> insertList) {
		this.insertList = insertList;
	}
	public String getFuncLabel() {
		return funcLabel;
	}
	public void setFuncLabel(String funcLabel) {
		this.funcLabel = funcLabel;
	}
	/**
	 * Holds a value from before an edit, next to attrType. It is only carried here, and callers
	 * decide what to compare it with.
	 */
	public String getOriginAttrType() {
		return originAttrType;
	}
	public void setOriginAttrType(String originAttrType) {
		this.originAttrType = originAttrType;
	}
	
	public String getOriginColumnType() {
		return originColumnType;
	}
	public void setOriginColumnType(String originColumnType) {
		this.originColumnType = originColumnType;
	}
	/**
	 * Defaults to 0 like colLength, so an origin length that was never filled in compares equal to
	 * a real length of 0.
	 */
	public int getOriginColLength() {
		return originColLength;
	}
	public void setOriginColLength(int originColLength) {
		this.originColLength = originColLength;
	}
	public int getOriginColScale() {
		return originColScale;
	}
	public void setOriginColScale(int originColScale) {
		this.originColScale = originColScale;
	}
	public String getOriginId() {
		return originId;
	}
	public void setOriginId(String originId) {
		this.originId = originId;
	}
	public String getOriginFilterType() {
		return originFilterType;
	}
	public void setOriginFilterType(String originFilterType) {
		this.originFilterType = originFilterType;
	}
	/**
	 * Several ids are kept in one String rather than a collection; any splitting into single ids
	 * is left to the caller.
	 */
	public String getAttrIds() {
		return attrIds;
	}
	public void setAttrIds(String attrIds) {
		this.attrIds = attrIds;
	}

	public String getSuperRange() {
		return superRange;
	}
	public void setSuperRange(String superRange) {
		this.superRange = superRange;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getDimName() {
		return dimName;
	}
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
	public String getCaliberId() {
		return caliberId;
	}
	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}
	public String getCaliberName() {
		return caliberName;
	}
	public void setCaliberName(String caliberName) {
		this.caliberName = caliberName;
	}
	
	/**
	 * Like attrIds, a single String. tableCount is set on its own and is not derived from or
	 * checked against the ids held here.
	 */
	public String getDataIds() {
		return dataIds;
	}
	public void setDataIds(String dataIds) {
		this.dataIds = dataIds;
	}
	public int getTableCount() {
		return tableCount;
	}
	/**
	 * Returns the stored array itself, not a copy, so writing into the result changes this bean.
	 */
	public String[] getDimCodeArray() {
		return dimCodeArray;
	}
	public void setDimCodeArray(String[] dimCodeArray) {
		this.dimCodeArray = dimCodeArray;
	}
	public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}
	
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	/**
	 * Prints every field, though in a different order from the declarations. dimCodeArray goes
	 * through Arrays.toString, which prints its elements, or "null" when the array is unset.
	 * insertList prints each nested bean through that bean's own toString, so a batch makes the
	 * output grow with its size.
	 */
	@Override
	public String toString() {
		return "AttrConfigBean [dataId=" + dataId + ", importType=" + importType + ", attrId=" + attrId + ", attrName="
				+ attrName + ", groupId=" + groupId + ", attrType=" + attrType + ", attrClass=" + attrClass
				+ ", fieldName=" + fieldName + ", columnType=" + columnType + ", colLength=" + colLength
				+ ", colScale=" + colScale + ", filterType=" + filterType + ", dimId=" + dimId + ", dimName=" + dimName
				+ ", caliberId=" + caliberId + ", caliberName=" + caliberName + ", isUsed=" + isUsed + ", orderId="
				+ orderId + ", adminId=" + adminId + ", adminTime=" + adminTime + ", expression=" + expression
				+ ", superRange=" + superRange + ", columnLabel=" + columnLabel + ", columnFilterTypeName="
				+ columnFilterTypeName + ", groupName=" + groupName + ", originAttrType=" + originAttrType
				+ ", funcLabel=" + funcLabel + ", insertList=" + insertList + ", originColumnType=" + originColumnType
				+ ", originColLength=" + originColLength + ", originColScale=" + originColScale + ", originId="
				+ originId + ", originFilterType=" + originFilterType + ", attrIds=" + attrIds + ", attrFieldId="
				+ attrFieldId + ", dataIds=" + dataIds + ", tableCount=" + tableCount + ", dataName=" + dataName
				+ ", dimCodeArray=" + Arrays.toString(dimCodeArray) + "]";
	}
}
