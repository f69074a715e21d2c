package org.bi.platform.service.openapi.util.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 接口订阅服务客户端（HTTP + JSON）：
 * query 向 endpoint/query POST RequestMessage，queryOne 向 endpoint/queryOne POST RequestMessageOne，
 * 两者都返回 RespMessage 的JSON。
 */
public class SubInfoServiceProxy {

	private static Logger logger = LogManager.getLogger(SubInfoServiceProxy.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 读取超时（毫秒） */
	private static final int READ_TIMEOUT = 60000;

	/** 服务地址 */
	private String endpoint;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * 查询客户端订阅的全部接口
	 */
	public RespMessage query(RequestMessage requestMessage) throws IOException {
		return post("query", JSON.toJSONString(requestMessage));
	}

	/**
	 * 按接口编码查询一个订阅接口
	 */
	public RespMessage queryOne(RequestMessageOne requestMessageOne) throws IOException {
		return post("queryOne", JSON.toJSONString(requestMessageOne));
	}

	private RespMessage post(String operation, String requestJson) throws IOException {
		if (null == endpoint || endpoint.trim().isEmpty()) {
			throw new IOException("subscription service endpoint is not set (api.subscribe.url)");
		}
		String base = endpoint.trim();
		String urlStr = (base.endsWith("/") ? base : base + "/") + operation;
		logger.info("subscription " + urlStr + " " + requestJson);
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
				out.write(requestJson.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("subscription service " + urlStr + " answered HTTP " + status);
			}
			String body;
			try (InputStream in = conn.getInputStream()) {
				body = read(in);
			}
			RespMessage respMessage;
			try {
				respMessage = JSON.parseObject(body, RespMessage.class);
			} catch (JSONException e) {
				throw new IOException("subscription service " + urlStr + " answered no RespMessage: " + body, e);
			}
			if (null == respMessage) {
				throw new IOException("subscription service " + urlStr + " answered an empty body");
			}
			return respMessage;
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
