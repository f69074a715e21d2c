// Stand-in for the IP look-up service outside this code, a plain HTTP server on localhost serving
// stubs/ipaddress/ip-data.json. See the class comment.
package ipaddress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bi.platform.param.DynamicParam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the IP look-up service (a server outside this code), on localhost. It answers the
 * request IPAddressUtils makes, GET &lt;ip.address.url&gt;?ip=&lt;address&gt;, from a JSON data file of
 * address ranges (IPv4 or IPv6, from and to inclusive) and their places: the first range holding the
 * address gives {"code":0,"data":{"ip","country","region","city"}}; an address in no range, or not an
 * address, gives {"code":1,"data":"invalid ip."}.
 * Run: java -cp target/classes:&lt;dependencies&gt; ipaddress.IpAddressServer [data file] [port]
 * (defaults stubs/ipaddress/ip-data.json and the port of ip.address.url).
 */
public class IpAddressServer {

	private final JSONArray ranges;

	private final HttpServer server;

	public IpAddressServer(File dataFile, int port) throws IOException {
		ranges = JSONObject.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("ranges");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(URI.create(DynamicParam.IP_ADDRESS_URL).getPath(), this::lookUp);
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/ipaddress/ip-data.json");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : URI.create(DynamicParam.IP_ADDRESS_URL).getPort();
		IpAddressServer ipServer = new IpAddressServer(dataFile, port);
		ipServer.server.start();
		System.out.println("IP look-up stand-in on 127.0.0.1:" + port + " serving " + dataFile);
	}

	private void lookUp(HttpExchange ex) throws IOException {
		String ip = null;
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : null == raw ? new String[0] : raw.split("&")) {
			if (pair.startsWith("ip=")) {
				ip = URLDecoder.decode(pair.substring(3), "UTF-8").trim();
			}
		}
		JSONObject body = new JSONObject(true);
		body.put("code", 1);
		body.put("data", "invalid ip.");
		BigInteger address = toNumber(ip);
		for (int i = 0; null != address && i < ranges.size(); i++) {
			JSONObject range = ranges.getJSONObject(i);
			BigInteger from = toNumber(range.getString("from"));
			BigInteger to = toNumber(range.getString("to"));
			if (ip.contains(":") == range.getString("from").contains(":") && from.compareTo(address) <= 0
					&& address.compareTo(to) <= 0) {
				JSONObject place = new JSONObject(true);
				place.put("ip", ip);
				place.put("country", range.getString("country"));
				place.put("region", range.getString("region"));
				place.put("city", range.getString("city"));
				body.put("code", 0);
				body.put("data", place);
				break;
			}
		}
		byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** 地址的数值：IPv4 四段各 0-255，IPv6 按字面解析（不查域名）；不是地址时为null */
	private static BigInteger toNumber(String ip) {
		if (null == ip) {
			return null;
		}
		try {
			if (ip.contains(":")) {
				return new BigInteger(1, InetAddress.getByName(ip).getAddress());
			}
			String[] parts = ip.split("\\.", -1);
			if (4 != parts.length) {
				return null;
			}
			long value = 0;
			for (String part : parts) {
				if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
					return null;
				}
				value = value * 256 + Integer.parseInt(part);
			}
			return BigInteger.valueOf(value);
		} catch (IOException e) {
			return null;
		}
	}
}
