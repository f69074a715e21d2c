/*
 * Carries one file data set along with everything built while loading it: stored columns, list
 * filters and source switches, plus per-column metadata arrays with the generated table name,
 * CREATE SQL, VALUES text and check result. All state lives in plain fields behind getters and
 * setters with no checks. The per-column arrays, columnNum and the column-name string are set
 * separately, so nothing in the class keeps their lengths or contents in step. toString prints
 * every field and uses Arrays.toString for the seven arrays.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.Arrays;

/**
 * Configuration of one uploaded file data set, plus the per-column arrays and check results used
 * while the file is read into a temporary table, and the filters of the data lists. Fields above the
 * 以下不参与字段映射 marker are stored. Arrays are stored by reference and are null until set.
 */
public class FileConfigBean {
	//数据id
	private String dataId;
	//数据名称；查询时为"%名称%"或""
	private String dataName;
	//文件后缀
	private String fileSuffix;
	//数据描述
	private String tableDesc;
	//入库状态
	private String importState;
	//存储空间大小
	private int storageSpace;
	//存储数据库id
	private String storageDBId;
	//记录个数
	private int recordNum;
	//分类id
	private String classifyId;
	//上次更新时间
	private String lastUpdateTime;
	//删除标识
	private String delFlag;
	//企业id
	private String companyId;
	//创建者
	private String createId;
	//创建时间
	private String createTime;
	//修改人
	private String adminId;
	//修改时间
	private String adminTime;
	
