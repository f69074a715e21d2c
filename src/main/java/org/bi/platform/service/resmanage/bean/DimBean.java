/*
 * Carries one dimension between layers as a mutable JavaBean. Each field has a getter and setter
 * that store and return the value as given, with no checks, conversions or derived values, so any
 * rule about which fields belong together is kept by the callers. Stored columns, display names,
 * permission values and list filters all share one object, and toString prints every one of them
 * in declaration order.
 */
package org.bi.platform.service.resmanage.bean;

/**
 * One dimension and the fields used to build, list and check it. Fields above the
 * 以下不参与字段映射 marker are stored. createType says where the values come from: 1 input,
 * 2 a data set (dataId + the *Attr columns), 3 a SQL (dbId + dimSql).
 */
public class DimBean {
	//维度id
	private String dimId;
	//维度名称
	private String dimName;
	//维度描述
	private String dimDesc;
	//上级维度id
	private String parentDimId;
	//创建方式：1录入、2数据、3SQL
	private String createType;
	//数据id
	private String dataId;
	//导入类型：1文件、2数据表、3数据连接
	private String importType;
	//最后更新时间
	private String lastUpdateTime;
	//编码字段
	private String dimCodeAttr;
	//名称字段
	private String dimLabelAttr;
	//上级编码字段
	private String parentCodeAttr;
	//排序字段
	private String dimOrderAttr;
	//数据库id
	private String dbId;
	//维度SQL
	private String dimSql;
	//企业id
	private String companyId;
	//所属项目id
	private String proId;
	//创建者
	private String createId;
	//创建时间
	private String createTime;
	//修改人
	private String adminId;
	//修改时间
	private String adminTime;
	
