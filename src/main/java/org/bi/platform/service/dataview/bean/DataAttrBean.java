/*
 * Mutable carrier for one attribute of a data view: its table, identity, type and class, physical
 * column details, filter settings, calculation rule, and dimension-related data. The report SQL
 * builders read attrClass to choose a column form. They read attrRule, fieldName, expression and
 * columnScale to build the column, and dimId and dimCodeArray to add an in() filter. Accessors
 * store and return values exactly as given, and the numeric fields default to zero when never set.
 */
package org.bi.platform.service.dataview.bean;

import java.util.Arrays;
import java.util.List;

/**
 * 属性信息bean
 *
 */
public class DataAttrBean {
	/**
	 * 数据表名(主键)
	 */
	private String dataId;
	
	/**
	 * 导入方式
	 */
	private String importType;
	
	/**
	 * 字段id
	 */
	private String attrId;

	/**
	 * 字段名
	 */
	private String attrName;
	
	/**
	 * 后台修改后的字段名字
	 */
	private String modifyName;
	
	/**
	 * 分组代码
	 */
	private String groupId;
	
	/**
	 * 字段类别(年月日周时分秒、代码、名称、地址、数值、文本)
	 */
	private String attrType;
	
	/**
	 * 字段分类(公共属性 时间属性 指标属性 标签属性 自定义属性 个性化属性)
	 */
	private String attrClass;
	
	/**
	 * 是否自定义字段(1是 2否)
	 */
	private String isCustom;
	
	/**
	 * 字段对应表字段名
	 */
	private String fieldName;
	
	/**
	 * 字段类型(varchar,char,decimal)
	 */
	private String columnType;
	
	/**
	 * 字段长度
	 */
	private int columnLength;
	
	/**
	 * 字段精度
	 */
	private int columnScale;
	
	/**
	 * 筛选方式(下拉 范围 标签)
	 */
	private String filterType;
	
	/**
	 * 默认筛选类型(范围或标签或表前预置)
	 */
	private String defFilterType;
	
	/**
	 * 维度信息字段id值
	 */
	private String dimId;
	
	/**
	 * 字段所在分组名称
	 */
	private String groupName;
	
	/**
	 * 字段图标
	 */
	private String iconClass;
	
	/**
	 * 公式id
	 */
	private String fdId;
	
	/**
	 * 排序字段
	 */
	private String orderBy;
	
	/**
	 * 函数id
	 */
	private String funcId;
	
	/**
	 * 属性值
	 */
	private String filterValue;
	
	/**
	 * 是否已定义 自定义字段用 （1否 2是）
	 */
	private String isUsed;
	
	/**
	 * 列顺序
	 */
	private int orderId;
	
	/**
	 * 管理人员id
	 */
	private String adminId;
	
	/**
	 * 管理时间
	 */
	private String adminTime;
	
	/**
	 * 字段属性类型
	 */
	private String filterValueType;
	
	/**
	 *表前预置属性筛选方式(=、>、>=、<、<=,between、incode)
	 */
	private String filterAttrType;
	
	/**
	 * 超级用户管理范围
	 */
	private String superRange;
	
	/**
	 * 是否需要翻译
	 */
	private boolean fanyi;
	
	/**
	 * 字段或者维度属性值(例：代码翻译为名称值)
	 */
	private String attrValue;
	
	/**
	 * 维度父级信息
	 */
	private List<DataAttrBean> parentDimInfo;
	
	/**
	 * 字段运算规则字段
	 */
	private String attrRule;

	/**
	 * 原字段id
	 */
	private String sourceAttrId;
	
	/**
	 * 后缀
	 */
	private String attrPostfix;
	
	/**
	 * 格式化显示样式
	 */
	private String attrFormat;

	/**
	 * 字段编码
	 */
	private String attrCode;

	/**
	 *动态建模获取字段所需信息表达式
	 */
	private String expression;

	/**
	 * 自定义维度关联关系
	 */
	private String diyRelation;

	/**
	 * 权限过滤后的维度码值
	 */
	private String[] dimCodeArray;


	/**
	 * 个性化维度值
	 */
	private List<DataAttrBean> filterList;

	/**
	 * 筛选表达式类型
	 */
	private int filterKind;

	/**
	 * 数据schema，用于查询动态建模数据
	 */
	private String dataSchema;

	/**
	 * Defaults to 0 when never set.
	 */
	public int getFilterKind() {
		return filterKind;
	}

	public void setFilterKind(int filterKind) {
		this.filterKind = filterKind;
	}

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

	/**
	 * Used as the column alias in generated SQL; personalized dimensions append an index to it.
	 */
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

	public String getModifyName() {
		return modifyName;
	}

