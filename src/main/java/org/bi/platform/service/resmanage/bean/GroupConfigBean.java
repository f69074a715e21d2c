/*
 * Holds one group node as a mutable JavaBean: stored columns plus the creator's name, tree-display
 * values and id-list filters. Each is behind a getter and setter that keep the value unchanged,
 * and the class checks nothing, including whether groupLevel agrees with the depth implied by
 * parentGroupId.
 */
package org.bi.platform.service.resmanage.bean;

/**
 * One attribute group (分组) of the group tree. parentGroupId is null for a root group; isLeaf is the
 * string "true" or "false". groupIds holds several ids as a quoted SQL list.
 */
public class GroupConfigBean {
	//分组id
	private String groupId;
	//分组名称
	private String groupName;
	//分组描述
	private String groupDesc;
	//上级分组id
	private String parentGroupId;
	//分组层级
	private int groupLevel;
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
	//创建人名字
	private String userName;
	//是否叶子节点："true"或"false"
	private String isLeaf;
	//树节点选中标识
	private int checkFlag;
	//多个分组id，带引号
	private String groupIds;
	//项目id列表，带引号
	private String proIdList;

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupDesc() {
		return groupDesc;
	}
	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}
	public String getParentGroupId() {
		return parentGroupId;
	}
	public void setParentGroupId(String parentGroupId) {
		this.parentGroupId = parentGroupId;
	}
	/**
	 * groupLevel is a primitive int, so a new bean reads 0 until it is set, and the setter accepts
	 * any int.
	 */
	public int getGroupLevel() {
		return groupLevel;
	}
	public void setGroupLevel(int groupLevel) {
		this.groupLevel = groupLevel;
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
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * isLeaf is a String, so getIsLeaf returns text and bean-style mappers see a property named
	 * isLeaf. Compare it with "true" rather than treating it as a boolean; a never-set value is
	 * null.
	 */
	public String getIsLeaf() {
		return isLeaf;
	}
	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}
	/**
	 * This checkFlag is an int, unlike FileConfigBean's boolean one, and it starts at 0 in a new
	 * bean.
	 */
	public int getCheckFlag() {
		return checkFlag;
	}
	public void setCheckFlag(int checkFlag) {
		this.checkFlag = checkFlag;
	}
	/**
	 * groupIds and proIdList are returned exactly as set. An id list is one pre-quoted string such
	 * as 'g1','g2', not a collection, and this class does no splitting.
	 */
	public String getGroupIds() {
		return groupIds;
	}
	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	/**
	 * Prints all fifteen fields in declaration order; groupLevel and checkFlag show 0 when never
	 * set.
	 */
	@Override
	public String toString() {
		return "GroupConfigBean [groupId=" + groupId + ", groupName=" + groupName + ", groupDesc=" + groupDesc
				+ ", parentGroupId=" + parentGroupId + ", groupLevel=" + groupLevel + ", proId=" + proId
				+ ", createId=" + createId + ", createTime=" + createTime + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", userName=" + userName + ", isLeaf=" + isLeaf + ", checkFlag=" + checkFlag
				+ ", groupIds=" + groupIds + ", proIdList=" + proIdList + "]";
	}
}
