// Stand-in for the open API platform outside this code (its subscription service and the subscribed
// APIs), a plain HTTP server on localhost serving stubs/openapi/openapi-data.json. See the class comment.
package openapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bi.platform.param.DynamicParam;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.asiainfo.openapi.encrypt.DesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the open API platform (a server outside this code), on localhost, answering from a
 * JSON data file (see its "_comment"):
 * <ul>
 * <li>subscription service, the paths SubInfoServiceProxy posts to: &lt;api.subscribe.url&gt;/query
 * {clientID,reqSource} → every API the client subscribed; /queryOne {clientID,reqSource,apiCode} → that
 * one API, or respResult "1" when the client did not subscribe it. Answer: {headerResp:{respResult,respMsg},
 * respData:[{apiBaseInfo,paramsInfo,resultsInfo}]};</li>
 * <li>the APIs, in the shape OpenAPIUtil speaks: POST /router/rest {"HeaderReq":{ClientId,PassWord,SysId,ApiCode},
 * "BodyReq":{param:value,…,RespFields,PageNum,PageSize}} → {"HeaderResp":{RespCode,RespDesc},
 * "BodyResp":{"RespData":[…],"TotalNum":n}}. Parameters marked isDes 1 arrive DES-encrypted with the access
 * key; a non-empty value keeps the rows whose field of that name equals it. RespData is DES-encrypted
 * (Base64 text) when the API's isDes is "1";</li>
 * <li>dimension values of a parameter (rule type 2): POST /router/dim/&lt;apiCode&gt;/&lt;paramCode&gt;, same
 * shape, no ApiCode in the header, encrypted like the API's rows.</li>
 * </ul>
 * A wrong ClientId/PassWord or an unknown API gives RespCode "1" and no BodyResp.
 * Run: java -cp target/classes:&lt;dependencies&gt; openapi.OpenApiServer [data file] [port]
 * (defaults stubs/openapi/openapi-data.json and the port of api.subscribe.url).
 */
public class OpenApiServer {

	/** 接口地址（数据文件中的 apiUrl） */
	private static final String REST_PATH = "/router/rest";
	/** 维度值地址前缀 */
	private static final String DIM_PATH = "/router/dim/";

	private final JSONObject data;

	private final HttpServer server;

