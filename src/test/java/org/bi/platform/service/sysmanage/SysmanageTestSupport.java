/*
 * Shared base for Spring web-context tests. Before each test it builds MockMvc and a JdbcTemplate,
 * draws a random id suffix and notes which upload files already exist. Helpers then insert
 * companies with root departments and service rows, and users under that suffix; they also open
 * sessions and start a local SMTP server. After each test it stops the mail server and restores
 * the SMTP settings, deletes every row tied to the recorded companies and users, and removes
 * upload files that appeared.
 */
package org.bi.platform.service.sysmanage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.bi.platform.param.DynamicParam;
import org.bi.util.MD5;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 用户侧（登录、个人信息、企业管理）测试的公共准备：按需建测试企业（根部门、服务开关）和用户，
 * 编号带本次运行的随机后缀；结束时删除这些企业和用户的数据，以及上传目录中新产生的文件
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public abstract class SysmanageTestSupport {

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected DataSource dataSource;

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	/** 本次运行的后缀（大写字母数字） */
	protected String suffix;

	/**
	 * Ids created by company(); cleanSupport also deletes any user found in these companies.
	 */
	private final List<String> companyIds = new ArrayList<String>();

	/**
	 * A set, since users found by company are merged into it.
	 */
	private final Set<String> userIds = new HashSet<String>();

	/** 测试用的SMTP服务器（startMailServer 启动，结束时停止），及原来的邮件服务器设置 */
	protected GreenMail greenMail;
	/**
	 * SMTP host and port as they were before startMailServer, put back after the test.
	 */
	private String routeHost;
	private int smtpPort;

	/** 上传目录（webapp/uploads）及其中原有的文件 */
	private File uploadDir;
	private boolean uploadDirExisted;
	private Set<String> uploadFiles = new HashSet<String>();

	@Before
	public void prepareSupport() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		jdbc = new JdbcTemplate(dataSource);
		// The mask clears the sign bit, and the modulus 36^8 keeps the base-36 text to eight
		// characters or fewer. JUnit makes a new instance per test, so each test has its own
		// suffix and lists.
		suffix = Long.toString((new Random().nextLong() & Long.MAX_VALUE) % 2821109907456L, 36).toUpperCase();
		uploadDir = new File(context.getServletContext().getRealPath("/"), "uploads");
		// Remembered so cleanup removes the directory only if the test created it.
		uploadDirExisted = uploadDir.isDirectory();
		if (uploadDirExisted) {
			for (String name : uploadDir.list()) {
				uploadFiles.add(name);
			}
		}
	}

	@After
	public void cleanSupport() {
		if (null != greenMail) {
			greenMail.stop();
			DynamicParam.SMTP_ROUTE_HOST = routeHost;
			DynamicParam.EMAIL_SMTP_PORT = smtpPort;
		}
		for (String companyId : companyIds) {
			// This also catches users that the code under test inserted in these companies, not
			// only those made by user().
			userIds.addAll(jdbc.queryForList("select user_id from user_info where company_id = ?", String.class, companyId));
		}
		for (String userId : userIds) {
			// Must run before user_info is deleted, since the subquery reads the user's mobile
			// number from it.
			jdbc.update("delete from sms_outbox where mobile_num = (select mobile_num from user_info where user_id = ?)", userId);
			jdbc.update("delete from user_job where user_id = ?", userId);
			jdbc.update("delete from user_img where user_id = ?", userId);
			jdbc.update("delete from user_pwd_his where user_id = ?", userId);
			jdbc.update("delete from login_log where user_id = ?", userId);
			jdbc.update("delete from msg_info where accept_user_id = ? or send_user_id = ?", userId, userId);
			jdbc.update("delete from company_auth where user_id = ?", userId);
			jdbc.update("delete from company_blacklist where user_id = ?", userId);
			jdbc.update("delete from user_info where user_id = ?", userId);
		}
		// Company rows go after user rows, with company_info last among its tables.
		for (String companyId : companyIds) {
			jdbc.update("delete from dep_info where company_id = ?", companyId);
			jdbc.update("delete from open_service where company_id = ?", companyId);
			jdbc.update("delete from company_theme where company_id = ?", companyId);
			jdbc.update("delete from recharge_info where company_id = ?", companyId);
			jdbc.update("delete from consume_info where company_id = ?", companyId);
			jdbc.update("delete from company_auth where company_id = ?", companyId);
			jdbc.update("delete from company_blacklist where company_id = ?", companyId);
			jdbc.update("delete from company_info where company_id = ?", companyId);
		}
		if (uploadDir.isDirectory()) {
			for (File file : uploadDir.listFiles()) {
				// Only names absent before the test are deleted.
				if (!uploadFiles.contains(file.getName())) {
					file.delete();
				}
			}
			if (!uploadDirExisted) {
				uploadDir.delete();
			}
		}
	}

	/**
	 * 建企业：根部门（编号 企业id+"D"，与企业同名）和服务开关
	 * @param tag 企业id前缀
	 * @param companyFlag '1' 企业 / '0' 个人
	 * @param psdLevel 密码强度 1..4
	 * @return 企业id
	 */
	protected String company(String tag, String companyFlag, int maxUserNum, String psdLevel) {
		// Ids are tag plus suffix, so using the same tag twice in one test inserts a duplicate id.
		String companyId = tag + suffix;
		companyIds.add(companyId);
		jdbc.update("insert into company_info (company_id, company_name, company_type, company_flag, all_space, used_space,"
				+ " balance, vantages, max_user_num, del_flag) values (?, ?, 'T01', ?, 1024, 0, 0, 0, ?, '0')",
				companyId, "企业" + companyId, companyFlag, maxUserNum);
		// The root department has parent '0', degree 1, and the same name as the company.
		jdbc.update("insert into dep_info (dep_id, dep_name, parent_dep_id, dep_degree, company_id) values (?, ?, '0', 1, ?)",
				rootDep(companyId), "企业" + companyId, companyId);
		jdbc.update("insert into open_service (company_id, valid_flag, psd_level, open_watermark, sms_captcha, data_no_copy,"
				+ " open_email_flag) values (?, '1', ?, '0', '0', '0', '1')", companyId, psdLevel);
		return companyId;
	}

	protected static String rootDep(String companyId) {
		return companyId + "D";
	}

	/**
	 * 建用户（密码按 MD5 保存）
	 * @return 用户id
	 */
	protected String user(String tag, String password, String companyId, String companyFlag, String depId, String jobId,
			String mobile, String email) {
		// The user name is 用户 plus the id, which tests compare against.
		String userId = tag + suffix;
		userIds.add(userId);
		jdbc.update("insert into user_info (user_id, user_name, user_password, mobile_num, email, company_id, company_flag,"
				+ " dep_id, del_flag) values (?, ?, ?, ?, ?, ?, ?, ?, '0')",
				userId, "用户" + userId, MD5.getMD5Encrypt(password), mobile, email, companyId, companyFlag, depId);
		jdbc.update("insert into user_job (user_id, job_id) values (?, ?)", userId, jobId);
		return userId;
	}

	/** 启动本机SMTP服务器（任意端口，不校验登录），程序发的邮件都发到这里 */
	protected void startMailServer() {
		routeHost = DynamicParam.SMTP_ROUTE_HOST;
		smtpPort = DynamicParam.EMAIL_SMTP_PORT;
		// Port 0 with dynamicPort lets the system pick a free port, and authentication is disabled
		// so the server accepts mail without credentials.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		// These static settings send every mail the application sends to this server until
		// cleanSupport restores them.
		DynamicParam.SMTP_ROUTE_HOST = "127.0.0.1";
		DynamicParam.EMAIL_SMTP_PORT = greenMail.getSmtp().getPort();
	}

	/** 邮件的 HTML 正文（第一部分，已解码） */
	protected static String html(MimeMessage mail) throws Exception {
		// The mail must be multipart; the first part's content is returned as text.
		return ((Multipart) mail.getContent()).getBodyPart(0).getContent().toString();
	}

	/** 本次运行不重复的手机号 */
	protected String mobile(int n) {
		// For example, suffix A gives 10, so mobile(1) is 13100000100. The units digit of n goes
		// third and the tens digit last, so n from 0 to 99 gives distinct numbers.
		long value = Long.parseLong(suffix, 36) % 10000000L;
		return String.format("13%d%07d%d", n % 10, value, n / 10 % 10);
	}

	/** 会话中的登录用户 */
	protected MockHttpSession session(String userId, String companyId, String jobId) {
		// The company flag is always 1, and only one job id is set.
		UserSessionBean bean = new UserSessionBean();
		bean.setUserID(userId);
		bean.setUserName("用户" + userId);
		bean.setCompanyId(companyId);
		bean.setCompanyFlag("1");
		bean.setJobIdArray(new String[] { jobId });
		MockHttpSession session = new MockHttpSession(context.getServletContext());
		SessionInfoUtil.setUserSessBean(session, bean);
		return session;
	}

	protected String one(String sql, Object... args) {
		// Spring's queryForObject needs exactly one row and converts the value, such as a count,
		// to String.
		return jdbc.queryForObject(sql, String.class, args);
	}
}
