/*
 * Both public calls serialise their request with fastjson and pass it to post. post builds the URL
 * from endpoint, sends the JSON with OpenAPIUtil.postJson and parses the body back into
 * RespMessage. setEndpoint must be called first, because there is no default. An unset endpoint,
 * unparsable JSON and an empty answer all surface as IOException.
 */
package org.bi.platform.service.openapi.util.api;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.util.OpenAPIUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 接口订阅服务客户端（HTTP + JSON）：
 * query 向 endpoint/query POST RequestMessage，queryOne 向 endpoint/queryOne POST RequestMessageOne，
 * 两者都返回 RespMessage 的JSON。
 */
public class SubInfoServiceProxy {

	private static Logger logger = LogManager.getLogger(SubInfoServiceProxy.class);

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
		// A slash is added only when missing, so a base ending in 'svc' or in 'svc/' both become
		// 'svc/query'.
		String urlStr = (base.endsWith("/") ? base : base + "/") + operation;
		logger.info("subscription " + urlStr + " " + requestJson);
		String body = OpenAPIUtil.postJson(urlStr, requestJson);
		RespMessage respMessage;
		try {
			// fastjson returns null for an empty body instead of throwing, which the check below
			// turns into an IOException.
			respMessage = JSON.parseObject(body, RespMessage.class);
		} catch (JSONException e) {
			throw new IOException("subscription service " + urlStr + " answered no RespMessage: " + body, e);
		}
		if (null == respMessage) {
			throw new IOException("subscription service " + urlStr + " answered an empty body");
		}
		return respMessage;
	}
}
