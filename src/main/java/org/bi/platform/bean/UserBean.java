/*
 * Mutable holder for a user account and the request data around it: identity, password fields,
 * captcha, contacts, company and department links, jobs, a user id list, avatar, client details
 * and the last admin edit. Accessors pass values straight through, and nothing is checked, trimmed
 * or encoded.
 */
package org.bi.platform.bean;

/**
 * 用户信息bean
 */
public class UserBean {
	//用户id
	private String userID;
	//用户名称
	private String userName;
	//用户密码
	private String userPassword;
	//原密码
	private String oldPassword;
	//新密码
	private String newPassword;
	//验证码
	private String captcha;
	//手机号
	private String mobileNum;
	//邮箱
	private String email;
	//企业id
	private String companyId;
	//企业名称
	private String companyName;
	//企业标识(0个人 1企业)
	private String companyFlag;
	//部门id
	private String depId;
	//部门名称
	private String depName;
	//岗位id
	private String jobIds;
	//岗位名称
	private String jobName;
	//用户id列表
	private String userIds;
	//头像图片
	private byte[] imageByte;
	//登录ip
	private String ipAddress;
	//浏览器版本
	private String browserVersion;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * The password field holds whatever the caller sets, so whether it is plain or hashed depends
	 * on the code that fills it.
	 */
	public String getUserPassword() {
		return userPassword;
	}
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	/**
	 * Old and new password sit beside userPassword, so a single bean can carry a password change.
	 */
	public String getOldPassword() {
		return oldPassword;
	}
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	public String getNewPassword() {
		return newPassword;
	}
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
	/**
	 * The captcha is only carried here; the bean does no comparison.
	 */
	public String getCaptcha() {
		return captcha;
	}
	public void setCaptcha(String captcha) {
		this.captcha = captcha;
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
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * companyFlag is a String, so its 0 and 1 values are text rather than numbers.
	 */
	public String getCompanyFlag() {
		return companyFlag;
	}
	public void setCompanyFlag(String companyFlag) {
		this.companyFlag = companyFlag;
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
	/**
	 * jobIds is a single String, so any splitting is up to the caller.
	 */
	public String getJobIds() {
		return jobIds;
	}
	public void setJobIds(String jobIds) {
		this.jobIds = jobIds;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	/**
	 * userIds is also a single String, and the bean imposes no separator.
	 */
	public String getUserIds() {
		return userIds;
	}
	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}
	/**
	 * The avatar array is held by reference, so a caller's changes to it show up in the bean.
	 */
	public byte[] getImageByte() {
		return imageByte;
	}
	public void setImageByte(byte[] imageByte) {
		this.imageByte = imageByte;
	}
	/**
	 * The client IP and browser version are stored exactly as given.
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getBrowserVersion() {
		return browserVersion;
	}
	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}
	/**
	 * Both admin fields are plain Strings, with no format enforced.
	 */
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
}
