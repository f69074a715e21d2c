/*
 * Keeps a lazily created singleton map from upper-cased function code to page URL without query
 * string, read from the platform database through MybatisDao. getIntance retries the load on every
 * call until one load succeeds; after that, the map changes only when refreshValidateUrlMap runs.
 * A refresh swaps in a new unmodifiable map, so readers never see a half-filled one.
 */
package org.bi.webbace.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.webbace.util.mybatis.MybatisDao;

/**
 * 需要功能权限校验的请求地址：功能编码 -> 功能页面地址，从平台库 func_info 读入
 */
public class RequestUrlUtil {

	private static final Logger logger = LogManager.getLogger(RequestUrlUtil.class);

	/**
	 * Created once, under the lock of the synchronized getIntance.
	 */
	private static RequestUrlUtil instance;

	/** 功能编码（大写） -> 页面地址（不含查询串） */
	private volatile Map<String, String> validateUrlMap = Collections.emptyMap();

	/** 是否已从库中读入过 */
	private volatile boolean loaded = false;

	private RequestUrlUtil() {
	}

	/**
	 * 取唯一实例，第一次取时从库中读入地址表
	 */
	public static synchronized RequestUrlUtil getIntance() {
		if (null == instance) {
			instance = new RequestUrlUtil();
		}
		// If the DAO was not ready or the query failed, loaded stays false, so the next call tries
		// again.
		if (!instance.loaded) {
			instance.refreshValidateUrlMap();
		}
		return instance;
	}

	/**
	 * 从平台库重新读入地址表；读取失败时保留原表
	 */
	@SuppressWarnings("unchecked")
	public void refreshValidateUrlMap() {
		MybatisDao dao = MybatisDao.getDAO();
		if (null == dao) {
			logger.error("MybatisDao is not created yet, validate url map not loaded");
			return;
		}
		try {
			List<Map<String, Object>> rows = dao.selectList("RequestUrlMapper.queryValidateUrlList");
			Map<String, String> urlMap = new HashMap<String, String>();
			for (Map<String, Object> row : rows) {
				Object funcId = row.get("funcId");
				Object pageUrl = row.get("pageUrl");
				if (null == funcId || null == pageUrl) {
					continue;
				}
				String url = pageUrl.toString().trim();
				// For example, "/report/view?type=1" is stored as "/report/view", the same form
				// LoginInterceptor compares request paths against.
				int tagIndex = url.indexOf("?");
				if (tagIndex >= 0) {
					url = url.substring(0, tagIndex);
				}
				// Codes that coincide after trimming and upper-casing keep the URL of the last
				// such row.
				urlMap.put(funcId.toString().trim().toUpperCase(), url);
			}
			validateUrlMap = Collections.unmodifiableMap(urlMap);
			loaded = true;
			logger.info("validate url map loaded: " + urlMap.size() + " functions");
		} catch (RuntimeException e) {
			logger.error("validate url map can't be loaded", e);
		}
	}

	/**
	 * 功能编码（大写） -> 页面地址
	 */
	public Map<String, String> getValidateUrlMap() {
		return validateUrlMap;
	}
}
