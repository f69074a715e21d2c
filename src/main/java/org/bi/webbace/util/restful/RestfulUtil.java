/*
 * Calls a project REST service whose base URL comes from project.rest.url. Each call builds base +
 * path + ?projectId=..., fetches the body as a String with GET and parses it as JSON. The staff
 * call maps array elements to RestUserBean and lets request and parse errors propagate. The
 * data-source call returns the parsed JSON as it is and turns any error into null.
 */
package org.bi.webbace.util.restful;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;
import org.bi.webbace.bean.RestUserBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 项目 REST 服务：项目人员、项目数据源。
 * 服务地址为设置项 project.rest.url，人员为 {url}/staff?projectId=..，数据源为 {url}/db-source?projectId=..；
 * 应答为 JSON 数组，或 data 属性为数组的 JSON 对象。
 */
public class RestfulUtil {

	private static final Logger logger = LogManager.getLogger(RestfulUtil.class);

	/** 项目人员 */
	private static final String STAFF_PATH = "/staff";
	/** 项目数据源 */
	private static final String DB_SOURCE_PATH = "/db-source";

	/**
	 * 查询项目的人员（用户编码、用户名）；未设置服务地址时返回空列表
	 *
	 * @param template RestTemplate
	 * @param projectId 项目编码
	 * @return 人员列表
	 */
	public static List<RestUserBean> getStaffByProject(RestTemplate template, String projectId) {
		List<RestUserBean> userList = new ArrayList<RestUserBean>();
		URI uri = buildUri(STAFF_PATH, projectId);
		if (null == uri) {
			logger.info("project.rest.url is not set, no staff for project " + projectId);
			return userList;
		}
		// Errors from the HTTP call or from parsing are not caught here and reach the caller.
		String body = template.getForObject(uri, String.class);
		JSONArray array = toArray(body);
		if (null != array) {
			// toJavaList maps each element's properties onto a RestUserBean. A null array leaves
			// the list empty; that happens for a blank body, a JSON value that is neither array
			// nor object, or an object without data.
			userList.addAll(array.toJavaList(RestUserBean.class));
		}
		return userList;
	}

	/**
	 * 查询项目的数据源列表；未设置服务地址或调用出错时返回 null（只记日志）
	 *
	 * @param template RestTemplate
	 * @param projectId 项目编码
	 * @return 应答 JSON（JSONArray 或 JSONObject），或 null
	 */
	public static Object getDBSourceByProject(RestTemplate template, String projectId) {
		try {
			URI uri = buildUri(DB_SOURCE_PATH, projectId);
			if (null == uri) {
				logger.info("project.rest.url is not set, no db source for project " + projectId);
				return null;
			}
			String body = template.getForObject(uri, String.class);
			// A blank body returns null without a parse attempt.
			if (null == body || body.trim().isEmpty()) {
				return null;
			}
			return JSON.parse(body);
		} catch (Exception e) {
			logger.error("db source of project " + projectId + " can't be read", e);
			return null;
		}
	}

	/**
	 * 服务地址 + 路径 + ?projectId=..；未设置服务地址时为 null
	 */
	private static URI buildUri(String path, String projectId) {
		String baseUrl = DynamicParam.get("project.rest.url", "");
		// The "" default means an unset address turns the service off instead of failing.
		if (baseUrl.isEmpty()) {
			return null;
		}
		// One trailing slash is removed, so a base ending in "/" does not produce "//staff".
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		// fromHttpUrl rejects a base that is not an http or https URL with
		// IllegalArgumentException; encode percent-encodes the projectId value.
		return UriComponentsBuilder.fromHttpUrl(baseUrl + path)
				.queryParam("projectId", projectId).build().encode().toUri();
	}

	/**
	 * 应答转为数组：JSON 数组本身，或 JSON 对象的 data 数组
	 */
	private static JSONArray toArray(String body) {
		if (null == body || body.trim().isEmpty()) {
			return null;
		}
		Object json = JSON.parse(body);
		if (json instanceof JSONArray) {
			return (JSONArray) json;
		}
		if (json instanceof JSONObject) {
			// getJSONArray gives null when data is absent, and the staff list then stays empty.
			return ((JSONObject) json).getJSONArray("data");
		}
		return null;
	}
}
