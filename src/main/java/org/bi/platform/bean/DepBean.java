/*
 * Mutable holder for one node in a company's department tree: identity, parent link, depth, head
 * counts, leaf flag and an operation type. All accessors pass values through unchanged.
 */
package org.bi.platform.bean;

/**
 * 部门信息bean
 */
public class DepBean {
	//部门id
	private String depId;
	//部门名称
	private String depName;
	//部门描述
	private String depDesc;
	//部门层级(根部门为1)
	private int depDegree;
	//上级部门id
	private String parentDepId;
	//上级部门名称
	private String parentDepName;
	//企业id
	private String companyId;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;
	//管理员名称
	private String userName;
	//本部门人数
	private int userCount;
	//含下级部门的总人数
	private int allUserCount;
	//是否叶子节点
	private String isLeaf;
	//操作类型(新增/编辑)
	private String type;

	public String getDepId() {
		return depId;
	}
	public void setDepId(String depId) {
		this.depId = depId;
	}
	public String getDepName() {
		return depName;
	}
	public void setDepName(String depName) {
		this.depName = depName;
	}
	public String getDepDesc() {
		return depDesc;
	}
	public void setDepDesc(String depDesc) {
		this.depDesc = depDesc;
	}
	/**
	 * Depth defaults to 0, which is below the root level of 1, so an unset bean can be told apart
	 * from a root.
	 */
	public int getDepDegree() {
		return depDegree;
	}
	public void setDepDegree(int depDegree) {
		this.depDegree = depDegree;
	}
	/**
	 * Parent id and parent name are separate fields, and the bean does not keep them in step.
	 */
	public String getParentDepId() {
		return parentDepId;
	}
	public void setParentDepId(String parentDepId) {
		this.parentDepId = parentDepId;
	}
	public String getParentDepName() {
		return parentDepName;
	}
	public void setParentDepName(String parentDepName) {
		this.parentDepName = parentDepName;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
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
	/**
	 * userName is set independently of adminId, so nothing here ties the name to that id.
	 */
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * The own and total head counts are independent ints, and the bean does not derive one from
	 * the other.
	 */
	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
	public int getAllUserCount() {
		return allUserCount;
	}
	public void setAllUserCount(int allUserCount) {
		this.allUserCount = allUserCount;
	}
	/**
	 * The leaf flag is a String rather than a boolean, so how it is encoded is up to the callers.
	 */
	public String getIsLeaf() {
		return isLeaf;
	}
	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}
	/**
	 * type is a free String, and the bean does not restrict it to the two operations.
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