	public OpenApiServer(File dataFile, int port) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8),
				Feature.OrderedField);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String subscribe = URI.create(DynamicParam.API_SUBSCRIBE_URL).getPath();
		String base = subscribe.endsWith("/") ? subscribe : subscribe + "/";
		server.createContext(base + "query", ex -> reply(ex, subscriptions(readJson(ex), false)));
		server.createContext(base + "queryOne", ex -> reply(ex, subscriptions(readJson(ex), true)));
		server.createContext(REST_PATH, ex -> reply(ex, callApi(readJson(ex), null)));
		server.createContext(DIM_PATH, ex -> reply(ex, callApi(readJson(ex), ex.getRequestURI().getPath())));
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/openapi/openapi-data.json");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : URI.create(DynamicParam.API_SUBSCRIBE_URL).getPort();
		OpenApiServer openApi = new OpenApiServer(dataFile, port);
		openApi.start();
		System.out.println("open API stand-in on 127.0.0.1:" + openApi.getPort() + " serving " + dataFile);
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

	/** 本服务上的路径 → 完整地址 */
	private String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/**
	 * 订阅查询：客户端订阅的全部接口，或按编码的一个
	 */
	private JSONObject subscriptions(JSONObject request, boolean one) {
		JSONObject header = new JSONObject(true);
		JSONArray respData = new JSONArray();
		JSONArray codes = null == request ? null : data.getJSONObject("subscriptions").getJSONArray(request.getString("clientID"));
		String apiCode = null == request ? null : request.getString("apiCode");
		if (null == request) {
			header.put("respResult", "1");
			header.put("respMsg", "请求格式错误");
		} else if (one && (null == codes || !codes.contains(apiCode))) {
			header.put("respResult", "1");
			header.put("respMsg", "客户端未订阅接口：" + apiCode);
		} else {
			for (int i = 0; null != codes && i < codes.size(); i++) {
				JSONObject api = findApi(codes.getString(i));
				if (null != api && (!one || api.getJSONObject("apiBaseInfo").getString("apiCode").equals(apiCode))) {
					respData.add(subsData(api));
				}
			}
			header.put("respResult", "0");
			header.put("respMsg", "成功");
		}
		JSONObject resp = new JSONObject(true);
		resp.put("headerResp", header);
		resp.put("respData", respData);
		return resp;
	}

	/** 订阅信息：地址换成本服务的完整地址，规则数据以JSON文本给出 */
	private JSONObject subsData(JSONObject api) {
		JSONObject baseInfo = (JSONObject) api.getJSONObject("apiBaseInfo").clone();
		baseInfo.put("apiUrl", url(baseInfo.getString("apiUrl")));
		JSONArray params = new JSONArray();
		JSONArray paramsInfo = api.getJSONArray("paramsInfo");
		for (int i = 0; i < paramsInfo.size(); i++) {
			JSONObject param = (JSONObject) paramsInfo.getJSONObject(i).clone();
			param.remove("dimRows");
			Object rule = param.get("paramRuleData");
			if (rule instanceof JSONObject) {
				JSONObject ruleData = (JSONObject) ((JSONObject) rule).clone();
				ruleData.put("Url", url(ruleData.getString("Url")));
				param.put("paramRuleData", ruleData.toJSONString());
			}
			params.add(param);
		}
		JSONObject subsData = new JSONObject(true);
		subsData.put("apiBaseInfo", baseInfo);
		subsData.put("paramsInfo", params);
		subsData.put("resultsInfo", api.getJSONArray("resultsInfo"));
		return subsData;
	}

	/**
	 * 调用接口（dimPath 为空）或取参数的维度值
	 */
	private JSONObject callApi(JSONObject request, String dimPath) {
		JSONObject headerReq = null == request ? null : request.getJSONObject("HeaderReq");
		JSONObject bodyReq = null == request || null == request.getJSONObject("BodyReq") ? new JSONObject()
				: request.getJSONObject("BodyReq");
		if (null == headerReq) {
			return fail("请求缺少HeaderReq");
		}
		String apiCode = headerReq.getString("ApiCode");
		String paramCode = null;
		if (null != dimPath) {
			String[] parts = dimPath.substring(DIM_PATH.length()).split("/");
			if (parts.length != 2) {
				return fail("维度地址错误：" + dimPath);
			}
			apiCode = parts[0];
			paramCode = parts[1];
		}
		JSONObject api = findApi(apiCode);
		if (null == api) {
			return fail("接口不存在：" + apiCode);
		}
		JSONObject baseInfo = api.getJSONObject("apiBaseInfo");
		if (!baseInfo.getString("clientId").equals(headerReq.getString("ClientId"))
				|| !baseInfo.getString("passWord").equals(headerReq.getString("PassWord"))) {
			return fail("客户端认证失败");
		}
		String accessKey = baseInfo.getString("accessKey");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (null != paramCode) {
			JSONObject param = findParam(api, paramCode);
			if (null == param || null == param.getJSONArray("dimRows")) {
				return fail("参数没有维度值：" + paramCode);
			}
			rows.addAll(param.getJSONArray("dimRows").toJavaList(JSONObject.class));
		} else {
			rows.addAll(api.getJSONArray("rows").toJavaList(JSONObject.class));
			JSONArray paramsInfo = api.getJSONArray("paramsInfo");
			for (int i = 0; i < paramsInfo.size(); i++) {
				JSONObject param = paramsInfo.getJSONObject(i);
				String code = param.getString("paramCode");
				String value = bodyReq.getString(code);
				if (null == value) {
					continue;
				}
				if (1 == param.getIntValue("isDes")) {
					try {
						value = DesUtils.decrypt(value, accessKey);
					} catch (RuntimeException e) {
						return fail("参数解密失败：" + code);
					}
				}
				rows = filter(rows, code, value.trim());
			}
		}
		int total = rows.size();
		int pageNum = bodyReq.getIntValue("PageNum");
		int pageSize = bodyReq.getIntValue("PageSize");
		if (pageNum > 0 && pageSize > 0) {
			int from = Math.min(total, (pageNum - 1) * pageSize);
			rows = rows.subList(from, Math.min(total, from + pageSize));
		}
		JSONArray respData = project(rows, bodyReq.getString("RespFields"));
		JSONObject bodyResp = new JSONObject(true);
		if ("1".equals(baseInfo.getString("isDes"))) {
			bodyResp.put("RespData", DesUtils.encrypt(respData.toJSONString(), accessKey));
		} else {
			bodyResp.put("RespData", respData);
		}
		bodyResp.put("TotalNum", total);
		JSONObject header = new JSONObject(true);
		header.put("RespCode", "0");
		header.put("RespDesc", "成功");
		JSONObject resp = new JSONObject(true);
		resp.put("HeaderResp", header);
		resp.put("BodyResp", bodyResp);
		return resp;
	}

	/** 参数值非空时只留该字段等于它的行（行里没有该字段时不过滤） */
	private static List<JSONObject> filter(List<JSONObject> rows, String code, String value) {
		if (value.isEmpty()) {
			return rows;
		}
		List<JSONObject> kept = new ArrayList<JSONObject>();
		for (JSONObject row : rows) {
			if (!row.containsKey(code) || value.equals(row.getString(code))) {
				kept.add(row);
			}
		}
		return kept;
	}

	/** 只返回 RespFields 列出的字段（为空时返回全部） */
	private static JSONArray project(List<JSONObject> rows, String respFields) {
		JSONArray array = new JSONArray();
		for (JSONObject row : rows) {
			if (null == respFields || respFields.trim().isEmpty()) {
				array.add(row);
				continue;
			}
			JSONObject item = new JSONObject(true);
			for (String field : respFields.split(",")) {
				if (row.containsKey(field.trim())) {
					item.put(field.trim(), row.get(field.trim()));
				}
			}
			array.add(item);
		}
		return array;
	}

	private JSONObject findApi(String apiCode) {
		JSONArray apis = data.getJSONArray("apis");
		for (int i = 0; i < apis.size(); i++) {
			if (apis.getJSONObject(i).getJSONObject("apiBaseInfo").getString("apiCode").equals(apiCode)) {
				return apis.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject findParam(JSONObject api, String paramCode) {
		JSONArray paramsInfo = api.getJSONArray("paramsInfo");
		for (int i = 0; i < paramsInfo.size(); i++) {
			if (paramsInfo.getJSONObject(i).getString("paramCode").equals(paramCode)) {
				return paramsInfo.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject fail(String desc) {
		JSONObject header = new JSONObject(true);
		header.put("RespCode", "1");
		header.put("RespDesc", desc);
		JSONObject resp = new JSONObject(true);
		resp.put("HeaderResp", header);
		return resp;
	}

	/** 请求体JSON，不是JSON时为null */
	private static JSONObject readJson(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
		try {
			return JSON.parseObject(body);
		} catch (JSONException | ClassCastException e) {
			return null;
		}
	}

	private static void reply(HttpExchange ex, JSONObject body) throws IOException {
		byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
