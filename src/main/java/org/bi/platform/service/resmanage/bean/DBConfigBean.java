/*
 * Carries one source database's connection settings, plus three query-only filters: companyId,
 * userID and proIdList. Every value is a String with no checks. dbType, dbDriver, interfaceFlag
 * and the times hold whatever text the caller stores, and the bean never checks that the driver
 * fits the type.
 */
package org.bi.platform.service.resmanage.bean;

/**
 * Connection settings of one source database, plus the query filters used when listing them.
 * Fields above the 以下不参与字段映射 marker are stored. toString leaves out dbPassword, because
 * the bean is written to the log.
 */
public class DBConfigBean {
	//数据库id
	private String dbId;
	//数据库名称
	private String dbName;
	//数据库类型：oracle、mysql、postgresql、spark等
	private String dbType;
	//驱动类
	private String dbDriver;
	//连接串
	private String dbUrl;
	//用户名
	private String dbUser;
	//密码
	private String dbPassword;
	//描述
	private String dbDesc;
	//别名
	private String dbAlias;
	//模式名
	private String dbSchema;
	//存储空间
	private String dbSpace;
	//接口标识：普通、DACP、数据配置
	private String interfaceFlag;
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
	//企业id，查询条件
	private String companyId;
	//当前用户id，查询条件
	private String userID;
	//项目id列表，多个用逗号隔开并带引号
	private String proIdList;

	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public String getDbDriver() {
		return dbDriver;
	}
	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}
	public String getDbUrl() {
		return dbUrl;
	}
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	public String getDbUser() {
		return dbUser;
	}
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	/**
	 * Returns the password exactly as stored, unmasked. toString is the only member here that
	 * leaves it out.
	 */
	public String getDbPassword() {
		return dbPassword;
	}
	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	public String getDbDesc() {
		return dbDesc;
	}
	public void setDbDesc(String dbDesc) {
		this.dbDesc = dbDesc;
	}
	public String getDbAlias() {
		return dbAlias;
	}
	public void setDbAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}
	public String getDbSchema() {
		return dbSchema;
	}
	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}
	public String getDbSpace() {
		return dbSpace;
	}
	public void setDbSpace(String dbSpace) {
		this.dbSpace = dbSpace;
	}
	public String getInterfaceFlag() {
		return interfaceFlag;
	}
	public void setInterfaceFlag(String interfaceFlag) {
		this.interfaceFlag = interfaceFlag;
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
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	/**
	 * The bean property derived from getUserID/setUserID is "userID", not the "userId" used by the
	 * other beans in this package. Any mapper or JSON key meant to fill this filter must use that
	 * spelling.
	 */
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	/**
	 * A comma-separated list with each id already in quotes, as the field comment describes. The
	 * bean neither builds nor escapes it, so the caller must supply it ready to use.
	 */
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	@Override
	public String toString() {
		// Prints the 19 other fields in declaration order, dbUrl and dbUser included.
		return "DBConfigBean [dbId=" + dbId + ", dbName=" + dbName + ", dbType=" + dbType + ", dbDriver=" + dbDriver
				+ ", dbUrl=" + dbUrl + ", dbUser=" + dbUser + ", dbDesc=" + dbDesc + ", dbAlias=" + dbAlias
				+ ", dbSchema=" + dbSchema + ", dbSpace=" + dbSpace + ", interfaceFlag=" + interfaceFlag + ", proId=" + proId
				+ ", createId=" + createId + ", createTime=" + createTime + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", companyId=" + companyId + ", userID=" + userID + ", proIdList=" + proIdList
				+ "]";
	}
}
