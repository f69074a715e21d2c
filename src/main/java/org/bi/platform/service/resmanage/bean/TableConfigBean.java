/*
 * Holds one data-table record as plain mutable state. The record covers identity and naming, split
 * and update schedule, storage location and audit fields, and per-column definitions kept both as
 * arrays and as string lists. It also holds working fields for a validity flag, an error message
 * and generated create SQL. Each private field has one plain getter and setter that store or
 * return the value with no checks, defaults or copying, so arrays and lists are shared by
 * reference with whoever set them. insertList lets one bean carry a batch of further beans, and
 * toString dumps every field, nested beans included.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.Arrays;
import java.util.List;

public class TableConfigBean {
    private String dataId;// id
    private String dataTable;

    /**
     * The pageTableNum and companyId accessors sit here although both fields are declared far
     * below near the column lists; Java resolves fields by name, so declaration order does not
     * matter to these methods.
     */
    public String getPageTableNum() {
		return pageTableNum;
	}

	public void setPageTableNum(String pageTableNum) {
		this.pageTableNum = pageTableNum;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
    private String isShare;//是否共享

    public String getIsShare() {
		return isShare;
	}

	public void setIsShare(String isShare) {
		this.isShare = isShare;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getDataTable() {
		return dataTable;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getSplitType() {
		return splitType;
	}

	public void setSplitType(String splitType) {
		this.splitType = splitType;
	}

	public String getUpdatePeriod() {
		return updatePeriod;
	}

	public void setUpdatePeriod(String updatePeriod) {
		this.updatePeriod = updatePeriod;
	}

	public String getNextUpdateTime() {
		return nextUpdateTime;
	}

	public void setNextUpdateTime(String nextUpdateTime) {
		this.nextUpdateTime = nextUpdateTime;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	/**
	 * recordNum, dataNum, storageSpace and columnNum are primitive ints, so a bean whose setter
	 * was never called reports 0 rather than null, and a real zero looks the same as an unset
	 * value.
	 */
	public int getRecordNum() {
		return recordNum;
	}

	public void setRecordNum(int recordNum) {
		this.recordNum = recordNum;
	}

	public String getTableDesc() {
		return tableDesc;
	}

	public void setTableDesc(String tableDesc) {
		this.tableDesc = tableDesc;
	}

	public String getImportState() {
		return importState;
	}

	public void setImportState(String importState) {
		this.importState = importState;
	}

	public int getStorageSpace() {
		return storageSpace;
	}

	public void setStorageSpace(int storageSpace) {
		this.storageSpace = storageSpace;
	}

	public String getStorageDBId() {
		return storageDBId;
	}

	public void setStorageDBId(String storageDBId) {
		this.storageDBId = storageDBId;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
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

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public String getDelFlag() {
		return delFlag;
	}

	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}

	public String getSplitPostfix() {
		return splitPostfix;
	}

	public void setSplitPostfix(String splitPostfix) {
		this.splitPostfix = splitPostfix;
	}

	public String getModifyFlag() {
		return modifyFlag;
	}

	public void setModifyFlag(String modifyFlag) {
		this.modifyFlag = modifyFlag;
	}
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Apart from the int counts, these descriptive fields are all Strings, so times, periods,
	 * flags and states are kept exactly as the caller's text with no parsing or format check here.
	 */
	private String dataName;// 名称
    private String splitType;// 分表类型(按年分，按月分)
    private String updatePeriod;// 更新周期
    private String nextUpdateTime;// 下次更新时间
    private String dbId;// 存储数据库
    private int dataNum;// 数据量
    private String tableDesc;// 表信息
    private String importState;// 入库状态
    private int storageSpace;// 存储空间大小 
    private String storageDBId;// 存储Id
    private int recordNum;// 记录个数
    private String storageType;// 存储类型
    private String lastUpdateTime;// 上次更新时间
    private String createId;// 创建者id
    private String createTime;// 创建时间
    private String adminId;// 管理者Id
    private String adminTime;// 管理时间
    private String createName;// 创建人名字
    private String delFlag;// 删除标志
    private String splitPostfix;// 分表后缀
    private String modifyFlag;// 修改标志
    private String dataType;// 数据类型
    public int getDataNum() {
		return dataNum;
	}

	public void setDataNum(int dataNum) {
		this.dataNum = dataNum;
	}

	/**
	 * columnNum is stored apart from the arrays below, and no setter compares it with their
	 * lengths: a count of 3 next to a 2-element fieldArr is kept as given.
	 */
	private int columnNum;// 字段数量 
    /**
     * The per-column arrays are assigned and returned as the same array objects. Writing an
     * element through a getter's result therefore changes this bean, and later changes to an array
     * passed to a setter show up here too.
     */
    private String[] typeArr;// 属性分类集合
    private String[] titleArr;// 字段名称集合
    private String[] columnTypeArr;// 属性类型集合
    private String[] fieldArr;// 字段英文名集合
    private String[] filterArr;// 字段筛选条件集合
    /**
     * lengthArr and scaleArr are int arrays, while the list fields further down keep lengths and
     * scales as Strings; converting between the two forms is left to callers.
     */
    private int[] lengthArr;// 字段长度集合
    
    public int getColumnNum() {
		return columnNum;
	}

	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}

	public String[] getTypeArr() {
		return typeArr;
	}

	public void setTypeArr(String[] typeArr) {
		this.typeArr = typeArr;
	}

	public String[] getTitleArr() {
		return titleArr;
	}

	public void setTitleArr(String[] titleArr) {
		this.titleArr = titleArr;
	}

	public String[] getColumnTypeArr() {
		return columnTypeArr;
	}

	public void setColumnTypeArr(String[] columnTypeArr) {
		this.columnTypeArr = columnTypeArr;
	}

	public String[] getFieldArr() {
		return fieldArr;
	}

	public void setFieldArr(String[] fieldArr) {
		this.fieldArr = fieldArr;
	}

	public String[] getFilterArr() {
		return filterArr;
	}

	public void setFilterArr(String[] filterArr) {
		this.filterArr = filterArr;
	}

	public int[] getLengthArr() {
		return lengthArr;
	}

	public void setLengthArr(int[] lengthArr) {
		this.lengthArr = lengthArr;
	}
	
    /**
     * pageTableNum is a String even though it holds a count, so any arithmetic on it needs parsing
     * by the caller, and empty or non-numeric text is stored without complaint.
     */
    private String companyId;// 多公司
	private String pageTableNum;// 页面输入的表个数
	public List<String> getCommentsList() {
		return commentsList;
	}

	public void setCommentsList(List<String> commentsList) {
		this.commentsList = commentsList;
	}

	public List<String> getDataTypeList() {
		return dataTypeList;
	}

	public void setDataTypeList(List<String> dataTypeList) {
		this.dataTypeList = dataTypeList;
	}

	public List<String> getDataLengthList() {
		return dataLengthList;
	}

	public void setDataLengthList(List<String> dataLengthList) {
		this.dataLengthList = dataLengthList;
	}

	public List<String> getColumnScaleList() {
		return columnScaleList;
	}

	public void setColumnScaleList(List<String> columnScaleList) {
		this.columnScaleList = columnScaleList;
	}

	public List<String> getColumnNameList() {
		return columnNameList;
	}

	public void setColumnNameList(List<String> columnNameList) {
		this.columnNameList = columnNameList;
	}
	/**
	 * These lists hold column metadata as Strings. The setters keep the caller's list object, so
	 * adding to or clearing it elsewhere changes what the getters return; nothing keeps the five
	 * lists the same length.
	 */
	private List<String> commentsList;//  BOSMR_HIVE查询表所有字段的信息注释
	private List<String> dataTypeList;//  BOSMR_HIVE查询表所有字段的信息字段类型
	private List<String> dataLengthList;//  BOSMR_HIVE查询表所有字段的信息字段长度
	private List<String> columnScaleList;//  BOSMR_ORACLE查询表所有字段的信息长度
	private List<String> columnNameList;// BOSMR_ORACLE查询表所有字段的信息字段名称

	/**
	 * checkFlag is a primitive boolean, so a new bean starts as false until setCheckFlag is
	 * called, while errInfo, createSql and valuesStr start as null.
	 */
	private boolean checkFlag;// 不合法
	private String errInfo;// 异常信息
	private String createSql;// create建表sql
	private String valuesStr;// Values的xsql节点

	/**
	 * The boolean getter uses the is prefix, which JavaBeans introspection recognises, so tools
	 * reading bean properties see this as the property checkFlag.
	 */
	public boolean isCheckFlag() {
		return checkFlag;
	}

	public void setCheckFlag(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public String getCreateSql() {
		return createSql;
	}

	public void setCreateSql(String createSql) {
		this.createSql = createSql;
	}

	public String getValuesStr() {
		return valuesStr;
	}

	public void setValuesStr(String valuesStr) {
		this.valuesStr = valuesStr;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int[] getScaleArr() {
		return scaleArr;
	}

	public void setScaleArr(int[] scaleArr) {
		this.scaleArr = scaleArr;
	}

	/**
	 * tableName is a separate field from dataTable, and nothing here keeps the two in step;
	 * setting one leaves the other unchanged.
	 */
	private String tableName;// 表名
	private int[] scaleArr;// 字段长度集合
    private String dbName;//数据库名称
    private String importStateType;//导入状态类型
	private String classifyId;
	private String classifyName;

	public String getClassifyId() {
		return classifyId;
	}

	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}

	public String getClassifyName() {
		return classifyName;
	}

	public void setClassifyName(String classifyName) {
		this.classifyName = classifyName;
	}

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getImportStateType() {
        return importStateType;
    }

    public void setImportStateType(String importStateType) {
        this.importStateType = importStateType;
    }

    /**
     * insertList holds further TableConfigBean instances so one bean can carry a batch. The list
     * is kept by reference, and each element can hold its own insertList.
     */
    private List<TableConfigBean> insertList;// 插入列表

	public List<TableConfigBean> getInsertList() {
		return insertList;
	}

	public void setInsertList(List<TableConfigBean> insertList) {
		this.insertList = insertList;
	}

	/**
	 * 是否为接口表
	 */
	private String interfaceFlag;

	public String getInterfaceFlag() {
		return interfaceFlag;
	}

	public void setInterfaceFlag(String interfaceFlag) {
		this.interfaceFlag = interfaceFlag;
	}

	@Override
	public String toString() {
		// Concatenates every field into one bracketed line. Null references print as the text
		// null, and arrays go through Arrays.toString so their contents appear: a lengthArr of
		// {10, 20} prints as [10, 20], and a null array prints as null. Lists use their own
		// toString, which prints each insertList element through this same method, nested batches
		// included.
		return "TableConfigBean [dataId=" + dataId + ", dataTable=" + dataTable
				+ ", dataName=" + dataName + ", splitType=" + splitType
				+ ", splitPostfix=" + splitPostfix + ", updatePeriod="
				+ updatePeriod + ", nextUpdateTime=" + nextUpdateTime
				+ ", dbId=" + dbId + ", dataNum=" + dataNum
				+ ", tableDesc=" + tableDesc + ", importState="
				+ importState + ", storageSpace=" + storageSpace
				+ ", storageDBId=" + storageDBId + ", recordNum=" + recordNum
				+ ", storageType=" + storageType + ", lastUpdateTime="
				+ lastUpdateTime + ", delFlag=" + delFlag + ", modifyFlag="
				+ modifyFlag + ", createId=" + createId + ", createName="
				+ createName + ", createTime=" + createTime
				+ ", adminId=" + adminId + ", adminTime=" + adminTime
				+ ", dataType=" + dataType + ", isShare=" + isShare
				+ ", columnNum=" + columnNum + ", typeArr="
				+ Arrays.toString(typeArr) + ", titleArr="
				+ Arrays.toString(titleArr) + ", columnTypeArr="
				+ Arrays.toString(columnTypeArr) + ", fieldArr="
				+ Arrays.toString(fieldArr) + ", filterArr="
				+ Arrays.toString(filterArr) + ", lengthArr="
				+ Arrays.toString(lengthArr) + ", scaleArr="
				+ Arrays.toString(scaleArr) + ", companyId=" + companyId
				+ ", pageTableNum=" + pageTableNum + ", commentsList="
				+ commentsList + ", dataTypeList=" + dataTypeList
				+ ", dataLengthList=" + dataLengthList + ", columnScaleList="
				+ columnScaleList + ", columnNameList=" + columnNameList
				+ ", checkFlag=" + checkFlag
				+ ", errInfo=" + errInfo + ", createSql=" + createSql
				+ ", valuesStr=" + valuesStr + ", tableName=" + tableName
				+ ", dbName=" + dbName
				+ ", importStateType=" + importStateType + ", classifyId="
				+ classifyId + ", classifyName=" + classifyName
				+ ", insertList=" + insertList + ", interfaceFlag="
				+ interfaceFlag + "]";
	}

	
}
