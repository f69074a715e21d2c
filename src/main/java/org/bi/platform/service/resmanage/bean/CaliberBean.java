/*
 * Plain mutable bean holding a caliber's id, name, description, audit fields and product ids, with
 * no logic beyond accessors and toString.
 */
package org.bi.platform.service.resmanage.bean;

public class CaliberBean {

	private String caliberId;
	private String caliberName;
	private String caliberDesc;
	private String adminId;
	private String adminTime;
	private String proId;
	/**
	 * proId holds a single id, while proIdList holds several ids in one String. Splitting that
	 * String is left to callers.
	 */
	private String proIdList;
	//新增产品ID时使用
	public String getProId() {
		return proId;
	}
	public void setProId(String proId) {
		this.proId = proId;
	}
	//查询产品ID集合时使用
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	public String getCaliberId() {
		return caliberId;
	}
	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}
	public String getCaliberName() {
		return caliberName;
	}
	public void setCaliberName(String caliberName) {
		this.caliberName = caliberName;
	}
	public String getCaliberDesc() {
		return caliberDesc;
	}
	public void setCaliberDesc(String caliberDesc) {
		this.caliberDesc = caliberDesc;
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
	 * Prints caliberId, caliberName, caliberDesc, adminId and adminTime. proId and proIdList do
	 * not appear in the output.
	 */
	@Override
	public String toString() {
		return "CaliberBean [caliberId=" + caliberId + ", caliberName=" + caliberName + ", caliberDesc=" + caliberDesc
				+ ", adminId=" + adminId + ", adminTime=" + adminTime + "]";
	}
	
}
