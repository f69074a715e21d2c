/*
 * Runs before each intercepted handler. A request whose session has no logged-in user is
 * redirected to the login page. Otherwise the request path, minus its last segment, is looked up
 * among the page URLs of RequestUrlUtil's function table. A listed page passes only if the
 * session's function-right map holds at least one function code mapped to that URL.
 */
package org.bi.webbace.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bi.webbace.bean.UserSessionBean;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 登录与功能权限拦截（spring-context.xml 中注册）：
 * 未登录访问平台时转到登录页；访问需要校验的功能页面（RequestUrlUtil）而会话中没有该功能权限时转到无权限页
 */
public class LoginInterceptor implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		if (null == userSessBean) {
			response.sendRedirect(request.getContextPath() + "/platform/login/index");
			return false;
		}
		// 功能页面的地址为 page_url + "/" + 功能ID，按 page_url 找功能，不看最后一段；同一地址的功能有其一即可
		String path = request.getRequestURI().substring(request.getContextPath().length());
		// For example, URI "/bi/report/view/F01" under context "/bi" gives path "/report/view/F01"
		// and pageUrl "/report/view".
		String pageUrl = path.substring(0, path.lastIndexOf('/'));
		boolean validated = false;
		for (Map.Entry<String, String> entry : RequestUrlUtil.getIntance().getValidateUrlMap().entrySet()) {
			if (pageUrl.equals(entry.getValue())) {
				validated = true;
				if (userSessBean.getFuncRightMap().containsKey(entry.getKey())) {
					return true;
				}
			}
		}
		// Only a page that is listed in the table but granted through none of the user's functions
		// is forwarded to the no-right page; unlisted pages pass through.
		if (validated) {
			request.getRequestDispatcher("/WEB-INF/501.jsp").forward(request, response);
			return false;
		}
		return true;
	}
}
