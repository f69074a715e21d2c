package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * IPAddressUtils against a local look-up service that knows one address.
 */
public class IPAddressUtilsTest {

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws IOException {
		// The static URL is saved so stopServer can restore it for other tests.
		url = DynamicParam.IP_ADDRESS_URL;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ip", exchange -> {
			// The reply is chosen by the raw query string, so the code-0 location data is returned
			// only for the exact text ip=10.1.2.3.
			String reply = "ip=10.1.2.3".equals(exchange.getRequestURI().getQuery())
					? "{\"code\":0,\"data\":{\"ip\":\"10.1.2.3\",\"country\":\"中国\",\"region\":\"浙江\",\"city\":\"杭州\"}}"
					: "{\"code\":1,\"data\":\"invaild ip.\"}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Port 0 gave a free port, and the real port is read back once the server is bound.
		DynamicParam.IP_ADDRESS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/ip";
	}

	@After
	public void stopServer() {
		server.stop(0);
		DynamicParam.IP_ADDRESS_URL = url;
	}

	@Test
	public void givesCountryRegionAndCityOfAKnownAddress() {
		// The argument is sent as the query string as it is, and the result is the data object of
		// the reply.
		JSONObject address = new IPAddressUtils().getAddresses("ip=10.1.2.3");

		assertEquals("中国", address.getString("country"));
		assertEquals("浙江", address.getString("region"));
		assertEquals("杭州", address.getString("city"));
	}

	@Test
	public void givesNullForAnUnknownAddressOrAnUnreachableService() {
		// A reply with code 1 gives null; after the server is stopped, the unreachable service
		// also gives null instead of an exception.
		assertNull(new IPAddressUtils().getAddresses("ip=999.1.1.1"));
		server.stop(0);
		assertNull(new IPAddressUtils().getAddresses("ip=10.1.2.3"));
	}
}
