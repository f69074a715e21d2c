/*
 * Drives the data-view controller through MockMvc to check report viewing rights, share keys,
 * expiry dates, exports and email pushing. Before each test a five-line sales CSV is loaded and
 * its column ids are looked up. A bar report summing sales by region is then saved by admin, so
 * every test starts from that report. After each test the export directories that the test itself
 * created are removed. Helpers build the widget JSON, compute the encrypted id a share link
 * carries, make a small PNG, and read back workbook cells and report listings.
 */
package org.bi.platform.service.dataview.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.dataview.DataViewTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 查看与分享报表（权限、预览、加密分享链接）、导出图片/PPT/表格、邮件推送、报表有效期
 */
public class DataViewShareTest extends DataViewTestSupport {

	/**
	 * Sums from these rows, used by the chart and cross-table checks: 华北 100.5 + 50 = 150.5, 华东
	 * 200, 华南 80. Product A totals 380.5, B totals 50, and the grand total is 430.5.
	 */
	private static final String SALES = "区域,产品,销售额\n华北,A,100.5\n华北,B,50\n华东,A,200\n华南,A,80\n";

	/**
	 * Filled in saveReport before each test; the column ids must be set before save() runs,
	 * because save() reads region and amount.
	 */
	private String dataId;
	private String region;
	private String product;
	private String amount;
	private String reportId;

	/** 导出写在程序工作目录 tempFile/ 与 webapp temp/ 下，测试前不存在时测试后删掉 */
	private File tempFileDir;
	private File webTempDir;
	/**
	 * Recorded before the test runs, so removeExportDirs deletes only directories that the exports
	 * created.
	 */
	private boolean tempFileDirExisted;
	private boolean webTempDirExisted;

	@Before
	public void saveReport() throws Exception {
		// Every name carries suffix; the expiry queries later filter on it.
		dataId = loadCsv("分享" + suffix, SALES);
		region = attrIds(dataId).get("区域");
		product = attrIds(dataId).get("产品");
		amount = attrIds(dataId).get("销售额");
		reportId = save(admin, "分享报表" + suffix, "0");
		tempFileDir = new File("tempFile");
		tempFileDirExisted = tempFileDir.exists();
		// getRealPath("") is the webapp root; exported workbooks land in its temp folder.
		webTempDir = new File(context.getServletContext().getRealPath(""), "temp");
		webTempDirExisted = webTempDir.exists();
	}

	@After
	public void removeExportDirs() {
		if (!tempFileDirExisted) {
			tempFileDir.delete();
		}
		// File.delete removes only empty directories, so report.xlsx has to go before webTempDir
		// can be deleted.
		new File(webTempDir, "report.xlsx").delete();
		if (!webTempDirExisted) {
			webTempDir.delete();
		}
	}

