/*
 * Mutable holder for one company's profile, storage quota, account figures, skin, logo and last
 * admin edit. Getters and setters pass values through unchanged, with no validation.
 */
package org.bi.platform.bean;

/**
 * 企业信息bean
 */
public class CompanyBean {
	//企业id
	private String companyId;
	//企业名称
	private String companyName;
	//企业类型
	private String companyType;
	//总存储空间(MB)
	private int allSpace;
	//已用存储空间(MB)
	private int usedSpace;
	//余额
	private String balance;
	//积分
	private String vantages;
	//皮肤
	private String skin;
	//企业logo图片
	private byte[] imageByte;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;

	/**
	 * Every field starts as null or 0 until its setter runs.
	 */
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
	public String getCompanyType() {
		return companyType;
	}
	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}
	/**
	 * Total and used space are stored exactly as given, and the bean keeps no relation between the
	 * two.
	 */
	public int getAllSpace() {
		return allSpace;
	}
	public void setAllSpace(int allSpace) {
		this.allSpace = allSpace;
	}
	public int getUsedSpace() {
		return usedSpace;
	}
	public void setUsedSpace(int usedSpace) {
		this.usedSpace = usedSpace;
	}
	/**
	 * Balance and points are kept as strings, so any numeric parsing is left to the callers.
	 */
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public String getVantages() {
		return vantages;
	}
	public void setVantages(String vantages) {
		this.vantages = vantages;
	}
	public String getSkin() {
		return skin;
	}
	public void setSkin(String skin) {
		this.skin = skin;
	}
	/**
	 * The logo array is stored and returned by reference, so a caller's changes to it show up in
	 * the bean.
	 */
	public byte[] getImageByte() {
		return imageByte;
	}
	public void setImageByte(byte[] imageByte) {
		this.imageByte = imageByte;
	}
	public String getAdminId() {
		return adminId;
	}
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	/**
	 * The modification time is a plain String, and no date format is enforced here.
	 */
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
}
