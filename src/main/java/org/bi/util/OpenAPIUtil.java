/*
 * Calls open-platform HTTP APIs. callApi builds the header and body JSON from an ApiBaseInfoBean,
 * picks the URL and posts through postJson, and the public entry points choose between full and
 * paged retrieval. getTotalNum reuses an unpaged call and counts the records, decrypting them with
 * DES first when the bean's isDes flag is "1". paramEncrypt applies the same key to request
 * values. Failures become an empty string or 0, except in postJson, which throws.
 */
package org.bi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.ApiBaseInfoBean;
import org.bi.platform.param.DynamicParam;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;

/**
 * 调用开放平台接口（ApiBaseInfoBean 描述的接口）。
 * 请求：POST JSON {"HeaderReq":{"ClientId","PassWord","SysId","ApiCode"},
 * "BodyReq":{参数编码:参数值,…,"RespFields":"字段,…","PageNum":页码,"PageSize":每页条数}}，
 * apiCode 是完整的 http(s) 地址时直接请求该地址，否则请求 apiUrl。
 * 返回：{"HeaderResp":{…},"BodyResp":{"RespData":[…] 或 DES密文,"TotalNum":总条数(可选)}}。
 */
public class OpenAPIUtil {

	private static Logger logger = LogManager.getLogger(OpenAPIUtil.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 读取超时（毫秒） */
	private static final int READ_TIMEOUT = 60000;

	/**
	 * 调用接口，取全部数据
	 * @return 接口返回的JSON文本，失败返回空串
	 */
	public static String resetFulAPI(ApiBaseInfoBean apiBaseInfoBean) {
		// Page 0 tells callApi to omit PageNum and PageSize, so the API returns everything.
		return callApi(apiBaseInfoBean, 0);
	}

	/**
	 * 分页调用接口，每页条数取 openapi.page.size（默认10）
	 * @param page 页码，从1开始
	 * @return 接口返回的JSON文本，失败返回空串
	 */
	public static String resetFulAPIByPage(ApiBaseInfoBean apiBaseInfoBean, int page) {
		// A page below 1 is raised to 1, so 0 or a negative number still asks for the first page
		// rather than for all data.
		return callApi(apiBaseInfoBean, Math.max(1, page));
	}

	/**
	 * 统计接口数据总条数：优先取 BodyResp.TotalNum，没有时取全部数据计数（isDes为1时先解密）
	 * @return 总条数，失败返回0
	 */
	public static int getTotalNum(ApiBaseInfoBean apiBaseInfoBean) {
		String retJson = callApi(apiBaseInfoBean, 0);
		try {
			// A failed call returns an empty string, which parses to null and is reported below as
			// a missing BodyResp.
			JSONObject json = JSON.parseObject(retJson);
			JSONObject body = null == json ? null : json.getJSONObject("BodyResp");
			if (null == body) {
				logger.error("接口返回值缺少BodyResp：" + retJson);
				return 0;
			}
			// TotalNum is used whenever it is present, even if RespData is also present.
			if (null != body.get("TotalNum")) {
				return body.getIntValue("TotalNum");
			}
			Object respData = body.get("RespData");
			if (null == respData) {
				return 0;
			}
			JSONArray array;
			// When isDes is "1", RespData is a ciphertext string; it is decrypted with accessKey
			// and then parsed as an array.
			if ("1".equals(trim(apiBaseInfoBean.getIsDes()))) {
				array = JSON.parseArray(DesUtils.decrypt(respData.toString(), apiBaseInfoBean.getAccessKey()));
			} else {
				array = body.getJSONArray("RespData");
			}
			return null == array ? 0 : array.size();
		} catch (JSONException | IllegalStateException | ClassCastException e) {
			logger.error("接口总条数统计失败：" + retJson, e);
			return 0;
		}
	}

	/**
	 * 参数按需加密：isDes为1时用accessKey做DES加密，否则原样返回
	 */
	public static String paramEncrypt(String isDes, String accessKey, String paramRuleData) {
		// A null value is encrypted or returned as an empty string.
		String value = null == paramRuleData ? "" : paramRuleData;
		if ("1".equals(trim(isDes))) {
			return DesUtils.encrypt(value, accessKey);
		}
		return value;
	}

	/**
	 * 发请求
	 * @param page 页码，0表示不分页
	 */
	private static String callApi(ApiBaseInfoBean apiBaseInfoBean, int page) {
		String apiCode = trim(apiBaseInfoBean.getApiCode());
		// When apiCode is itself a full http(s) address, that address is used and ApiCode is left
		// out of the header.
		boolean codeIsUrl = apiCode.startsWith("http://") || apiCode.startsWith("https://");
		String urlStr = codeIsUrl ? apiCode : trim(apiBaseInfoBean.getApiUrl());
		if (urlStr.isEmpty()) {
			logger.error("接口地址为空：" + apiBaseInfoBean);
			return "";
		}

		// The true flag keeps insertion order, so the fields are serialized in the order in which
		// they are put.
		JSONObject header = new JSONObject(true);
		header.put("ClientId", apiBaseInfoBean.getClientId());
		header.put("PassWord", apiBaseInfoBean.getPassWord());
		String sysId = trim(apiBaseInfoBean.getSysId());
		// SysId falls back to reqSystem when it is blank.
		header.put("SysId", sysId.isEmpty() ? apiBaseInfoBean.getReqSystem() : sysId);
		if (!codeIsUrl) {
			header.put("ApiCode", apiCode);
		}
		JSONObject body = new JSONObject(true);
		// 参数 "编码=值,编码=值"，值可能是带=的密文，只按第一个=拆分
		String paramInfoStr = trim(apiBaseInfoBean.getParamInfoStr());
		if (!paramInfoStr.isEmpty()) {
			for (String param : paramInfoStr.split(",")) {
				int index = param.indexOf('=');
				// Entries without '=' or starting with '=' are skipped. Keys are trimmed but
				// values are not; for example, "a=1,b=x==" gives a → "1" and b → "x==".
				if (index > 0) {
					body.put(param.substring(0, index).trim(), param.substring(index + 1));
				}
			}
		}
		String respFields = respFields(apiBaseInfoBean.getResultInfoStr());
		if (!respFields.isEmpty()) {
			body.put("RespFields", respFields);
		}
		if (page > 0) {
			body.put("PageNum", page);
			// The page size is read from openapi.page.size on every call, defaulting to 10.
			body.put("PageSize", Integer.parseInt(DynamicParam.get("openapi.page.size", "10")));
		}
		JSONObject request = new JSONObject(true);
		request.put("HeaderReq", header);
		request.put("BodyReq", body);

		try {
			return postJson(urlStr, request.toJSONString());
		} catch (IOException e) {
			logger.error("接口调用失败：" + urlStr, e);
			return "";
		}
	}

	/**
	 * POST 一段 JSON（UTF-8），返回应答正文
	 * @throws IOException 连接、读取失败或应答不是 2xx
	 */
	public static String postJson(String urlStr, String json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			// Any 2xx status is accepted; for example, 204 passes and 301 throws.
			if (status / 100 != 2) {
				throw new IOException(urlStr + " answered HTTP " + status);
			}
			try (InputStream in = conn.getInputStream()) {
				return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
		} finally {
			// The connection is released even when the write, the status check or the read throws.
			conn.disconnect();
		}
	}

	/** 返回字段：JSON数组（ResultInfoBean）取resultCode，否则就是 "字段,字段" */
	private static String respFields(String resultInfoStr) {
		String str = trim(resultInfoStr);
		// A value that is not a JSON array is sent as is after trimming, for example "name,age".
		if (!str.startsWith("[")) {
			return str;
		}
		StringBuilder fields = new StringBuilder();
		try {
			JSONArray array = JSON.parseArray(str);
			for (int i = 0; i < array.size(); i++) {
				// Entries with an empty or missing resultCode are skipped. For example,
				// [{"resultCode":"a"},{"resultCode":""},{"resultCode":"b"}] gives "a,b". On a
				// parse error, the fields collected so far are returned.
				String code = array.getJSONObject(i).getString("resultCode");
				if (null != code && !code.isEmpty()) {
					if (fields.length() > 0) {
						fields.append(',');
					}
					fields.append(code);
				}
			}
		} catch (JSONException | ClassCastException e) {
			logger.warn("返回字段格式错误：" + str, e);
		}
		return fields.toString();
	}

	private static String trim(String str) {
		// Turns null into an empty string, so callers can use startsWith and isEmpty without null
		// checks.
		return null == str ? "" : str.trim();
	}
}
