/*
 * A node in an attribute-group tree: each group has an id, a name, its parent group id and a list
 * of child groups of the same type, so a whole tree can be held from its top node. It has only
 * getters and setters, and nothing here keeps parentGroupId and childList consistent.
 */
package org.bi.platform.service.dataview.bean;

import java.util.List;

/**
 * 属性分组信息bean
 */
public class GroupInfoBean {
	/**
	 * 分组id
	 */
	private String groupId;
	
	/**
	 * 分组名称
	 */
	private String groupName;
	
	/**
	 * 上级分组id(顶级为root)
	 */
	private String parentGroupId;
	
	/**
	 * 下级分组
	 */
	private List<GroupInfoBean> childList;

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
	public String getParentGroupId() {
		return parentGroupId;
	}
	public void setParentGroupId(String parentGroupId) {
		this.parentGroupId = parentGroupId;
	}
	public List<GroupInfoBean> getChildList() {
		return childList;
	}
	public void setChildList(List<GroupInfoBean> childList) {
		this.childList = childList;
	}
}
