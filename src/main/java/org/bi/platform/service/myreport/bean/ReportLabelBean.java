/*
 * Carries one report label: its id, name and description, plus who changed it last and when. Every
 * field is a plain String with a bare getter and setter, so no value is checked, trimmed or
 * defaulted.
 */
package org.bi.platform.service.myreport.bean;

/**
 * 报表标签bean
 */
public class ReportLabelBean {
	//标签id
	private String labelId;
	//标签名称
	private String labelName;
	//标签描述
	private String labelDesc;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;

	public String getLabelId() {
		return labelId;
	}
	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}
	public String getLabelName() {
		return labelName;
	}
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
	public String getLabelDesc() {
		return labelDesc;
	}
	public void setLabelDesc(String labelDesc) {
		this.labelDesc = labelDesc;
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
}
