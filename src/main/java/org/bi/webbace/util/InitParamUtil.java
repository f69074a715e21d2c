/*
 * Holds process-wide runtime settings in public static fields, seeded with development defaults.
 * Spring overwrites them once when it hands the servlet context to this component. Other classes
 * read the fields directly, so any read made before that call sees the defaults.
 */
package org.bi.webbace.util;

import javax.servlet.ServletContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * 运行参数：web 应用启动时由 Spring 设置（ServletContextAware）
 */
@Component
public class InitParamUtil implements ServletContextAware {

	private static final Logger logger = LogManager.getLogger(InitParamUtil.class);

	/** 运行模式：product 为生产环境（要求验证码），其他为开发环境 */
	public static String RUN_MODE = "develop";
	/** web 应用的上下文路径，如 "/bi"（根应用为 ""） */
	public static String WEB_PATH = "";
	/** 静态资源的基础路径（上下文路径） */
	public static String RES_PATH = "";
	/** web 应用在文件系统中的路径 */
	public static String REAL_WEB_PATH = "";
	/** 报表 url 设置中导航链接的个数 */
	public static int URL_NAVIGATION_NUM = 5;
	/** 报表 url 设置中信息链接的个数 */
	public static int URL_INFO_NUM = 5;

	@Override
	public void setServletContext(ServletContext servletContext) {
		// A null context path or real path becomes "", so code that concatenates WEB_PATH,
		// RES_PATH or REAL_WEB_PATH never gets the text "null". getRealPath returns null when the
		// content is not available as a file path.
		String contextPath = servletContext.getContextPath();
		WEB_PATH = null == contextPath ? "" : contextPath;
		RES_PATH = WEB_PATH;
		String realPath = servletContext.getRealPath("/");
		REAL_WEB_PATH = null == realPath ? "" : realPath;
		RUN_MODE = DynamicParam.get("run.mode", "develop");
		// A setting that is not a number falls back to 5 through toInt; for example "abc" logs an
		// error and yields 5.
		URL_NAVIGATION_NUM = toInt(DynamicParam.get("url.navigation.num", "5"), 5);
		URL_INFO_NUM = toInt(DynamicParam.get("url.info.num", "5"), 5);
		logger.info("RUN_MODE=" + RUN_MODE + ", WEB_PATH=" + WEB_PATH + ", REAL_WEB_PATH=" + REAL_WEB_PATH);
	}

	/**
	 * Integer.parseInt also throws NumberFormatException on null, so a missing value yields the
	 * default as well.
	 */
	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			logger.error("not a number: " + value + ", " + defaultValue + " used");
			return defaultValue;
		}
	}
}