	//------以下不参与字段映射
	//创建人名字
	private String createName;
	//数据类型：1文件、2数据表、3数据连接、4openApi
	private String dataType;
	//上传文件临时路径
	private String filePath;
	//修改类型
	private String modType;
	//导入状态类型
	private String importStateType;
	//页码
	private String pageFileNum;
	//项目id列表
	private String proIdList;
	//多个分类id，带引号
	private String classifyIds;
	//多个更新周期，带引号
	private String updataIds;
	//排序方式
	private String orderType;
	//是否查询文件：1是
	private String fileSource;
	//是否查询数据表：1是
	private String dbSource;
	//是否查询openApi：1是
	private String apiSource;
	//是否查询数据连接：1是
	private String linkSource;
	//数据表前是否加union：1是
	private String dbUnion;
	//openApi前是否加union：1是
	private String apiUnion;
	//数据连接前是否加union：1是
	private String linkUnion;
	//字段数量
	private int columnNum;
	//属性分类集合
	private String[] typeArr;
	//字段名称集合
	private String[] titleArr;
	//属性类型集合
	private String[] columnTypeArr;
	//字段英文名集合
	private String[] fieldArr;
	//字段筛选条件集合
	private String[] filterArr;
	//字段长度集合
	private int[] lengthArr;
	//小数位数集合
	private int[] scaleArr;
	//临时表名
	private String tableName;
	//临时表字段名，逗号隔开
	private String columnNames;
	//create建表sql
	private String createSql;
	//insert的values部分
	private String valuesStr;
	//文件校验是否通过
	private boolean checkFlag;
	//异常信息
	private String errInfo;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	/**
	 * One field serves as both the stored name and a list filter. The setter adds no % wildcards,
	 * so any pattern must be built before it is set, for example "%sales%" to match names
	 * containing sales.
	 */
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public String getFileSuffix() {
		return fileSuffix;
	}
	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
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
	/**
	 * storageSpace and recordNum are primitive ints, so a new bean reports 0 for both. The setters
	 * accept any int, including negatives, and the range ends at Integer.MAX_VALUE (2147483647).
	 */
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
	public int getRecordNum() {
		return recordNum;
	}
	public void setRecordNum(int recordNum) {
		this.recordNum = recordNum;
	}
	public String getClassifyId() {
		return classifyId;
	}
	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public String getDelFlag() {
		return delFlag;
	}
	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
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
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getModType() {
		return modType;
	}
	public void setModType(String modType) {
		this.modType = modType;
	}
	public String getImportStateType() {
		return importStateType;
	}
	public void setImportStateType(String importStateType) {
		this.importStateType = importStateType;
	}
	public String getPageFileNum() {
		return pageFileNum;
	}
	public void setPageFileNum(String pageFileNum) {
		this.pageFileNum = pageFileNum;
	}
	/**
	 * proIdList, classifyIds and updataIds are single strings, not collections. They are returned
	 * exactly as set, with no splitting or quoting done here, so a two-id filter is one value such
	 * as 'a','b'.
	 */
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	public String getClassifyIds() {
		return classifyIds;
	}
	public void setClassifyIds(String classifyIds) {
		this.classifyIds = classifyIds;
	}
	public String getUpdataIds() {
		return updataIds;
	}
	public void setUpdataIds(String updataIds) {
		this.updataIds = updataIds;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	/**
	 * The four *Source switches and three *Union switches are independent strings. Each reads null
	 * until set, and this class does not relate one to another; for example, dbUnion can be "1"
	 * while dbSource is unset.
	 */
	public String getFileSource() {
		return fileSource;
	}
	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}
	public String getDbSource() {
		return dbSource;
	}
	public void setDbSource(String dbSource) {
		this.dbSource = dbSource;
	}
	public String getApiSource() {
		return apiSource;
	}
	public void setApiSource(String apiSource) {
		this.apiSource = apiSource;
	}
	public String getLinkSource() {
		return linkSource;
	}
	public void setLinkSource(String linkSource) {
		this.linkSource = linkSource;
	}
	public String getDbUnion() {
		return dbUnion;
	}
	public void setDbUnion(String dbUnion) {
		this.dbUnion = dbUnion;
	}
	public String getApiUnion() {
		return apiUnion;
	}
	public void setApiUnion(String apiUnion) {
		this.apiUnion = apiUnion;
	}
	public String getLinkUnion() {
		return linkUnion;
	}
	public void setLinkUnion(String linkUnion) {
		this.linkUnion = linkUnion;
	}
	/**
	 * columnNum is kept apart from the arrays' lengths. A bean with columnNum 3 and a four-element
	 * titleArr is accepted as is, so any code indexing by columnNum relies on the caller having
	 * set matching arrays.
	 */
	public int getColumnNum() {
		return columnNum;
	}
	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}
	public String[] getTypeArr() {
		return typeArr;
	}
	/**
	 * No copy is taken, so a write into the caller's array after this call, or into the array a
	 * getter returns, shows up in this bean. The same holds for the other six array setters.
	 */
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
	 * lengthArr and scaleArr hold primitive ints, so an entry can never be null. After new int[n],
	 * every length and scale starts at 0 until filled.
	 */
	public int[] getLengthArr() {
		return lengthArr;
	}
	public void setLengthArr(int[] lengthArr) {
		this.lengthArr = lengthArr;
	}
	public int[] getScaleArr() {
		return scaleArr;
	}
	public void setScaleArr(int[] scaleArr) {
		this.scaleArr = scaleArr;
	}
	/**
	 * The temporary table name is stored as given; this class does not quote it, check it, or tie
	 * it to columnNames.
	 */
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * The column names are one comma-separated string, not an array. Their count is not checked
	 * against columnNum or fieldArr here.
	 */
	public String getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}
	/**
	 * createSql and valuesStr hold whole SQL fragments as text, and toString prints both in full,
	 * so its output grows with the size of the VALUES text.
	 */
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
	/**
	 * checkFlag is a primitive boolean, so a new bean reads false until setCheckFlag(true) is
	 * called. A false flag with a null errInfo is therefore also what a bean that was never
	 * checked looks like.
	 */
	public boolean isCheckFlag() {
		return checkFlag;
	}
	public void setCheckFlag(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}
	/**
	 * errInfo is null until set and is not cleared when checkFlag changes, so a stale message
	 * stays until it is overwritten.
	 */
	public String getErrInfo() {
		return errInfo;
	}
	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}
	/**
	 * Arrays.toString prints null for an unset array and [a, b] for a set one, so the arrays show
	 * their contents rather than an identity hash.
	 */
	@Override
	public String toString() {
		return "FileConfigBean [dataId=" + dataId + ", dataName=" + dataName + ", fileSuffix=" + fileSuffix
				+ ", tableDesc=" + tableDesc + ", importState=" + importState + ", storageSpace=" + storageSpace
				+ ", storageDBId=" + storageDBId + ", recordNum=" + recordNum + ", classifyId=" + classifyId
				+ ", lastUpdateTime=" + lastUpdateTime + ", delFlag=" + delFlag + ", companyId=" + companyId
				+ ", createId=" + createId + ", createTime=" + createTime + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", createName=" + createName + ", dataType=" + dataType
				+ ", filePath=" + filePath + ", modType=" + modType + ", importStateType=" + importStateType
				+ ", pageFileNum=" + pageFileNum + ", proIdList=" + proIdList + ", classifyIds=" + classifyIds
				+ ", updataIds=" + updataIds + ", orderType=" + orderType + ", fileSource=" + fileSource
				+ ", dbSource=" + dbSource + ", apiSource=" + apiSource + ", linkSource=" + linkSource
				+ ", dbUnion=" + dbUnion + ", apiUnion=" + apiUnion + ", linkUnion=" + linkUnion + ", columnNum=" + columnNum
				+ ", typeArr=" + Arrays.toString(typeArr) + ", titleArr=" + Arrays.toString(titleArr)
				+ ", columnTypeArr=" + Arrays.toString(columnTypeArr) + ", fieldArr=" + Arrays.toString(fieldArr)
				+ ", filterArr=" + Arrays.toString(filterArr) + ", lengthArr=" + Arrays.toString(lengthArr)
				+ ", scaleArr=" + Arrays.toString(scaleArr) + ", tableName=" + tableName + ", columnNames=" + columnNames
				+ ", createSql=" + createSql + ", valuesStr=" + valuesStr + ", checkFlag=" + checkFlag
				+ ", errInfo=" + errInfo + "]";
	}
}
