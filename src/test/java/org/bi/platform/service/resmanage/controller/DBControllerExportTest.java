/*
 * Runs the export path end to end against an in-process single-node Kafka broker and an Exporter
 * on its own thread, both started once for the class and stopped afterwards. The static
 * DynamicParam Kafka settings are switched to the local broker and a test topic for the class and
 * restored in stopBrokerAndWorker, because they are shared by everything in the JVM. The tests
 * reach the controller only through call, which posts alternating name/value pairs and requires
 * status 200. The export test polls the log until the worker has finished, then downloads the zip
 * and deletes the record.
 */
package org.bi.platform.service.resmanage.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.bi.kafka.LocalKafkaBroker.freePort;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bi.kafka.LocalKafkaBroker;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.DataSideTestSupport;
import org.bi.webbace.util.InitParamUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import exporter.Exporter;
import kafka.server.KafkaRaftServer;

/**
 * 导出请求经Kafka交给导出程序，轮询进度，从文件服务器（HDFS方式，本地文件系统）下载zip，列出和删除下载记录
 */
public class DBControllerExportTest extends DataSideTestSupport {

	private static final String BASE = "/platform/resmanage/db/";

	/**
	 * JUnit creates this folder before startBrokerAndWorker and removes it after the class, taking
	 * the broker's log directory with it.
	 */
	@ClassRule
	public static TemporaryFolder kafkaDir = new TemporaryFolder();

	private static KafkaRaftServer broker;
	private static Exporter exporter;
	private static Thread worker;
	/**
	 * servers and topic hold the original parameter values so they can be put back after the
	 * class.
	 */
	private static String servers;
	private static String topic;

	/** 进程内的Kafka（单节点KRaft）和导出程序 */
	@BeforeClass
	public static void startBrokerAndWorker() throws Exception {
		servers = DynamicParam.KAFKA_SERVERS;
		topic = DynamicParam.KAFKA_TOPIC;
		int brokerPort = freePort();
		broker = LocalKafkaBroker.start(brokerPort, kafkaDir.newFolder("kafka-logs").getAbsolutePath());
		// The parameters are switched before the Exporter is created and its thread started.
		DynamicParam.KAFKA_SERVERS = "127.0.0.1:" + brokerPort;
		DynamicParam.KAFKA_TOPIC = "bi-download-test";
		exporter = new Exporter();
		worker = new Thread(exporter);
		worker.start();
	}

	@AfterClass
	public static void stopBrokerAndWorker() throws Exception {
		exporter.stop();
		// Waits at most 30 seconds for the worker thread to end after stop; the broker is shut
		// down only afterwards, and awaitShutdown blocks until it is down.
		worker.join(30000);
		broker.shutdown();
		broker.awaitShutdown();
		DynamicParam.KAFKA_SERVERS = servers;
		DynamicParam.KAFKA_TOPIC = topic;
		// 下载时在web目录下建立的目录（各记录的目录已由删除记录删掉）
		new File(InitParamUtil.REAL_WEB_PATH, "download").delete();
	}


	private MockHttpServletResponse call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(BASE + url + "/F0205").session(session);
		// params are read two at a time as name then value; an odd count makes params[i + 1] run
		// past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse();
	}

	private String text(MockHttpSession session, String url, String... params) throws Exception {
		return call(session, url, params).getContentAsString(StandardCharsets.UTF_8);
	}

	private boolean listed(MockHttpSession session, String logId) throws Exception {
		// Only the first 100 records are fetched, so a record further down counts as not listed.
		JSONArray list = JSON.parseArray(text(session, "query-downfile-list", "rows", "100"));
		for (int i = 0; i < list.size(); i++) {
			if (logId.equals(list.getJSONObject(i).getString("logId"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void exportIsMadeByTheWorkerDownloadedAsZipAndDeleted() throws Exception {
		String dataId = importedCsv("销售", "城市,金额,日期\n南京,10.5,2024-01-02\n苏州,20,2024-01-03\n");
		MockHttpSession admin = session(ADMIN_ID, "A");
		JSONObject res = JSON.parseObject(text(admin, "down-file", "dataId", dataId, "downType", "1",
				"fileName", "销售导出"));
		assertEquals("1", res.getString("flag"));
		String logId = res.getString("logId");

		JSONObject log = null;
		// Polls every 300 ms for up to 60 seconds, about 200 reads; the loop stops as soon as
		// fileState leaves "1", and on timeout log keeps the last state read so the assertion
		// below fails.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			log = JSON.parseArray(text(admin, "ajax-query-log", "logId", logId)).getJSONObject(0);
			if (!"1".equals(log.getString("fileState"))) {
				break;
			}
			Thread.sleep(300);
		}
		// State "2" with progress 100 is what a finished export reports here.
		assertEquals("2", log.getString("fileState"));
		assertEquals(100, log.getIntValue("fileProgress"));
		assertTrue(listed(admin, logId));
		// The download list is per user: another user's session with job B does not see this
		// record.
		assertFalse(listed(session(USER_ID, "B"), logId));

		MockHttpServletResponse zip = call(admin, "download-file", "logId", logId, "fileName", "销售导出");
		assertTrue(zip.getHeader("Content-Disposition").contains(".zip"));
		List<String> lines = new ArrayList<String>();
		// The body is read as a zip whose first entry must be the CSV named after fileName.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
			ZipEntry entry = in.getNextEntry();
			assertEquals("销售导出.csv", entry.getName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); null != line; line = reader.readLine()) {
				// A UTF-8 byte-order mark on the first line would spoil the header comparison, so
				// it is stripped from every line.
				lines.add(line.replace("\uFEFF", ""));
			}
		}
		assertEquals("城市,金额,日期", lines.get(0));
		// The header plus the two imported rows gives three lines.
		assertEquals(3, lines.size());
		String[] first = lines.get(1).split(",");
		assertEquals(Arrays.asList("南京", "2024-01-02"), Arrays.asList(first[0], first[2]));
		// The amount is compared as a number, so a form such as 10.50 also passes.
		assertEquals(0, new BigDecimal("10.5").compareTo(new BigDecimal(first[1])));

		assertEquals("success", JSON.parseObject(text(admin, "delete-downfile", "logId", logId)).getString("resFlag"));
		assertFalse(listed(admin, logId));
		// Deleting the record also removes its directory under download in the web path.
		assertFalse(new File(InitParamUtil.REAL_WEB_PATH, "download/" + logId).exists());
	}

	@Test
	public void unknownLogIdIsAnsweredWithNothing() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		MockHttpServletResponse res = call(admin, "download-file", "logId", "L-none", "fileName", "x");
		// An unknown log id gives a 200 with an empty body and no attachment header, and deleting
		// it must also answer 200.
		assertEquals(0, res.getContentAsByteArray().length);
		assertNull(res.getHeader("Content-Disposition"));
		text(admin, "delete-downfile", "logId", "L-none");
	}
}