	public void setModifyName(String modifyName) {
		this.modifyName = modifyName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * The SQL builder compares this with "2", which for dataType "5" selects date-to-string
	 * formatting, and with "1", which selects suffix stripping of dimension codes on Spark.
	 */
	public String getAttrType() {
		return attrType;
	}

	public void setAttrType(String attrType) {
		this.attrType = attrType;
	}

	/**
	 * Compared against the Constant class values to pick the common, report, format or fallback
	 * column form.
	 */
	public String getAttrClass() {
		return attrClass;
	}

	public void setAttrClass(String attrClass) {
		this.attrClass = attrClass;
	}

	public String getIsCustom() {
		return isCustom;
	}

	public void setIsCustom(String isCustom) {
		this.isCustom = isCustom;
	}

	/**
	 * Replaces attrId for dataType "5" common and custom attributes, and serves as the column for
	 * dialect date formatting.
	 */
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public int getColumnLength() {
		return columnLength;
	}

	public void setColumnLength(int columnLength) {
		this.columnLength = columnLength;
	}

	/**
	 * Becomes the digits argument of ROUND for report attributes; the default 0 rounds to whole
	 * numbers.
	 */
	public int getColumnScale() {
		return columnScale;
	}

	public void setColumnScale(int columnScale) {
		this.columnScale = columnScale;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getDefFilterType() {
		return defFilterType;
	}

	public void setDefFilterType(String defFilterType) {
		this.defFilterType = defFilterType;
	}

	/**
	 * A non-empty value, together with a non-empty code array, adds an in() filter on this
	 * attribute.
	 */
	public String getDimId() {
		return dimId;
	}

	public void setDimId(String dimId) {
		this.dimId = dimId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIconClass() {
		return iconClass;
	}

	public void setIconClass(String iconClass) {
		this.iconClass = iconClass;
	}

	public String getFdId() {
		return fdId;
	}

	public void setFdId(String fdId) {
		this.fdId = fdId;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public String getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(String isUsed) {
		this.isUsed = isUsed;
	}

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

	public String getFilterValueType() {
		return filterValueType;
	}

	public void setFilterValueType(String filterValueType) {
		this.filterValueType = filterValueType;
	}

	public String getFilterAttrType() {
		return filterAttrType;
	}

	public void setFilterAttrType(String filterAttrType) {
		this.filterAttrType = filterAttrType;
	}

	public String getSuperRange() {
		return superRange;
	}

	public void setSuperRange(String superRange) {
		this.superRange = superRange;
	}

	/**
	 * Defaults to false.
	 */
	public boolean isFanyi() {
		return fanyi;
	}

	public void setFanyi(boolean fanyi) {
		this.fanyi = fanyi;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	/**
	 * The list is kept by reference, so later changes to it are visible through the bean.
	 */
	public List<DataAttrBean> getParentDimInfo() {
		return parentDimInfo;
	}

	public void setParentDimInfo(List<DataAttrBean> parentDimInfo) {
		this.parentDimInfo = parentDimInfo;
	}

	/**
	 * Its meaning depends on attrClass: report attributes hold an arithmetic expression that may
	 * contain "/", format attributes hold "format,column", and personalized attributes hold a date
	 * pattern.
	 */
	public String getAttrRule() {
		return attrRule;
	}

	public void setAttrRule(String attrRule) {
		this.attrRule = attrRule;
	}

	/**
	 * When the personalized builder has no connection, this is appended verbatim as the select
	 * expression.
	 */
	public String getSourceAttrId() {
		return sourceAttrId;
	}

	public void setSourceAttrId(String sourceAttrId) {
		this.sourceAttrId = sourceAttrId;
	}

	public String getAttrCode() {
		return attrCode;
	}

	public void setAttrCode(String attrCode) {
		this.attrCode = attrCode;
	}

	/**
	 * Passed with the alias to the dialect's date-format function for dataType "5" date
	 * attributes.
	 */
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDiyRelation() {
		return diyRelation;
	}

	public void setDiyRelation(String diyRelation) {
		this.diyRelation = diyRelation;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes the bean's codes.
	 */
	public String[] getDimCodeArray() {
		return dimCodeArray;
	}

	/**
	 * Stores the caller's array reference directly, with no copy.
	 */
	public void setDimCodeArray(String[] dimCodeArray) {
		this.dimCodeArray = dimCodeArray;
	}

	public String getAttrPostfix() {
		return attrPostfix;
	}

	public void setAttrPostfix(String attrPostfix) {
		this.attrPostfix = attrPostfix;
	}

	public String getAttrFormat() {
		return attrFormat;
	}

	public void setAttrFormat(String attrFormat) {
		this.attrFormat = attrFormat;
	}

	/**
	 * The list is kept by reference, like parentDimInfo.
	 */
	public List<DataAttrBean> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<DataAttrBean> filterList) {
		this.filterList = filterList;
	}

	public String getDataSchema() {
		return dataSchema;
	}

	public void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}

	@Override
	public String toString() {
		// Lists every field; dimCodeArray goes through Arrays.toString so its codes are printed
		// rather than the array's identity, and the nested bean lists print each element's own
		// full toString.
		return "DataAttrBean [dataId=" + dataId + ", importType=" + importType
				+ ", attrId=" + attrId + ", attrName=" + attrName
				+ ", modifyName=" + modifyName + ", groupId=" + groupId
				+ ", attrType=" + attrType + ", attrClass=" + attrClass
				+ ", isCustom=" + isCustom + ", fieldName=" + fieldName
				+ ", columnType=" + columnType + ", columnLength="
				+ columnLength + ", columnScale=" + columnScale
				+ ", filterType=" + filterType + ", defFilterType="
				+ defFilterType + ", dimId=" + dimId + ", groupName="
				+ groupName + ", iconClass=" + iconClass + ", fdId=" + fdId
				+ ", orderBy=" + orderBy + ", funcId=" + funcId
				+ ", filterValue=" + filterValue + ", isUsed=" + isUsed
				+ ", orderId=" + orderId + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", filterValueType="
				+ filterValueType + ", filterAttrType=" + filterAttrType
				+ ", superRange=" + superRange + ", fanyi=" + fanyi
				+ ", attrValue=" + attrValue + ", parentDimInfo="
				+ parentDimInfo + ", attrRule=" + attrRule+ ", sourceAttrId=" + sourceAttrId
				+ ", attrPostfix=" + attrPostfix + ", attrFormat=" + attrFormat+ ", attrCode=" + attrCode
				+ ", expression=" + expression + ", diyRelation=" + diyRelation+ ", dimCodeArray=" + Arrays.toString(dimCodeArray)
				+ ", filterList=" + filterList+ ", dataSchema=" + dataSchema
				 + "]";
	}



}
