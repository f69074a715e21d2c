/*
 * Holds one navigation node as a mutable JavaBean: stored columns plus the creator's name and two
 * tree-display values. Each is behind a getter and setter that keep the value unchanged, and
 * toString prints all fourteen fields in declaration order.
 */
package org.bi.platform.service.resmanage.bean;

/**
 * One navigation menu entry. Levels 1 and 2 are folders and level 3 is a report (naviId = report id).
 * naviCode is 18 characters: level-1 id, level-2 id and own id, 6 each. parentNaviId is null at
 * level 1; isLeaf is the string "true" or "false".
 */
public class NaviConfigBean {
	//导航id
	private String naviId;
	//导航名称
	private String naviName;
	//导航描述
	private String naviDesc;
	//导航层级
	private int naviLevel;
	//上级导航id
	private String parentNaviId;
	//导航编码
	private String naviCode;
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
	private String userName;
	//是否叶子节点："true"或"false"
	private String isLeaf;
	//树节点选中标识
	private int checkFlag;

	public String getNaviId() {
		return naviId;
	}
	public void setNaviId(String naviId) {
		this.naviId = naviId;
	}
	public String getNaviName() {
		return naviName;
	}
	public void setNaviName(String naviName) {
		this.naviName = naviName;
	}
	public String getNaviDesc() {
		return naviDesc;
	}
	public void setNaviDesc(String naviDesc) {
		this.naviDesc = naviDesc;
	}
	/**
	 * naviLevel is a primitive int that starts at 0, which is outside levels 1 to 3, so a bean
	 * whose level was never set shows 0.
	 */
	public int getNaviLevel() {
		return naviLevel;
	}
	public void setNaviLevel(int naviLevel) {
		this.naviLevel = naviLevel;
	}
	public String getParentNaviId() {
		return parentNaviId;
	}
	public void setParentNaviId(String parentNaviId) {
		this.parentNaviId = parentNaviId;
	}
	public String getNaviCode() {
		return naviCode;
	}
	/**
	 * The code is stored as given. Nothing here checks its length or whether its segments match
	 * naviLevel and parentNaviId, so whoever sets these fields must keep all three in step.
	 */
	public void setNaviCode(String naviCode) {
		this.naviCode = naviCode;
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
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * isLeaf is text, so callers compare it with "true" or "false" as strings, and a never-set
	 * value is null.
	 */
	public String getIsLeaf() {
		return isLeaf;
	}
	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}
	/**
	 * checkFlag is a primitive int and starts at 0 in a new bean.
	 */
	public int getCheckFlag() {
		return checkFlag;
	}
	public void setCheckFlag(int checkFlag) {
		this.checkFlag = checkFlag;
	}
	/**
	 * Unset Strings print as null, while naviLevel and checkFlag print 0.
	 */
	@Override
	public String toString() {
		return "NaviConfigBean [naviId=" + naviId + ", naviName=" + naviName + ", naviDesc=" + naviDesc
				+ ", naviLevel=" + naviLevel + ", parentNaviId=" + parentNaviId + ", naviCode=" + naviCode
				+ ", companyId=" + companyId + ", createId=" + createId + ", createTime=" + createTime
				+ ", adminId=" + adminId + ", adminTime=" + adminTime + ", userName=" + userName + ", isLeaf=" + isLeaf
				+ ", checkFlag=" + checkFlag + "]";
	}
}
