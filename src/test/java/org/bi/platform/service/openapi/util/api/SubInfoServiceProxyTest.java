/*
 * Runs SubInfoServiceProxy against an in-process JDK HttpServer on a free port that records each
 * request's path and JSON body. Requests under /subscribe/none/ get a 404 with a plain-text body,
 * all others a 200 with one fixed subscription. One test checks the posted fields and the parsed
 * reply; the other expects an IOException for the error status.
 */
package org.bi.platform.service.openapi.util.api;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * SubInfoServiceProxy against a local subscription service.
 */
public class SubInfoServiceProxyTest {

	private HttpServer server;
	/**
	 * Paths and parsed bodies of the requests in arrival order, filled by the server's handler.
	 */
	private final List<String> paths = new ArrayList<String>();
	private final List<JSONObject> requests = new ArrayList<JSONObject>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The /subscribe context also receives longer paths such as /subscribe/queryOne and paths
		// under /subscribe/none/.
		server.createContext("/subscribe", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			requests.add(JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
			String reply = exchange.getRequestURI().getPath().startsWith("/subscribe/none/")
					? "not here"
					: "{\"headerResp\":{\"respResult\":\"0\"},\"respData\":[{\"apiBaseInfo\":{\"apiCode\":\"com.api1\","
							+ "\"apiUrl\":\"http://127.0.0.1/api\",\"isDes\":\"1\"},\"paramsInfo\":[{\"paramCode\":\"city_code\",\"isDes\":1}],"
							+ "\"resultsInfo\":[{\"resultCode\":\"phone\",\"resultLength\":32}]}]}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The status follows the reply: the JSON text gets 200, the plain text 404; the length
			// sent is the UTF-8 byte count.
			exchange.sendResponseHeaders(reply.startsWith("{") ? 200 : 404, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void queryOnePostsTheRequestAndReadsTheSubscriptions() throws IOException {
		SubInfoServiceProxy proxy = new SubInfoServiceProxy();
		proxy.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/subscribe");
		RequestMessageOne request = new RequestMessageOne();
		request.setClientID("U1");
		request.setReqSource(75);
		request.setApiCode("com.api1");

		RespMessage resp = proxy.queryOne(request);

		// queryOne posts to the endpoint with /queryOne appended.
		assertEquals("/subscribe/queryOne", paths.get(0));
		assertEquals("U1", requests.get(0).getString("clientID"));
		assertEquals(75, requests.get(0).getIntValue("reqSource"));
		assertEquals("com.api1", requests.get(0).getString("apiCode"));
		assertEquals("0", resp.getHeaderResp().getRespResult());
		SubsData subsData = resp.getRespData()[0];
		assertEquals("com.api1", subsData.getApiBaseInfo().getApiCode());
		assertEquals(1, subsData.getParamsInfo()[0].getIsDes());
		assertEquals(32, subsData.getResultsInfo()[0].getResultLength());
	}

	@Test(expected = IOException.class)
	public void anErrorStatusIsThrown() throws IOException {
		SubInfoServiceProxy proxy = new SubInfoServiceProxy();
		// Endpoint under /subscribe/none, whose sub-paths the handler answers with 404.
		proxy.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/subscribe/none");
		RequestMessage request = new RequestMessage();
		request.setClientID("U1");

		proxy.query(request);
	}
}
