package org.bi.platform.service.resmanage.bean;

import java.util.List;

/**
 * Sharing of one data set with one user. insertList carries a batch of these beans for one insert;
 * it stays null until set.
 */
public class DataShare {
	//数据id
	private String dataId;
	//用户id
	private String userId;
	//修改人
	private String adminId;
	//修改时间
	private String adminTime;
	
	//------以下不参与字段映射
	//企业id
	private String companyId;
	//多个用户id，用逗号隔开
	private String userIds;
	//批量插入列表
	private List<DataShare> insertList;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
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
	public String getUserIds() {
		return userIds;
	}
	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}
	public List<DataShare> getInsertList() {
		return insertList;
	}
	public void setInsertList(List<DataShare> insertList) {
		this.insertList = insertList;
	}
	@Override
	public String toString() {
		return "DataShare [dataId=" + dataId + ", userId=" + userId + ", adminId=" + adminId
				+ ", adminTime=" + adminTime + ", companyId=" + companyId + ", userIds=" + userIds
				+ ", insertList=" + insertList + "]";
	}
}