	@Test
	public void reportIsViewedByRightPreviewOrShareKeyAndRefusedOtherwise() throws Exception {
		// 创建人查看：pc 页面及公司开通的服务，记录访问
		mvc.perform(post(BASE + "view/F0501").session(admin).param("reportId", reportId))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/pc.jsp"))
				.andExpect(model().attribute("reportId", reportId)).andExpect(model().attribute("copyFlag", "0"))
				.andExpect(model().attribute("openEmailFlag", "1"));
		// A single view by the creator writes exactly one visit row.
		assertEquals("1", one("select count(*)::varchar from report_visit_log where report_id = ?", reportId));
		// 大屏报表（appType 1 从报表中读出）
		String appId = save(admin, "大屏" + suffix, "1");
		mvc.perform(post(BASE + "view/F0501").session(admin).param("reportId", appId))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/real-time-app.jsp"))
				.andExpect(model().attribute("isView", 1)).andExpect(model().attribute("appType", "1"));
		// 预览：不查权限
		MockHttpSession other = session(user("RSV"), "C");
		mvc.perform(post(BASE + "view/F0501").session(other).param("previewKey", "K" + suffix))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/pc.jsp"))
				.andExpect(model().attribute("previewKey", "K" + suffix));

		// 同企业的普通用户：报表有效期内可看，过期后拒绝（/501），持加密分享链接仍可看
		callObj(admin, "edit-report-expireDate", "reportId", reportId, "expireDate", "2999-12-31");
		mvc.perform(post(BASE + "view/F0501").session(other).param("reportId", reportId))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/pc.jsp"));
		assertEquals("success", callObj(admin, "edit-report-expireDate", "reportId", reportId, "expireDate", "2020-01-01")
				.getString("result"));
		mvc.perform(post(BASE + "view/F0501").session(other).param("reportId", reportId))
				.andExpect(forwardedUrl("/WEB-INF//501.jsp"));
		mvc.perform(post(BASE + "penetrate-show/F0501").session(other).param("reportId", reportId))
				.andExpect(forwardedUrl("/WEB-INF//501.jsp"));
		// The key must be the encryption of this same id, so the expired report still opens. The
		// key built for appId does not match reportId and is refused.
		mvc.perform(post(BASE + "view/F0501").session(other).param("forwardReportId", reportId)
				.param("forwardReportKey", shareKey(reportId)))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/pc.jsp"))
				.andExpect(model().attribute("reportId", reportId));
		mvc.perform(post(BASE + "penetrate-show/F0501").session(other).param("forwardReportId", reportId)
				.param("forwardReportKey", shareKey(reportId)))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/penetrate-show.jsp"));
		mvc.perform(post(BASE + "view/F0501").session(other).param("forwardReportId", reportId)
				.param("forwardReportKey", shareKey(appId))).andExpect(forwardedUrl("/WEB-INF//501.jsp"));
		// 编辑只给创建人（及管理员）
		mvc.perform(post(BASE + "edit/F0501").session(other).param("reportId", reportId))
				.andExpect(forwardedUrl("/WEB-INF//501.jsp"));

		// 浏览页取报表与图表数据（容器尚无缓存表时按原数据）
		JSONObject info = callObj(other, "queryViewInfo", "reportId", reportId);
		// The stored config key is spelled resportConfig, and the test reads it under that name;
		// the chart options sit at widgets[0].option.
		JSONObject widget = JSONObject.parseObject(info.getString("resportConfig")).getJSONArray("widgets").getJSONObject(0)
				.getJSONObject("option");
		JSONObject dataParams = widget.getJSONObject("config").getJSONObject("build").getJSONObject("dataParams");
		// hasRight is false for a user who did not create the report.
		assertEquals(false, dataParams.getBooleanValue("hasRight"));
		String chart = call(other, "viewChartData", "dataId", dataId, "chartType", "bar", "dataType", "1",
				"dimAttrJsonStr", widget.getJSONObject("config").getString("dataPanel"), "filterJsonStr", "[]",
				"isViewPage", "1", "containerid", widget.getString("el"));
		// Regions come in the ascending order that save() sets, and each value is the regional sum
		// written as a double, e.g. 华北 = 100.5 + 50 = "150.5".
		assertEquals("[{\"name\":\"华东\",\"dimKey\":\"\",\"value\":\"200.0\",\"group\":\"销售额\"},"
				+ "{\"name\":\"华北\",\"dimKey\":\"\",\"value\":\"150.5\",\"group\":\"销售额\"},"
				+ "{\"name\":\"华南\",\"dimKey\":\"\",\"value\":\"80.0\",\"group\":\"销售额\"}]", chart);
	}

