/*
 * Wraps one earlier password of a user, stored and returned as the same string.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 用户历史密码bean
 */
public class UserPwdHisBean {
	//历史密码
	private String userPassword;

	public String getUserPassword() {
		return userPassword;
	}
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
}
