/*
 * Holds where and when a user last signed in, as an IP string and a time string. The accessors do
 * no parsing or checks.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 用户最近一次登录信息bean
 */
public class UserLatelyLoginBean {
	//登录ip
	private String adminIp;
	//登录时间
	private String adminTime;

	public String getAdminIp() {
		return adminIp;
	}
	public void setAdminIp(String adminIp) {
		this.adminIp = adminIp;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
}
