/*
 * Serves both as a stored top-up record and as a query form. The id, company, amount and time
 * describe one recharge, while the start and end times hold a search range. adminId and adminTime
 * record who made the change and when.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 企业充值记录bean。payMoney以分保存（元×100），payMoneyStr是页面输入的元。
 */
public class RechargeBean {
	//充值id
	private String rechargeId;
	//企业id
	private String companyId;
	//充值金额，单位分
	private int payMoney;
	//页面输入的充值金额，单位元
	private String payMoneyStr;
	//充值时间
	private String rechargeTime;
	//查询开始时间
	private String rechargeStartTime;
	//查询结束时间
	private String rechargeEndTime;
	//操作人
	private String adminId;
	//操作时间
	private String adminTime;

	public String getRechargeId() {
		return rechargeId;
	}
	public void setRechargeId(String rechargeId) {
		this.rechargeId = rechargeId;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public int getPayMoney() {
		return payMoney;
	}
	/**
	 * Takes cents, not yuan, and nothing in this class converts from payMoneyStr. For example,
	 * 12.50 yuan must arrive as 1250. Being an int, the value tops out at 2147483647 cents, about
	 * 21.47 million yuan.
	 */
	public void setPayMoney(int payMoney) {
		this.payMoney = payMoney;
	}
	public String getPayMoneyStr() {
		return payMoneyStr;
	}
	/**
	 * Kept as raw page text, so it may be empty or non-numeric until parsed elsewhere.
	 */
	public void setPayMoneyStr(String payMoneyStr) {
		this.payMoneyStr = payMoneyStr;
	}
	public String getRechargeTime() {
		return rechargeTime;
	}
	public void setRechargeTime(String rechargeTime) {
		this.rechargeTime = rechargeTime;
	}
	public String getRechargeStartTime() {
		return rechargeStartTime;
	}
	public void setRechargeStartTime(String rechargeStartTime) {
		this.rechargeStartTime = rechargeStartTime;
	}
	public String getRechargeEndTime() {
		return rechargeEndTime;
	}
	public void setRechargeEndTime(String rechargeEndTime) {
		this.rechargeEndTime = rechargeEndTime;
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