	//------以下不参与字段映射
	//数据名称
	private String dataName;
	//数据库名称
	private String dbName;
	//编码字段名称
	private String dimCodeName;
	//名称字段名称
	private String dimLabelName;
	//上级编码字段名称
	private String parentCodeName;
	//排序字段名称
	private String dimOrderName;
	//上级维度名称，多级用" -> "连接
	private String parentDimName;
	//当前用户职务
	private String jobId;
	//是否显示操作按钮：1显示、0不显示
	private String operFlag;
	//项目id列表，带引号，可为""
	private String proIdList;
	//是否超级管理员
	private boolean superAdmin;

	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	public String getDimName() {
		return dimName;
	}
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
	public String getDimDesc() {
		return dimDesc;
	}
	public void setDimDesc(String dimDesc) {
		this.dimDesc = dimDesc;
	}
	/**
	 * The parent id is stored as given and is not compared with dimId or looked up here, so the
	 * tree shape depends entirely on what callers set.
	 */
	public String getParentDimId() {
		return parentDimId;
	}
	public void setParentDimId(String parentDimId) {
		this.parentDimId = parentDimId;
	}
	/**
	 * The creation mode is a String, so callers compare it as text, and a new bean returns null
	 * until the setter is called.
	 */
	public String getCreateType() {
		return createType;
	}
	/**
	 * Setting the mode does not clear the fields that belong to the other modes. A bean switched
	 * from one mode to another still carries its old dataId, *Attr or dbId/dimSql values until
	 * those are set to null as well.
	 */
	public void setCreateType(String createType) {
		this.createType = createType;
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
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	/**
	 * The *Attr getters return column ids, while the matching *Name getters further down return
	 * display names. The two are set separately, so nothing here keeps a name in step with its id.
	 */
	public String getDimCodeAttr() {
		return dimCodeAttr;
	}
	public void setDimCodeAttr(String dimCodeAttr) {
		this.dimCodeAttr = dimCodeAttr;
	}
	public String getDimLabelAttr() {
		return dimLabelAttr;
	}
	public void setDimLabelAttr(String dimLabelAttr) {
		this.dimLabelAttr = dimLabelAttr;
	}
	public String getParentCodeAttr() {
		return parentCodeAttr;
	}
	public void setParentCodeAttr(String parentCodeAttr) {
		this.parentCodeAttr = parentCodeAttr;
	}
	public String getDimOrderAttr() {
		return dimOrderAttr;
	}
	public void setDimOrderAttr(String dimOrderAttr) {
		this.dimOrderAttr = dimOrderAttr;
	}
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	/**
	 * Returns the SQL text exactly as stored; this class does not parse, trim or check it.
	 */
	public String getDimSql() {
		return dimSql;
	}
	public void setDimSql(String dimSql) {
		this.dimSql = dimSql;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getProId() {
		return proId;
	}
	public void setProId(String proId) {
		this.proId = proId;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	/**
	 * Times are plain strings in whatever format the caller used, so sorting them as text matches
	 * time order only if every value has the same fixed-width layout.
	 */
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
	public String getDimCodeName() {
		return dimCodeName;
	}
	public void setDimCodeName(String dimCodeName) {
		this.dimCodeName = dimCodeName;
	}
	public String getDimLabelName() {
		return dimLabelName;
	}
	public void setDimLabelName(String dimLabelName) {
		this.dimLabelName = dimLabelName;
	}
	public String getParentCodeName() {
		return parentCodeName;
	}
	public void setParentCodeName(String parentCodeName) {
		this.parentCodeName = parentCodeName;
	}
	public String getDimOrderName() {
		return dimOrderName;
	}
	public void setDimOrderName(String dimOrderName) {
		this.dimOrderName = dimOrderName;
	}
	/**
	 * Returns the stored path text as it was set; this class neither builds the joined name nor
	 * splits it on its separator.
	 */
	public String getParentDimName() {
		return parentDimName;
	}
	public void setParentDimName(String parentDimName) {
		this.parentDimName = parentDimName;
	}
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	/**
	 * The flag is text, so "1" and "0" must be compared as strings, and a never-set flag reads
	 * null, which equals neither.
	 */
	public String getOperFlag() {
		return operFlag;
	}
	public void setOperFlag(String operFlag) {
		this.operFlag = operFlag;
	}
	/**
	 * The project filter is one string, not a collection; it is returned unchanged and never
	 * parsed into separate ids here.
	 */
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	/**
	 * A primitive boolean, so a new bean reads false until setSuperAdmin(true) is called, with no
	 * unset state like the String flags have.
	 */
	public boolean isSuperAdmin() {
		return superAdmin;
	}
	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}
	/**
	 * Prints all 31 fields in declaration order, stored columns first. Unset Strings appear as
	 * null, and dimSql is printed in full, however long it is.
	 */
	@Override
	public String toString() {
		return "DimBean [dimId=" + dimId + ", dimName=" + dimName + ", dimDesc=" + dimDesc
				+ ", parentDimId=" + parentDimId + ", createType=" + createType + ", dataId=" + dataId
				+ ", importType=" + importType + ", lastUpdateTime=" + lastUpdateTime + ", dimCodeAttr=" + dimCodeAttr
				+ ", dimLabelAttr=" + dimLabelAttr + ", parentCodeAttr=" + parentCodeAttr + ", dimOrderAttr=" + dimOrderAttr
				+ ", dbId=" + dbId + ", dimSql=" + dimSql + ", companyId=" + companyId + ", proId=" + proId
				+ ", createId=" + createId + ", createTime=" + createTime + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", dataName=" + dataName + ", dbName=" + dbName
				+ ", dimCodeName=" + dimCodeName + ", dimLabelName=" + dimLabelName + ", parentCodeName=" + parentCodeName
				+ ", dimOrderName=" + dimOrderName + ", parentDimName=" + parentDimName + ", jobId=" + jobId
				+ ", operFlag=" + operFlag + ", proIdList=" + proIdList + ", superAdmin=" + superAdmin + "]";
	}
}