	@Test
	public void expiryDatesAreListedPerJobAndEdited() throws Exception {
		mvc.perform(post(BASE + "report-expiredate/F0501").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/myreport/report-expiredate.jsp"));
		String userId = user("RSE");
		MockHttpSession other = session(userId, "C");
		// The other user owns this report; admin then sets its expiry date.
		String ownId = save(other, "自建" + suffix, "0");
		callObj(admin, "edit-report-expireDate", "reportId", ownId, "expireDate", "2030-06-30");

		// 管理员：本企业的报表；普通用户：自己的报表
		List<String> managed = names(callArr(admin, "query-report-expireDate", "reportName", suffix));
		java.util.Collections.sort(managed);
		assertEquals(Arrays.asList("分享报表" + suffix + "@null", "自建" + suffix + "@2030-06-30"), managed);
		assertEquals(Arrays.asList("自建" + suffix + "@2030-06-30"),
				names(callArr(other, "query-report-expireDate", "reportName", suffix)));
		// With rows=1, page 2 holds exactly one of the two matching reports.
		assertEquals(1, callArr(admin, "query-report-expireDate", "reportName", suffix, "page", "2", "rows", "1").size());
		// 清空有效期即长期有效
		callObj(admin, "edit-report-expireDate", "reportId", ownId, "expireDate", "");
		assertEquals(Arrays.asList("自建" + suffix + "@null"),
				names(callArr(other, "query-report-expireDate", "reportDesc", "按区域")));
	}

	@Test
	public void reportIsExportedAsImagePptAndWorkbook() throws Exception {
		byte[] png = png();
		// The same data URL feeds both the image export and the PPT export.
		String dataUrl = "data:image/png;base64," + Base64.encodeBase64String(png);
		MockHttpServletResponse image = mvc.perform(post(BASE + "downImageFile/F0501").session(admin)
				.param("reportId", reportId).param("fileName", "chart").param("imgBaseStr", dataUrl)).andReturn().getResponse();
		// The response body must be the decoded PNG, byte for byte.
		assertArrayEquals(png, image.getContentAsByteArray());
		assertEquals("attachment;filename=chart.png", image.getHeader("Content-disposition"));

		// pptStr joins two data URLs with "&&", and each image becomes its own slide.
		MockHttpServletResponse ppt = mvc.perform(post(BASE + "download-ppt-file/F0501").session(admin)
				.param("reportId", reportId).param("fileName", "slides").param("pptStr", dataUrl + "&&" + dataUrl))
				.andReturn().getResponse();
		XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(ppt.getContentAsByteArray()));
		try {
			assertEquals(2, show.getSlides().size());
			for (XSLFSlide slide : show.getSlides()) {
				List<byte[]> pictures = new ArrayList<byte[]>();
				for (XSLFShape shape : slide.getShapes()) {
					// The cast expects every shape to be a picture; any other shape would throw
					// and fail the test.
					pictures.add(((XSLFPictureShape) shape).getPictureData().getData());
				}
				assertEquals(1, pictures.size());
				assertArrayEquals(png, pictures.get(0));
			}
		} finally {
			show.close();
		}

		// 交叉表（带合计）导出：行 区域，列 产品
		JSONObject table = new JSONObject();
		// Region is the row dimension, product the column dimension, and the measure is sum of
		// sales.
		table.put("rowsData", list(attr(region, "区域", "3")));
		table.put("colsData", list(attr(product, "产品", "3")));
		table.put("attrData", list(attr(amount, "销售额", "1").fluentPut("funcName", "sum")));
		// Both JSON parameters are URL-encoded before they are sent.
		List<List<String>> sheet = workbook(mvc.perform(post(BASE + "down-table-data/F0501").session(admin)
				.param("dataId", dataId).param("chartType", "tableCnt").param("dataType", "1")
				.param("dimAttrJsonStr", URLEncoder.encode(table.toJSONString(), "UTF-8"))
				.param("filterJsonStr", URLEncoder.encode("[]", "UTF-8"))).andReturn().getResponse());
		// Row 0 holds the row-header title, the products and the 合计 column. Row 1 holds the
		// measure name under each column and is blank under the row header.
		assertEquals(Arrays.asList("区域", "A", "B", "合计"), sheet.get(0).subList(0, 4));
		assertEquals(Arrays.asList("", "销售额", "销售额", "销售额"), sheet.get(1).subList(0, 4));
		List<String> rows = new ArrayList<String>();
		// Data rows start at index 2 and are compared as sorted strings because their order is not
		// asserted. 华东 has no B sale, so that cell stays empty.
		for (List<String> row : sheet.subList(2, sheet.size())) {
			rows.add(row.toString());
		}
		java.util.Collections.sort(rows);
		// Sorting by code point puts 华东, 华北, 华南 first and the 合计 total row last.
		assertEquals(Arrays.asList("[华东, 200.0, , 200.0]", "[华北, 100.5, 50.0, 150.5]", "[华南, 80.0, , 80.0]",
				"[合计, 380.5, 50.0, 430.5]"), rows);

		// 明细表导出
		JSONObject detail = new JSONObject();
		// The filter keeps only 华北, so the two 华北 rows remain, in CSV order.
		detail.put("rowsData", list(attr(region, "区域", "3"), attr(amount, "销售额", "1")));
		List<List<String>> details = workbook(mvc.perform(post(BASE + "down-table-data/F0501").session(admin)
				.param("dataId", dataId).param("chartType", "tableDet").param("dataType", "1")
				.param("dimAttrJsonStr", URLEncoder.encode(detail.toJSONString(), "UTF-8"))
				.param("filterJsonStr", URLEncoder.encode(list(attr(region, "区域", "3").fluentPut("filterType", "1")
						.fluentPut("filterValue", "华北")).toJSONString(), "UTF-8"))).andReturn().getResponse());
		// Numeric cells come back as doubles, so 50 reads as "50.0".
		assertEquals(Arrays.asList(Arrays.asList("区域", "销售额"), Arrays.asList("华北", "100.5"),
				Arrays.asList("华北", "50.0")), details);

		// 图片与PPT各记一次下载
		JSONObject counts = callObj(admin, "count-email", "reportId", reportId);
		// Only the image and PPT exports count here; the two workbook downloads leave the count at
		// 2.
		assertEquals(2, counts.getIntValue("downLoadCount"));
		assertEquals(0, counts.getIntValue("emailCount"));
	}

