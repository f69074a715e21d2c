/*
 * Looks up an IP address's location with a GET to a configured HTTP service and reduces the JSON
 * answer to country, region and city. A non-200 status, a nonzero code, or a missing data object
 * all yield null. So do answers with none of the three fields, and connection, parse or type
 * errors. Once a connection is opened, it is disconnected in the finally block.
 */
package org.bi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * IP归属地查询：GET DynamicParam.IP_ADDRESS_URL?ip=x.x.x.x。
 * 服务返回 {"code":0,"data":{"country":..,"region":..,"city":..}}，或直接返回这三个字段；code非0表示查不到。
 */
public class IPAddressUtils {

	private static Logger logger = LogManager.getLogger(IPAddressUtils.class);

	/** 连接、读取超时（毫秒） */
	private static final int TIMEOUT = 10000;

	/**
	 * 查询IP归属地
	 * @param query 查询参数，如 "ip=1.2.3.4"
	 * @return country/region/city，查不到或查询失败返回null
	 */
	public JSONObject getAddresses(String query) {
		if (null == DynamicParam.IP_ADDRESS_URL || DynamicParam.IP_ADDRESS_URL.isEmpty()) {
			logger.error("未设置IP归属地服务地址 ip.address.url");
			return null;
		}
		// The query is appended exactly as given, so the caller must pass it already URL-encoded.
		String urlStr = DynamicParam.IP_ADDRESS_URL + "?" + query;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Reading the status is what actually sends the request; the timeouts set above apply
			// to it.
			int status = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				logger.info("IP归属地查询无结果：" + urlStr + "，HTTP " + status);
				return null;
			}
			String body;
			try (InputStream in = conn.getInputStream()) {
				body = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
			JSONObject result = JSON.parseObject(body);
			// fastjson returns null for an empty body.
			if (null == result) {
				return null;
			}
			// A missing code counts as success, which lets an answer that carries the fields
			// directly pass through.
			if (result.containsKey("code") && 0 != result.getIntValue("code")) {
				logger.info("IP归属地查询无结果：" + body);
				return null;
			}
			JSONObject data = result.containsKey("data") ? result.getJSONObject("data") : result;
			if (null == data || !(data.containsKey("country") || data.containsKey("region") || data.containsKey("city"))) {
				return null;
			}
			// The result always has exactly these three keys; a field absent from the answer is
			// stored as null.
			JSONObject address = new JSONObject();
			address.put("country", data.getString("country"));
			address.put("region", data.getString("region"));
			address.put("city", data.getString("city"));
			return address;
		} catch (IOException | JSONException | ClassCastException e) {
			logger.error("IP归属地查询失败：" + urlStr, e);
			return null;
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}
}
