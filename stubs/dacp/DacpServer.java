// Stand-in for the DACP database directory service outside this code, a plain HTTP server on localhost
// serving stubs/dacp/dacp-data.json. See the class comment.
package dacp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bi.platform.param.DynamicParam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the DACP database directory service (a server outside this code), on localhost.
 * It answers, from a JSON data file, the GET requests the platform makes (paths taken from the
 * settings dacp.db.url, dacp.db.url.single, dacp.table.url.single and dacp.field.url +
 * getFieldByUserDbDataName):
 * <ul>
 * <li>database list: ?userName → the databases the user may use;</li>
 * <li>one database: ?userName&amp;dbName;</li>
 * <li>one table: ?userName&amp;dbName&amp;dataName → dataCnName, schemaName;</li>
 * <li>fields of a table: ?userName&amp;dbName&amp;dataname → colname, colcnname, datatype, length, precision_val.</li>
 * </ul>
 * Each answer is {"status":0,"content":[...]}, or status 1 when nothing matches. Database passwords
 * are kept in plain text in the file and sent DES-encrypted (DesUtils: ECB, PKCS5, Base64) with the file's
 * "desKey", as the platform decrypts them.
 * Run: java -cp target/classes:&lt;dependencies&gt; dacp.DacpServer [data file] [port]
 * (defaults stubs/dacp/dacp-data.json and the port of dacp.db.url).
 */
public class DacpServer {

	private final JSONObject data;

	private final HttpServer server;

	public DacpServer(File dataFile, int port) throws IOException {
		data = JSONObject.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path(DynamicParam.DACP_DB_URL), ex -> reply(ex, databases(query(ex), false)));
		server.createContext(path(DynamicParam.DACP_DB_URL_SINGLE), ex -> reply(ex, databases(query(ex), true)));
		server.createContext(path(DynamicParam.DACP_TABLE_URL_SINGLE), ex -> reply(ex, tables(query(ex), false)));
		server.createContext(path(DynamicParam.DACP_FIELD_URL + "getFieldByUserDbDataName"),
				ex -> reply(ex, tables(query(ex), true)));
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/dacp/dacp-data.json");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : URI.create(DynamicParam.DACP_DB_URL).getPort();
		DacpServer dacp = new DacpServer(dataFile, port);
		dacp.start();
		System.out.println("DACP stand-in on 127.0.0.1:" + dacp.getPort() + " serving " + dataFile);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static String path(String url) {
		return URI.create(url).getPath();
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (null != raw) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** 用户可用的数据库：没有 userNames 的库人人可用 */
	private boolean visible(JSONObject db, String userName) {
		JSONArray users = db.getJSONArray("userNames");
		return null == users || users.contains(userName);
	}

	private JSONArray databases(Map<String, String> params, boolean single) {
		JSONArray result = new JSONArray();
		JSONArray dbs = data.getJSONArray("databases");
		for (int i = 0; i < dbs.size(); i++) {
			JSONObject db = dbs.getJSONObject(i);
			if (visible(db, params.get("userName")) && (!single || db.getString("dbName").equals(params.get("dbName")))) {
				JSONObject item = new JSONObject(true);
				item.put("dbName", db.getString("dbName"));
				item.put("alias", db.getString("alias"));
				item.put("driverClassName", db.getString("driverClassName"));
				item.put("url", db.getString("url"));
				item.put("userName", db.getString("userName"));
				item.put("password", DesUtils.encrypt(db.getString("password"), data.getString("desKey")));
				result.add(item);
			}
		}
		return result;
	}

	/** 表信息或表的字段 */
	private JSONArray tables(Map<String, String> params, boolean fields) {
		JSONArray result = new JSONArray();
		String dataName = fields ? params.get("dataname") : params.get("dataName");
		for (JSONObject db : databases(params, true).toJavaList(JSONObject.class)) {
			JSONArray tables = findDb(db.getString("dbName")).getJSONArray("tables");
			for (int i = 0; null != tables && i < tables.size(); i++) {
				JSONObject table = tables.getJSONObject(i);
				if (table.getString("dataName").equalsIgnoreCase(dataName)) {
					if (fields) {
						result.addAll(table.getJSONArray("fields"));
					} else {
						JSONObject item = new JSONObject(true);
						item.put("dataName", table.getString("dataName"));
						item.put("dataCnName", table.getString("dataCnName"));
						item.put("schemaName", table.getString("schemaName"));
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	private JSONObject findDb(String dbName) {
		JSONArray dbs = data.getJSONArray("databases");
		for (int i = 0; i < dbs.size(); i++) {
			if (dbs.getJSONObject(i).getString("dbName").equals(dbName)) {
				return dbs.getJSONObject(i);
			}
		}
		return new JSONObject();
	}

	private static void reply(HttpExchange ex, JSONArray content) throws IOException {
		JSONObject body = new JSONObject(true);
		body.put("status", content.isEmpty() ? 1 : 0);
		body.put("content", content);
		byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