	@Test
	public void reportIsEmailedThroughTheSmtpServer() throws Exception {
		// GreenMail listens on the configured SMTP port on localhost with authentication off, so
		// the controller's mail reaches it. It is started before any request and stopped in
		// finally.
		GreenMail greenMail = new GreenMail(new ServerSetup(DynamicParam.EMAIL_SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		try {
			assertEquals("1", callObj(admin, "is-send-email").getString("openEmailFlag"));
			String dataUrl = "data:image/png;base64," + Base64.encodeBase64String(png());
			mvc.perform(post(BASE + "to-email/F0501").session(admin).param("reportId", reportId).param("img", dataUrl))
					.andExpect(forwardedUrl("/WEB-INF/view/platform/dataview/component/email.jsp"))
					.andExpect(model().attribute("title", "分享报表" + suffix)).andExpect(model().attribute("desc", "按区域"))
					.andExpect(model().attribute("img", dataUrl));

			String theme = "周报" + suffix;
			// Two comma-separated addresses are sent, and a flag of 0 is the success result.
			assertEquals(0, callObj(admin, "send-email", "theme", theme, "emailAddress", "a@localhost,b@localhost", "img",
					dataUrl, "content", "各区域销售\n请查收", "reportId", reportId).getIntValue("flag"));
			// Waits up to 5000 ms for two messages, one per address, each with a single recipient.
			assertTrue(greenMail.waitForIncomingEmail(5000, 2));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(2, mails.length);
			List<String> receivers = new ArrayList<String>();
			for (MimeMessage mail : mails) {
				receivers.add(mail.getAllRecipients()[0].toString());
				assertEquals(theme, mail.getSubject());
				Multipart parts = (Multipart) mail.getContent();
				// Newlines in the content become <br/>, followed by a footer naming the sending
				// user id.
				assertEquals("各区域销售<br/>请查收<br/><br/>本邮件由用户" + ADMIN_ID + "推送", parts.getBodyPart(0).getContent());
				Part attachment = parts.getBodyPart(1);
				// The attachment file name is MIME-encoded, so it is decoded before the
				// comparison.
				assertEquals(theme + ".png", javax.mail.internet.MimeUtility.decodeText(attachment.getFileName()));
				assertArrayEquals(png(), StreamUtils.copyToByteArray(attachment.getInputStream()));
			}
			java.util.Collections.sort(receivers);
			assertEquals(Arrays.asList("a@localhost", "b@localhost"), receivers);
			// The email log stores all the addresses joined with ';'.
			assertEquals("a@localhost;b@localhost", one("select push_email from report_email_log where report_id = ?", reportId));
			assertEquals(1, callObj(admin, "count-email", "reportId", reportId).getIntValue("emailCount"));
		} finally {
			greenMail.stop();
		}
	}

	/** 保存一个按区域汇总销售额的柱图报表 */
	private String save(MockHttpSession session, String name, String appType) throws Exception {
		// Region is the dimension, sorted ascending, and the measure is the sum of sales; the
		// container id is "c" plus the report name.
		JSONObject panel = new JSONObject().fluentPut("dimData", list(attr(region, "区域", "3").fluentPut("order", "asc")))
				.fluentPut("attrData", list(attr(amount, "销售额", "1").fluentPut("funcName", "sum")));
		JSONObject widget = new JSONObject().fluentPut("option", new JSONObject().fluentPut("el", "c" + name)
				.fluentPut("chartType", "bar").fluentPut("config", new JSONObject()
						.fluentPut("build", new JSONObject().fluentPut("dataParams", new JSONObject().fluentPut("dataId", dataId)))
						.fluentPut("dataPanel", panel)));
		// The config is sent as a JSON string. The call must answer "OK", and the new id is
		// returned.
		JSONObject result = callObj(session, "saveViewInfo", "reportName", name, "reportDesc", "按区域", "appType", appType,
				"dataId", dataId, "resportConfig", new JSONObject().fluentPut("widgets", list(widget)).toJSONString());
		assertEquals("OK", result.getString("result"));
		return result.getString("reportId");
	}

	/** 分享链接的加密报表id：AES/ECB，密钥取 share.key 的 SHA-256 前16字节，十六进制 */
	private static String shareKey(String id) throws Exception {
		// copyOf cuts the 32-byte digest to 16 bytes, which gives an AES-128 key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest(DynamicParam.get("share.key", "").getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The ciphertext is hex-encoded in lower case; with PKCS5 padding it fills whole 16-byte
		// blocks, i.e. 32 hex characters per block.
		return org.apache.commons.codec.binary.Hex.encodeHexString(cipher.doFinal(id.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] png() throws Exception {
		// A 4×3 RGB image with one red pixel. The mail test calls this again and compares, so each
		// call must yield the same bytes.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** 工作簿第一个工作表的单元格文本 */
	private static List<List<String>> workbook(MockHttpServletResponse response) throws Exception {
		// The file name header is checked before the body is parsed as XLSX.
		assertEquals("attachment;filename=report.xlsx", response.getHeader("Content-disposition"));
		XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
		try {
			List<List<String>> cells = new ArrayList<List<String>>();
			Sheet sheet = book.getSheetAt(0);
			for (Row row : sheet) {
				List<String> line = new ArrayList<String>();
				// getLastCellNum is one past the last cell index; a missing cell is added as "" so
				// columns stay aligned.
				for (int i = 0; i < row.getLastCellNum(); i++) {
					Cell cell = row.getCell(i);
					if (null == cell) {
						line.add("");
					} else if (CellType.NUMERIC == cell.getCellTypeEnum()) {
						// String.valueOf on a double gives e.g. "200.0" for 200.
						line.add(String.valueOf(cell.getNumericCellValue()));
					} else {
						line.add(cell.getStringCellValue());
					}
				}
				cells.add(line);
			}
			return cells;
		} finally {
			book.close();
		}
	}

	private static List<String> names(JSONArray reports) {
		List<String> names = new ArrayList<String>();
		for (Object item : reports) {
			JSONObject report = (JSONObject) item;
			// The value reads "name@expireDate"; a missing expiry shows as "null".
			names.add(report.getString("reportName") + "@" + report.getString("expireDate"));
		}
		return names;
	}

	private static JSONObject attr(String attrId, String name, String attrType) {
		// fieldName is set to the attribute id, and the display name also serves as modifyName.
		return new JSONObject().fluentPut("attrId", attrId).fluentPut("attrName", name).fluentPut("modifyName", name)
				.fluentPut("attrType", attrType).fluentPut("attrClass", "1").fluentPut("fieldName", attrId);
	}

	private static JSONArray list(Object... items) {
		// Wraps the arguments in a fastjson array, in argument order.
		return new JSONArray(Arrays.asList(items));
	}
}
