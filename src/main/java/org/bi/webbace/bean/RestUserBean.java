/*
 * Plain mutable holder of a user's id and name, with no validation or defaults.
 */
package org.bi.webbace.bean;

/**
 * 项目人员bean（由项目人员REST服务返回）
 */
public class RestUserBean {
	//用户id
	private String userID;
	//用户名称
	private String userName;

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
