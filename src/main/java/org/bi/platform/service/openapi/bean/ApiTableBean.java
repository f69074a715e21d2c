/*
 * Plain data holder for one API-backed table record, with twenty-four fields and a getter and
 * setter for each. Values pass through unchanged and nothing is checked or converted, so the class
 * keeps no rules of its own. The trailing comments pair each field with an upper-case column name.
 * toString is the only method that reads all fields together.
 */
package org.bi.platform.service.openapi.bean;

public class ApiTableBean {



	/**
	 * Every field except hitCount is a String, so ids, counts, times and flags all arrive as text.
	 * Any parsing, numeric comparison or format check has to happen in the code that reads them.
	 */
	private String serviceApiId;//  SERVICE_API_ID
	private String dataId;//    DATA_ID
	private String updatePeriod;// UPDATE_PERIOD
	/**
	 * No date format is enforced here. Comparing two such time values as strings gives the right
	 * order only if both use the same fixed-width layout.
	 */
	private String nextUpdateTime;//NEXT_UPDATE_TIME
	/**
	 * dataNum and recordNum are both kept as text, so an empty string and a missing value stay
	 * distinct from zero and from each other.
	 */
	private String dataNum;// DATA_NUM
	private String tableDesc;// TABLE_DESC
	private String importState;//IMPORT_STATE
	private String storageDbId;// STORAGE_DB_ID
	private String recordNum;// RECORD_NUM
	private String storageType;// STORAGE_TYPE
	private String classifyId;// CLASSIFY_ID
	private String lastUpdateTime;// LAST_UPDATE_TIME
	/**
	 * No default is assigned, so a record built without calling setDelFlag carries null here, not
	 * any flag value.
	 */
	private String delFlag;// DEL_FLAG
	private String createId;// CREATE_ID
	private String createTime;// CREATE_TIME
	private String adminId;// ADMIN_ID
	private String adminTime;//ADMIN_TIME
	private String dataTable;//DATA_TABLE
	/**
	 * hitCount is the only primitive field. It starts at 0 when never set, so an unset count
	 * cannot be told apart from a real zero count.
	 */
	private int hitCount;//HIT_COUNT
	private String serviceName;//SERVICE_NAME
	private String serviceUrl;//SERVICE_URL
	private String methodName;//METHOD_NAME
	/**
	 * Kept as one string, and this class does no splitting or parsing of its contents.
	 */
	private String paramStr;//PARAM_STR
	private String createName;//create_name
	public String getServiceApiId() {
		return serviceApiId;
	}
	/**
	 * No setter trims, validates or rejects input, so null and empty strings are stored exactly as
	 * given.
	 */
	public void setServiceApiId(String serviceApiId) {
		this.serviceApiId = serviceApiId;
	}
	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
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
	public String getDataNum() {
		return dataNum;
	}
	public void setDataNum(String dataNum) {
		this.dataNum = dataNum;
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
	public String getStorageDbId() {
		return storageDbId;
	}
	public void setStorageDbId(String storageDbId) {
		this.storageDbId = storageDbId;
	}
	public String getRecordNum() {
		return recordNum;
	}
	public void setRecordNum(String recordNum) {
		this.recordNum = recordNum;
	}
	public String getStorageType() {
		return storageType;
	}
	public void setStorageType(String storageType) {
		this.storageType = storageType;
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
	public String getDataTable() {
		return dataTable;
	}
	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}
	/**
	 * Returns the primitive value directly, so callers never need a null check here, unlike the
	 * String getters.
	 */
	public int getHitCount() {
		return hitCount;
	}
	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getParamStr() {
		return paramStr;
	}
	public void setParamStr(String paramStr) {
		this.paramStr = paramStr;
	}
	public String getCreateName() {
		return createName;
	}
	public void setCreateName(String createName) {
		this.createName = createName;
	}
	@Override
	public String toString() {
		// Prints every field in declaration order, including hitCount as a number. A null field
		// prints as the word null, so log output shows which fields were never set.
		return "ApiTableBean [serviceApiId=" + serviceApiId + ", dataId=" + dataId + ", updatePeriod=" + updatePeriod
				+ ", nextUpdateTime=" + nextUpdateTime + ", dataNum=" + dataNum + ", tableDesc=" + tableDesc
				+ ", importState=" + importState + ", storageDbId=" + storageDbId + ", recordNum=" + recordNum
				+ ", storageType=" + storageType + ", classifyId=" + classifyId + ", lastUpdateTime=" + lastUpdateTime
				+ ", delFlag=" + delFlag + ", createId=" + createId + ", createTime=" + createTime + ", adminId="
				+ adminId + ", adminTime=" + adminTime + ", dataTable=" + dataTable + ", hitCount=" + hitCount
				+ ", serviceName=" + serviceName + ", serviceUrl=" + serviceUrl + ", methodName=" + methodName
				+ ", paramStr=" + paramStr + ", createName=" + createName + "]";
	}
	
	
	
	
	

}
