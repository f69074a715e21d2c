/*
 * Tests OpenAPIUtil against a local HttpServer that records each request's path and JSON body and
 * answers by path. /plain returns three rows with a response header, /des returns the same rows
 * DES-encrypted under KEY, /counted returns no rows but a TotalNum of 57, and any other path fails
 * with status 500. Each test inspects the first recorded request, so the order of calls decides
 * which entry is checked. The tests cover credentials and paging in the request, an API code used
 * as the URL, row counting, the error result and parameter encryption.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.ApiBaseInfoBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;
import com.sun.net.httpserver.HttpServer;

/**
 * OpenAPIUtil against a local HTTP server that records each request and answers per path.
 */
public class OpenAPIUtilTest {

	/**
	 * One key is used both to encrypt the /des reply and to encrypt parameters, so bodies built
	 * with it can be decrypted with the same key.
	 */
	private static final String KEY = "k3y-0f-api";
	private static final String ROWS = "[{\"phone\":\"138\"},{\"phone\":\"139\"},{\"phone\":\"137\"}]";

	private HttpServer server;
	private String base;
	/**
	 * Filled by the server thread in request order, so index 0 is the first call a test makes.
	 */
	private final List<String> paths = new ArrayList<String>();
	private final List<JSONObject> requests = new ArrayList<JSONObject>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			paths.add(path);
			requests.add(JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
			String reply;
			int status = 200;
			if ("/plain".equals(path)) {
				reply = "{\"HeaderResp\":{\"RespCode\":\"0\"},\"BodyResp\":{\"RespData\":" + ROWS + "}}";
			} else if ("/des".equals(path)) {
				// RespData here is an encrypted string, not an array, and must be decrypted with
				// KEY before its rows can be counted.
				reply = "{\"BodyResp\":{\"RespData\":\"" + DesUtils.encrypt(ROWS, KEY) + "\"}}";
			} else if ("/counted".equals(path)) {
				reply = "{\"BodyResp\":{\"RespData\":[],\"TotalNum\":57}}";
			} else {
				status = 500;
				reply = "error";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds API settings with fixed credentials; isDes chooses whether replies are treated as
	 * encrypted.
	 */
	private ApiBaseInfoBean api(String apiUrl, String isDes) {
		ApiBaseInfoBean bean = new ApiBaseInfoBean();
		bean.setApiUrl(apiUrl);
		bean.setApiCode("com.api.phone");
		bean.setClientId("U1");
		bean.setPassWord("pw");
		bean.setSysId("75");
		bean.setIsDes(isDes);
		bean.setAccessKey(KEY);
		return bean;
	}

	@Test
	public void postsCredentialsParamsAndPageToTheApiUrlAndReturnsTheReply() {
		ApiBaseInfoBean bean = api(base + "/plain", "0");
		String secret = OpenAPIUtil.paramEncrypt("1", KEY, "201901");
		// Parameters are comma-separated name=value pairs, and tj_time is passed already
		// encrypted, so it must reach the body unchanged.
		bean.setParamInfoStr("city_code=A1,tj_time=" + secret);
		// Result fields given as a JSON array of resultCode entries are sent as RespFields joined
		// by commas, which gives "phone,phone_time".
		bean.setResultInfoStr("[{\"resultCode\":\"phone\"},{\"resultCode\":\"phone_time\"}]");

		// A call for page 2 puts PageNum 2 and PageSize 10 into BodyReq.
		String reply = OpenAPIUtil.resetFulAPIByPage(bean, 2);

		assertEquals(3, JSON.parseObject(reply).getJSONObject("BodyResp").getJSONArray("RespData").size());
		JSONObject header = requests.get(0).getJSONObject("HeaderReq");
		assertEquals("U1", header.getString("ClientId"));
		assertEquals("pw", header.getString("PassWord"));
		assertEquals("75", header.getString("SysId"));
		assertEquals("com.api.phone", header.getString("ApiCode"));
		JSONObject body = requests.get(0).getJSONObject("BodyReq");
		assertEquals("A1", body.getString("city_code"));
		assertEquals(secret, body.getString("tj_time"));
		assertEquals("phone,phone_time", body.getString("RespFields"));
		assertEquals(2, body.getIntValue("PageNum"));
		assertEquals(10, body.getIntValue("PageSize"));
	}

	@Test
	public void anApiCodeThatIsAUrlIsCalledInsteadOfTheApiUrl() {
		ApiBaseInfoBean bean = api(base + "/unused", "0");
		// An API code that is itself a URL is called in place of apiUrl, and the request header
		// then carries no ApiCode.
		bean.setApiCode(base + "/plain");
		// Result info that is not JSON is passed through as RespFields unchanged.
		bean.setResultInfoStr("aa,bb");

		String reply = OpenAPIUtil.resetFulAPI(bean);

		assertEquals(3, JSON.parseObject(reply).getJSONObject("BodyResp").getJSONArray("RespData").size());
		assertEquals("/plain", paths.get(0));
		assertNull(requests.get(0).getJSONObject("HeaderReq").get("ApiCode"));
		assertEquals("aa,bb", requests.get(0).getJSONObject("BodyReq").getString("RespFields"));
		assertFalse(requests.get(0).getJSONObject("BodyReq").containsKey("PageNum"));
	}

	@Test
	public void totalNumCountsTheDecryptedRowsOfTheUnpagedCall() {
		// With isDes "1" the rows are decrypted and counted, giving 3, and the counting call sends
		// no page number.
		assertEquals(3, OpenAPIUtil.getTotalNum(api(base + "/des", "1")));
		assertFalse(requests.get(0).getJSONObject("BodyReq").containsKey("PageNum"));
	}

	@Test
	public void totalNumTakesTheCountTheApiGives() {
		// When the reply carries TotalNum, that value of 57 is returned even though RespData is
		// empty.
		assertEquals(57, OpenAPIUtil.getTotalNum(api(base + "/counted", "0")));
	}

	@Test
	public void anApiErrorGivesEmptyTextAndNoRows() {
		// A 500 reply makes the paged call return "" and the count return 0.
		assertEquals("", OpenAPIUtil.resetFulAPIByPage(api(base + "/broken", "0"), 1));
		assertEquals(0, OpenAPIUtil.getTotalNum(api(base + "/broken", "0")));
	}

	@Test
	public void paramEncryptEncryptsOnlyWhenIsDesIsOne() {
		String secret = OpenAPIUtil.paramEncrypt("1", KEY, "201901");
		assertNotEquals("201901", secret);
		assertEquals("201901", DesUtils.decrypt(secret, KEY));
		// With isDes "0" the value comes back as plain text.
		assertEquals("201901", OpenAPIUtil.paramEncrypt("0", KEY, "201901"));
	}
}
