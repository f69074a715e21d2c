package org.bi.platform.service.resmanage.bean;

/**
 * User data authority: one user may see one value code of one dimension. Fields above the
 * 以下不参与字段映射 marker are stored; userIds and dimIds below it hold several ids as a quoted
 * SQL list ('a','b'), and dimValueCodes holds codes joined with ",".
 */
public class AuthorityBean {
	//用户id
	private String userId;
	//维度id
	private String dimId;
	//维度值编码
	private String dimValueCode;
	//企业id
	private String companyId;
	//修改人
	private String adminId;
	//修改时间
	private String adminTime;
	
	//------以下不参与字段映射
	//用户名称
	private String userName;
	//维度名称
	private String dimName;
	//维度值名称，多个用"，"连接
	private String dimValueNames;
	//多个用户id
	private String userIds;
	//多个维度id
	private String dimIds;
	//多个维度值编码，用","分隔
	private String dimValueCodes;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	public String getDimValueCode() {
		return dimValueCode;
	}
	public void setDimValueCode(String dimValueCode) {
		this.dimValueCode = dimValueCode;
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
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDimName() {
		return dimName;
	}
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
	public String getDimValueNames() {
		return dimValueNames;
	}
	public void setDimValueNames(String dimValueNames) {
		this.dimValueNames = dimValueNames;
	}
	public String getUserIds() {
		return userIds;
	}
	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}
	public String getDimIds() {
		return dimIds;
	}
	public void setDimIds(String dimIds) {
		this.dimIds = dimIds;
	}
	public String getDimValueCodes() {
		return dimValueCodes;
	}
	public void setDimValueCodes(String dimValueCodes) {
		this.dimValueCodes = dimValueCodes;
	}
	@Override
	public String toString() {
		return "AuthorityBean [userId=" + userId + ", dimId=" + dimId + ", dimValueCode=" + dimValueCode
				+ ", companyId=" + companyId + ", adminId=" + adminId + ", adminTime=" + adminTime + ", userName=" + userName
				+ ", dimName=" + dimName + ", dimValueNames=" + dimValueNames + ", userIds=" + userIds + ", dimIds=" + dimIds
				+ ", dimValueCodes=" + dimValueCodes + "]";
	}
}
