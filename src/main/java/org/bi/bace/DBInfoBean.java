/*
 * Carries the connection and placement details of one database: driver class, JDBC address, user,
 * password and schema for opening connections, plus the owning company, a target table name and
 * the table-splitting settings. StorageDBUtil.getConnection reads the driver, address, user,
 * password and type, and createCompanyDB fills every connection field for a new company store. All
 * fields are plain Strings with no checks, so an unset bean holds null.
 */
package org.bi.bace;

/**
 * 数据库连接信息bean(企业存储库或外部数据源)
 */
public class DBInfoBean {
	//数据库id
	private String dbId;
	//数据库名称
	private String dbName;
	//数据库类型
	private String dbType;
	//驱动类
	private String dbDriver;
	//连接地址
	private String dbUrl;
	//用户名
	private String dbUser;
	//密码
	private String dbPassword;
	//模式名
	private String dbSchema;
	//企业id
	private String companyId;
	//连接的数据表名(分表时含$)
	private String dataTable;
	//分表方式(0不分表)
	private String tablesStorage;
	//分表字段关联SQL
	private String storageSql;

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
	public String getDbPassword() {
		return dbPassword;
	}
	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	public String getDbSchema() {
		return dbSchema;
	}
	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	/**
	 * DBUtil.getMaxTableSplit takes such a name, with its split marker passed as splitFlag, and
	 * returns the largest suffix found among the matching tables.
	 */
	public String getDataTable() {
		return dataTable;
	}
	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}
	public String getTablesStorage() {
		return tablesStorage;
	}
	public void setTablesStorage(String tablesStorage) {
		this.tablesStorage = tablesStorage;
	}
	public String getStorageSql() {
		return storageSql;
	}
	public void setStorageSql(String storageSql) {
		this.storageSql = storageSql;
	}
}
