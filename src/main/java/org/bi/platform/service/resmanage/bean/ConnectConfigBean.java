/*
 * Describes one data table as a mutable bean: where it lives, how it is stored and shared, and its
 * audit fields. It also holds per-column details as arrays (typeArr, titleArr, columnTypeArr,
 * fieldArr, filterArr, lengthArr, scaleArr) and as String lists. The fields after the marker
 * comment carry working state for an import, such as whether the table exists, an error text and
 * the import state. Every setter stores its argument as given, so the arrays and lists are shared
 * with the caller. The bean never derives columnNum from the arrays or checks it against them.
 * insertList lets one bean carry a batch of others.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.Arrays;
import java.util.List;

public class ConnectConfigBean {
	//数据表id
	private String dataId;
	//表名
	private String dataTable;
	//中文名称
	private String dataName;
	//数据库id
	private String dbId;
	//表别名，所谓别名表就是在ods层表别名
	private String tableAlias;
	//表达式
	private String dateFieldId;
	//表类型
	private String tableType;
	//表是否分表存储：Y,分表；N,不分表
	private String tablesStorage;
	//分表时间字段
	private String storageField;
	//表示分表数据获取所用最小时间参数默认值
	private String storageSql;
	//存储所在数据库
	private String etlDbId;
	//表达式
	private String tableTimeSql;
	//表达式
	private String tableTime;
	//表描述
	private String tableDesc;
	//分类id
	private String classifyId;
	//删除标识
	private String delFlag;
	//是否可修改
	private String modifyFlag;
	//创建者
	private String createId;
	//创建者名字
	private String createName;
	//创建时间
	private String createTime;
	//修改人
	private String adminId;
	//修改时间
	private String adminTime;
	//数据数据源类型：txt,xls,xlsx,csv等文件格式来源代表
    private String dataType;
    //是否共享1为共享，0为不共享
    private String isShare;
    
	//字段数量
	private  int columnNum; 
	//字段类型数组
	private String[] typeArr;
	//字段名字数组
	private String[] titleArr;
	//字段数据类型
	private String[] columnTypeArr;
	//字段id
	private String[] fieldArr;
	//查询类型
	private String[] filterArr;
	//字段数据长度
	private int[] lengthArr; 
	//小数点位数
	private int[] scaleArr; 
	//使用单位id列表，多个单位用逗号隔开
	private String companyId;
//  ----以下不参与字段映射，不携带到表上
	//一页显示的表个数
	private String pageTableNum;
	
	/**
	 * These five lists have String elements, so any lengths or scales kept here are text, unlike
	 * the int arrays lengthArr and scaleArr. Nothing ties their sizes to each other, to the arrays
	 * or to columnNum.
	 */
	private  List<String> commentsList;
	private  List<String> dataTypeList;
	private  List<String> dataLengthList;
	private  List<String> columnScaleList;
	private  List<String> columnNameList;
	//表名在数据库中是否存在
	private  boolean checkFlag;
	
	/**
	 * Has no note. It stays null unless a caller sets it, and the bean never fills it in.
	 */
	private String errInfo;
	
	/**
	 * Kept apart from dataTable: setting one leaves the other unchanged.
	 */
	private String tableName;
	
	//数据库名字
	private  String dbName;
	//0,新建表；1，处理添加表
	private String importStateType;
	
	//标签名字
	private String classifyName;
	
	//以下字段不参考携带表
	private List<ConnectConfigBean> insertList;
	/**
	 * A String flag with no note. Its values are neither limited nor checked here.
	 */
	private String interfaceFlag;
	
	/**
	 * Primitive int, 0 until set. proId below is a plain String that toString leaves out.
	 */
	private int hitCount;
	private String proId;
	
	public String getTableAlias() {
		return tableAlias;
	}
	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}
	public String getDateFieldId() {
		return dateFieldId;
	}
	public void setDateFieldId(String dateFieldId) {
		this.dateFieldId = dateFieldId;
	}
	public String getTableType() {
		return tableType;
	}
	public void setTableType(String tableType) {
		this.tableType = tableType;
	}
	/**
	 * Stored as a free String. The Y/N values in the field's note are not enforced by the setter,
	 * and null is accepted.
	 */
	public String getTablesStorage() {
		return tablesStorage;
	}

	public void setTablesStorage(String tablesStorage) {
		this.tablesStorage = tablesStorage;
	}

	
	public String getStorageField() {
		return storageField;
	}

	public void setStorageField(String storageField) {
		this.storageField = storageField;
	}
	
	public String getTableTimeSql() {
		return tableTimeSql;
	}
	public void setTableTimeSql(String tableTimeSql) {
		this.tableTimeSql = tableTimeSql;
	}
	public String getTableTime() {
		return tableTime;
	}
	public void setTableTime(String tableTime) {
		this.tableTime = tableTime;
	}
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
	/**
	 * Also a free String. The 1/0 meaning in the field's note is not checked here, so any value,
	 * including null, is kept.
	 */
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
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getTableDesc() {
		return tableDesc;
	}
	public void setTableDesc(String tableDesc) {
		this.tableDesc = tableDesc;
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
	 * Set on its own. The bean neither counts the elements of typeArr and the other column arrays
	 * nor checks them against this number.
	 */
	public int getColumnNum() {
		return columnNum;
	}
	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}
	/**
	 * Returns the stored array itself. Changes to it through the result, or through the array
	 * passed to the setter, show up in this bean.
	 */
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
	/**
	 * lengthArr and scaleArr are int arrays, so their elements are numbers, unlike the String
	 * lists declared further up. The arrays themselves are null until set.
	 */
	public int[] getLengthArr() {
		return lengthArr;
	}
	public void setLengthArr(int[] lengthArr) {
		this.lengthArr = lengthArr;
	}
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
	 * A primitive boolean read through isCheckFlag, which bean introspection maps to the property
	 * checkFlag. It reads false until set.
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
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	
	/**
	 * A String, not a number. Any value passes through unchecked, not only the two codes named in
	 * the field's note.
	 */
	public String getImportStateType() {
		return importStateType;
	}
	public void setImportStateType(String importStateType) {
		this.importStateType = importStateType;
	}
	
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
	/**
	 * Holds further beans of the same type by reference and starts null, so a caller must check it
	 * before iterating.
	 */
	public List<ConnectConfigBean> getInsertList() {
		return insertList;
	}
	public void setInsertList(List<ConnectConfigBean> insertList) {
		this.insertList = insertList;
	}
	public String getInterfaceFlag() {
		return interfaceFlag;
	}

	public void setInterfaceFlag(String interfaceFlag) {
		this.interfaceFlag = interfaceFlag;
	}
	
	public String getStorageSql() {
		return storageSql;
	}

	public void setStorageSql(String storageSql) {
		this.storageSql = storageSql;
	}

	public String getEtlDbId() {
		return etlDbId;
	}

	public void setEtlDbId(String etlDbId) {
		this.etlDbId = etlDbId;
	}

	/**
	 * Returns 0 when never set, the same as an explicit count of 0.
	 */
	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}
	public String getProId() {
		return proId;
	}
	public void setProId(String proId) {
		this.proId = proId;
	}
	/**
	 * Arrays are printed through Arrays.toString, so their elements appear, or "null" when an
	 * array is unset. Lists and insertList use their own toString, and each nested bean prints all
	 * of its fields, so a batch can give very long output. proId does not appear in the text.
	 */
	@Override
	public String toString() {
		return "ConnectConfigBean [dataId=" + dataId + ", dataTable=" + dataTable + ", dataName=" + dataName
				+ ", dbId=" + dbId + ", tableAlias=" + tableAlias + ", dateFieldId=" + dateFieldId + ", tableType="
				+ tableType + ", tablesStorage=" + tablesStorage + ", storageField=" + storageField + ", storageSql="
				+ storageSql + ", etlDbId=" + etlDbId + ", tableTimeSql=" + tableTimeSql + ", tableTime=" + tableTime
				+ ", tableDesc=" + tableDesc + ", classifyId=" + classifyId + ", classifyName=" + classifyName
				+ ", hitCount=" + hitCount + ", delFlag=" + delFlag + ", modifyFlag=" + modifyFlag + ", createId="
				+ createId + ", createName=" + createName + ", createTime=" + createTime + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", dataType=" + dataType + ", isShare=" + isShare + ", columnNum="
				+ columnNum + ", typeArr=" + Arrays.toString(typeArr) + ", titleArr=" + Arrays.toString(titleArr)
				+ ", columnTypeArr=" + Arrays.toString(columnTypeArr) + ", fieldArr=" + Arrays.toString(fieldArr)
				+ ", filterArr=" + Arrays.toString(filterArr) + ", lengthArr=" + Arrays.toString(lengthArr)
				+ ", scaleArr=" + Arrays.toString(scaleArr) + ", companyId=" + companyId + ", pageTableNum="
				+ pageTableNum + ", commentsList=" + commentsList + ", dataTypeList=" + dataTypeList
				+ ", dataLengthList=" + dataLengthList + ", columnScaleList=" + columnScaleList + ", columnNameList="
				+ columnNameList + ", checkFlag=" + checkFlag + ", errInfo=" + errInfo + ", tableName=" + tableName
				+ ", dbName=" + dbName + ", importStateType=" + importStateType + ", classifyId=" + classifyId
				+ ", classifyName=" + classifyName + ", insertList=" + insertList + ", interfaceFlag=" + interfaceFlag
				+ "]";
	}
	
}
