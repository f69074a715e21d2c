/*
 * Stores, reads and removes the logged-in user's UserSessionBean as one session attribute. Reading
 * returns null for a null session or for any value that is not a UserSessionBean, and
 * LoginInterceptor treats null as not logged in.
 */
package org.bi.webbace.util;

import javax.servlet.http.HttpSession;

import org.bi.webbace.bean.UserSessionBean;

/**
 * 登录用户会话信息：UserSessionBean 保存为 HttpSession 属性
 */
public class SessionInfoUtil {

	/** 会话中保存登录用户信息的属性名 */
	public static final String USER_SESSION_KEY = "userSessBean";

	/**
	 * 取登录用户信息，未登录（或会话为空）时返回 null
	 */
	public static UserSessionBean getUserSessBean(HttpSession session) {
		if (null == session) {
			return null;
		}
		Object bean = session.getAttribute(USER_SESSION_KEY);
		// instanceof is false for null, so a missing attribute also returns null.
		if (bean instanceof UserSessionBean) {
			return (UserSessionBean) bean;
		}
		return null;
	}

	/**
	 * 保存登录用户信息
	 */
	public static void setUserSessBean(HttpSession session, UserSessionBean userSessBean) {
		session.setAttribute(USER_SESSION_KEY, userSessBean);
	}

	/**
	 * 清除登录用户信息（退出）
	 */
	public static void removeUserSessBean(HttpSession session) {
		session.removeAttribute(USER_SESSION_KEY);
	}
}
