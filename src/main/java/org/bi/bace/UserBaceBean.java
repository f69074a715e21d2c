/*
 * Wraps only a user id, stored and returned as given.
 */
package org.bi.bace;

/**
 * 用户基础信息bean
 */
public class UserBaceBean {
	//用户id
	private String userId;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
