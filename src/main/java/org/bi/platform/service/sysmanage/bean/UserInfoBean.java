/*
 * Mutable form object for creating and editing a user and for changing the user's phone number.
 * Identity, contact, department, job and company fields sit beside adminId and adminTime for the
 * acting operator. An old/new mobile pair carries the number change. All fields are strings with
 * plain accessors and no validation.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 用户管理bean（新增、修改用户及更换手机号）
 */
public class UserInfoBean {
	//用户id
	private String userId;
	//用户名称
	private String userName;
	//密码
	private String userPassword;
	//手机号
	private String mobileNum;
	//邮箱
	private String email;
	//部门id
	private String depId;
	//部门名称
	private String depName;
	//职务id
	private String jobIds;
	//职务名称
	private String jobName;
	//企业id
	private String companyId;
	//操作人
	private String adminId;
	//操作时间
	private String adminTime;
	//原手机号
	private String oldMobile;
	//新手机号
	private String newMobile;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPassword() {
		return userPassword;
	}
	/**
	 * The password is held exactly as the caller supplies it; nothing here hashes or masks it.
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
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
	public String getJobIds() {
		return jobIds;
	}
	/**
	 * Despite the plural name, this is a single String. How several ids might be joined inside it
	 * is not fixed by this class.
	 */
	public void setJobIds(String jobIds) {
		this.jobIds = jobIds;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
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
	public String getOldMobile() {
		return oldMobile;
	}
	/**
	 * oldMobile and newMobile sit alongside mobileNum. This class keeps all three independent and
	 * never syncs them, so callers must set whichever ones an operation reads.
	 */
	public void setOldMobile(String oldMobile) {
		this.oldMobile = oldMobile;
	}
	public String getNewMobile() {
		return newMobile;
	}
	public void setNewMobile(String newMobile) {
		this.newMobile = newMobile;
	}
}
