/*
 * Drives the login controller through mock HTTP requests and then checks the session bean,
 * database rows and redirects that result. Every login goes through the login helper, which
 * Base64-encodes account and password, appends extra name/value pairs and parses the JSON reply,
 * always on a session the test keeps so state carries between calls. The first test follows the
 * seed administrator from the login page through the menu pages to logout. The second forces
 * product run mode and counts failed logins up to the captcha check. The last two build companies,
 * users and a join request with the inherited helpers and check that login moves the user into the
 * target company, or refuses while an import is running.
 */
package org.bi.platform.service.frame.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bi.platform.bean.UserBean;
import org.bi.platform.service.sysmanage.SysmanageTestSupport;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.RandomValidateCode;
import org.bi.webbace.util.SessionInfoUtil;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 登录（LoginController）：种子管理员登录并进入主框架的首页、错误密码与验证码、登录时加入企业
 */
public class LoginFlowTest extends SysmanageTestSupport {

	/**
	 * Sends userID and userPassword in Base64 form on the given session, so an error count,
	 * captcha code or user bean kept there carries over to the next call; the reply is parsed as a
	 * JSON object whose flags (validateFlag, showObject, errorMsg, updateFlag, retMsg) the tests
	 * read.
	 */
	private JSONObject login(MockHttpSession session, String userId, String password, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post("/platform/login/validate-login/login").session(session)
				.param("userID", base64(userId)).param("userPassword", base64(password));
		// Steps by two over name/value pairs, so ("captcha", "ab12") adds captcha=ab12; an odd
		// count makes params[i + 1] run past the end and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	/**
	 * Encodes the UTF-8 bytes of the value, so non-ASCII input keeps its multi-byte form inside
	 * the Base64 text.
	 */
	private static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** 视图名及其 JSP 文件存在 */
	private void assertView(MvcResult result, String viewName) {
		// Checks the logical view name first, then resolves the forwarded URL against the webapp
		// source folder, so a view whose JSP file is absent still fails.
		assertEquals(viewName, result.getModelAndView().getViewName());
		// The forwarded URL is also the failure message, so a missing file is reported by its
		// path.
		assertTrue(result.getResponse().getForwardedUrl(),
				new File("src/main/webapp" + result.getResponse().getForwardedUrl()).isFile());
	}

	@Test
	public void seedAdministratorLogsInAndTheFrameOpensTheJobIndexPage() throws Exception {
		// The session is tied to the web context's servlet context and the same object is reused
		// for every request, because its id is expected to change at login.
		MockHttpSession session = new MockHttpSession(context.getServletContext());
		// The login page must render the login view before any credentials are sent.
		assertView(mvc.perform(get("/platform/login/index").session(session)).andReturn(), "view/platform/frame/login/login");
		// Counts the login_log rows already present for BIADMIN, so the later check can expect
		// exactly one more whatever earlier runs left.
		int logins = jdbc.queryForObject("select count(*) from login_log where user_id = 'BIADMIN'", Integer.class);

		// 账号小写输入也能登录（账号以大写保存）；登录后会话换新编号
		String preLoginId = session.getId();
		// Lower-case account name; the session bean is expected to hold the upper-case BIADMIN.
		JSONObject ret = login(session, "biadmin", "bi123456");
		assertEquals(Boolean.TRUE, ret.getBoolean("validateFlag"));
		// The id read before login must differ from the one after it.
		assertNotEquals(preLoginId, session.getId());
		UserSessionBean bean = SessionInfoUtil.getUserSessBean(session);
		assertEquals("BIADMIN", bean.getUserID());
		assertEquals("C0001", bean.getCompanyId());
		assertEquals("1", bean.getCompanyFlag());
		assertArrayEquals(new String[] { "A" }, bean.getJobIdArray());
		// Only requires F0101, F0102 and F0103 to be among the function-right keys; other keys may
		// be present.
		assertTrue(bean.getFuncRightMap().keySet().containsAll(Arrays.asList("F0101", "F0102", "F0103")));
		// A successful login adds exactly one login_log row.
		assertEquals(logins + 1, (int) jdbc.queryForObject("select count(*) from login_log where user_id = 'BIADMIN'", Integer.class));
		// The seed account is not flagged for a forced password change.
		assertNull(session.getAttribute("forceChangePwd"));

		// After login the page URL redirects to the frame, and the frame in turn redirects to the
		// account-info page F0101.
		assertEquals("/platform/frame/login", mvc.perform(get("/platform/login/page").session(session)).andReturn()
				.getResponse().getRedirectedUrl());
		assertEquals("/platform/sysmanage/user/info/f0101", mvc.perform(get("/platform/frame/login").session(session))
				.andReturn().getResponse().getRedirectedUrl());
		// Menu entries are HTML fragments; joining them lets the checks below search one string.
		String menu = String.join("", bean.getSysMenuList());
		assertTrue(menu, menu.contains("/platform/sysmanage/user/info/f0101") && menu.contains("账户信息"));
		// 资源与报表的功能页面也在菜单中，各自打开其页面
		String[][] pages = { { "开放接口订阅", "/platform/openapi/openapi-list-page/f0205" },
				{ "下载管理", "/platform/resmanage/db/data-downfile/f0206" }, { "选择数据", "/platform/dataview/chooseDataPage/f0301" },
				{ "实时分析大屏", "/platform/dataview/real-time-app/f0302" },
				{ "推广报表有效期", "/platform/dataview/report-expiredate/f0303" } };
		// For each {label, url} pair the menu must contain the exact anchor markup ending in the
		// label, and a GET on the url must forward to an existing JSP under /view/platform/.
		for (String[] page : pages) {
			assertTrue(menu, menu.contains("href='" + page[1] + "'><i style='width: 14px; height: 14px;'></i><span>" + page[0]));
			String jsp = mvc.perform(get(page[1]).session(session)).andReturn().getResponse().getForwardedUrl();
			assertTrue(jsp, jsp.contains("/view/platform/") && new File("src/main/webapp" + jsp).isFile());
		}

		// Account information page: the model must carry the user's department name and exactly
		// one job row.
		MvcResult info = mvc.perform(get("/platform/sysmanage/user/info/f0101").session(session)).andReturn();
		assertView(info, "view/platform/sysmanage/user/user-info");
		UserBean userBean = (UserBean) info.getModelAndView().getModel().get("userBean");
		assertEquals("默认企业", userBean.getDepName());
		assertEquals(1, ((List<?>) info.getModelAndView().getModel().get("userJobList")).size());

		// Security page flags for the seed account: transAuthFlag true and mobileNumFlag false.
		MvcResult safety = mvc.perform(get("/platform/sysmanage/user/safety/f0102").session(session)).andReturn();
		assertView(safety, "view/platform/sysmanage/user/user-safety");
		assertEquals(Boolean.TRUE, safety.getModelAndView().getModel().get("transAuthFlag"));
		assertEquals(Boolean.FALSE, safety.getModelAndView().getModel().get("mobileNumFlag"));
		// The two account pages under F0103 must map to different views.
		assertView(mvc.perform(get("/platform/sysmanage/user/account/f0103").session(session)).andReturn(),
				"view/platform/sysmanage/user/account-info");
		assertView(mvc.perform(get("/platform/sysmanage/user/accountSa/f0103").session(session)).andReturn(),
				"view/platform/sysmanage/user/account-sa");

		// refresh answers retFlag true while a user is logged in.
		assertEquals(Boolean.TRUE, JSON.parseObject(mvc.perform(post("/platform/login/refresh/f0101").session(session))
				.andReturn().getResponse().getContentAsString()).getBoolean("retFlag"));
		// The logout reply is not read; only the removal of the session bean is checked.
		mvc.perform(post("/platform/login/logout/f0101").session(session));
		assertNull(SessionInfoUtil.getUserSessBean(session));
	}

	@Test
	public void wrongPasswordIsRefusedAndAfterThreeFailuresTheCaptchaIsAsked() throws Exception {
		// RUN_MODE is a static setting shared by all tests; its old value is saved here and
		// restored in finally, so later tests see it unchanged even when an assertion fails.
		String runMode = InitParamUtil.RUN_MODE;
		InitParamUtil.RUN_MODE = "product";
		try {
			MockHttpSession session = new MockHttpSession(context.getServletContext());
			// Three failed tries: an unknown account first, then two wrong passwords. Both kinds
			// give the same showObject and errorMsg, and errorFlag turns true only at i = 3, so an
			// unknown account counts toward the limit like a bad password.
			for (int i = 1; i <= 3; i++) {
				JSONObject ret = login(session, i == 1 ? "NOSUCHUSER" : "BIADMIN", "wrong-password");
				assertEquals(Boolean.FALSE, ret.getBoolean("validateFlag"));
				assertEquals("password", ret.getString("showObject"));
				assertEquals("login.msg.user.validateError", ret.getString("errorMsg"));
				assertEquals(i >= 3, ret.getBooleanValue("errorFlag"));
			}
			// After three failures the correct password without a captcha parameter is refused on
			// the captcha, and no user bean is stored.
			JSONObject noCaptcha = login(session, "BIADMIN", "bi123456");
			assertEquals("captcha", noCaptcha.getString("showObject"));
			assertEquals("login.msg.captcha.error", noCaptcha.getString("errorMsg"));
			assertNull(SessionInfoUtil.getUserSessBean(session));

			// Puts the expected code straight into the session under the captcha key; "ab12" sent
			// next must match "AB12", so case is not compared.
			session.setAttribute(RandomValidateCode.RANDOM_CODE_KEY, "AB12");
			assertEquals(Boolean.TRUE, login(session, "BIADMIN", "bi123456", "captcha", "ab12").getBoolean("validateFlag"));
			// A successful login resets errorCount to the integer 0.
			assertEquals(0, session.getAttribute("errorCount"));
		} finally {
			InitParamUtil.RUN_MODE = runMode;
		}
	}

	@Test
	public void singleUserJoinsTheCompanyThatAgreedAtLogin() throws Exception {
		String toCompany = company("TJ", "1", 10, "3");
		// Target balance 1000 is set so that the transfer of the user's own balance shows up as a
		// sum.
		jdbc.update("update company_info set balance = 1000 where company_id = ?", toCompany);
		// Administrator of the target company, one of the two recipients counted in msg_info at
		// the end.
		String toAdmin = user("TJA", "admin123", toCompany, "1", rootDep(toCompany), "A", null, null);
		String ownCompany = company("PJ", "0", 1, "1");
		// The user's own company holds balance 300 and vantages 7, the amounts expected to end up
		// in the target.
		jdbc.update("update company_info set balance = 300, vantages = 7 where company_id = ?", ownCompany);
		String userId = user("PU", "pu123456", ownCompany, "0", rootDep(ownCompany), "A", null, null);
		// Pending join request (handle_state '2') from the user to the target company; the suffix
		// keeps msg_id unique for each run.
		jdbc.update("insert into company_auth (msg_id, user_id, company_id, handle_state, apply_time)"
				+ " values (?, ?, ?, '2', '2024-01-01 00:00:00')", "AU" + suffix, userId, toCompany);

		MockHttpSession session = new MockHttpSession(context.getServletContext());
		// A first login without updateFlag only asks: the reply carries updateFlag "1" and no
		// session bean is stored yet.
		JSONObject ask = login(session, userId, "pu123456");
		assertEquals("1", ask.getString("updateFlag"));
		assertNull(SessionInfoUtil.getUserSessBean(session));

		// Repeating the login with updateFlag=1 confirms the join and logs the user in under the
		// target company.
		JSONObject done = login(session, userId, "pu123456", "updateFlag", "1");
		assertEquals("login.msg.user.updateOver", done.getString("retMsg"));
		UserSessionBean bean = SessionInfoUtil.getUserSessBean(session);
		assertEquals(toCompany, bean.getCompanyId());
		assertEquals("1", bean.getCompanyFlag());
		// Job B in the new company replaces the job A the user held before.
		assertArrayEquals(new String[] { "B" }, bean.getJobIdArray());
		// 新企业要求密码强度 3，原密码只有字母数字
		assertEquals("1", session.getAttribute("forceChangePwd"));

		// The user row now points at the target company with company_flag 1 and its root
		// department.
		assertEquals(toCompany + "|1|" + rootDep(toCompany), one(
				"select company_id || '|' || company_flag || '|' || dep_id from user_info where user_id = ?", userId));
		assertEquals("B", one("select string_agg(job_id, ',') from user_job where user_id = ?", userId));
		// Balance 1000 + 300 = 1300 and vantages 7 in the target company.
		assertEquals("1300|7", one("select balance || '|' || vantages from company_info where company_id = ?", toCompany));
		// The user's old company is marked deleted and its open_service rows made invalid.
		assertEquals("1", one("select del_flag from company_info where company_id = ?", ownCompany));
		assertEquals("0", one("select valid_flag from open_service where company_id = ?", ownCompany));
		// The join request moves to handle_state "9".
		assertEquals("9", one("select handle_state from company_auth where msg_id = ?", "AU" + suffix));
		// A distinct count of 2 means both the user and the target administrator received at least
		// one message.
		assertEquals("2", one("select count(distinct accept_user_id) from msg_info where accept_user_id in (?, ?)",
				userId, toAdmin));
	}

	@Test
	public void aJoinRefusedForRunningImportsGoesThroughOnceTheyAreDone() throws Exception {
		// Both companies get a storage row pointing at the same database, and the user owns an
		// import in state '2'.
		String toCompany = company("TD", "1", 10, "1");
		String ownCompany = company("PD", "0", 1, "1");
		String userId = user("PD", "pd123456", ownCompany, "0", rootDep(ownCompany), "A", null, null);
		jdbc.update("insert into company_auth (msg_id, user_id, company_id, handle_state, apply_time)"
				+ " values (?, ?, ?, '2', '2024-01-01 00:00:00')", "AD" + suffix, userId, toCompany);
		// 两个企业登记在同一个存储库上（加入时不搬表），用户有一个正在导入的文件
		for (String companyId : new String[] { ownCompany, toCompany }) {
			// One row per company, with db_id "DB" plus the company id.
			jdbc.update("insert into company_storage_db (company_id, db_id, db_name, db_type, db_url, db_schema)"
					+ " values (?, ?, 'bi', 'postgresql', 'jdbc:postgresql://127.0.0.1:5432/bi', 'bi')", companyId, "DB" + companyId);
		}
		// Import file row in state '2', not deleted, created by the user.
		jdbc.update("insert into config_import_file (data_id, create_id, import_state, del_flag) values (?, ?, '2', '0')",
				"DD" + suffix, userId);
		// The finally block deletes the import row and both storage rows even when an assertion
		// fails.
		try {
			// Confirming at once with updateFlag=1 on a fresh session is refused with dealingData,
			// and the join request stays at handle_state '2'.
			JSONObject refused = login(new MockHttpSession(context.getServletContext()), userId, "pd123456", "updateFlag", "1");
			assertEquals("login.msg.user.dealingData", refused.getString("retMsg"));
			assertEquals("2", one("select handle_state from company_auth where msg_id = ?", "AD" + suffix));

			// Moving the import to state '9' lets the same two-step login go through on a new
			// session.
			jdbc.update("update config_import_file set import_state = '9' where data_id = ?", "DD" + suffix);
			MockHttpSession session = new MockHttpSession(context.getServletContext());
			assertEquals("1", login(session, userId, "pd123456").getString("updateFlag"));
			assertEquals("login.msg.user.updateOver", login(session, userId, "pd123456", "updateFlag", "1").getString("retMsg"));
			assertEquals(toCompany, SessionInfoUtil.getUserSessBean(session).getCompanyId());
		} finally {
			jdbc.update("delete from config_import_file where data_id = ?", "DD" + suffix);
			jdbc.update("delete from company_storage_db where company_id in (?, ?)", ownCompany, toCompany);
		}
	}
}
