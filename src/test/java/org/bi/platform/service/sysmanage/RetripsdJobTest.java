/*
 * Walks the password recovery flow of RetripsdModule for a user in a company with password level
 * 4. The user is found by id, email or mobile, and the match is stored in the session. A code is
 * mailed to a local GreenMail server and another written to the SMS outbox, and each is compared
 * with the cached value. The password is then changed under the level and history rules and
 * checked by logging in.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.bi.platform.bean.UserBean;
import org.bi.platform.service.frame.login.module.LoginModule;
import org.bi.platform.service.frame.retripsd.module.RetripsdModule;
import org.bi.platform.param.DynamicParam;
import org.bi.redis.RedisManage;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/**
 * 找回密码（RetripsdModule、SendValidateEmail、CreateSmsContent）：按手机号、邮箱、账号找到用户，
 * 邮件和短信验证码与缓存中的一致，按企业密码强度和历史密码改密码
 */
public class RetripsdJobTest extends SysmanageTestSupport {

	@Autowired
	private RetripsdModule module;

	@Autowired
	private LoginModule loginModule;

	/**
	 * Fails the test, showing the searched text, when the pattern is absent; otherwise returns the
	 * first group.
	 */
	private static String code(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Login counts as successful whenever validateUserInfo returns a non-null result.
	 */
	private boolean canLogin(String userId, String password) {
		UserBean bean = new UserBean();
		bean.setUserID(userId);
		bean.setUserPassword(password);
		return null != loginModule.validateUserInfo(bean);
	}

	@Test
	public void codesSentByMailAndSmsMatchTheCacheAndThePasswordIsReset() throws Exception {
		startMailServer();
		String companyId = company("RC", "1", 10, "4");
		String email = "r" + suffix.toLowerCase() + "@example.com";
		String userId = user("RU", "old12#x", companyId, "1", rootDep(companyId), "C", mobile(1), email);
		String noContact = user("RN", "old12#x", companyId, "1", rootDep(companyId), "C", null, null);
		MockHttpSession session = new MockHttpSession();

		assertEquals("retripsd.msg.noneUser", module.checkUser(session, "nobody" + suffix, "userId").getString("errorMsg"));
		// Ids are upper case, so lower-case input shows the id lookup ignores case; the email
		// check does the same with upper case.
		assertEquals(Boolean.TRUE, module.checkUser(session, userId.toLowerCase(), "userId").getBoolean("validateFlag"));
		assertEquals(userId, session.getAttribute("userId"));
		assertEquals(Boolean.TRUE, module.checkUser(session, email.toUpperCase(), "email").getBoolean("validateFlag"));
		assertEquals(userId, session.getAttribute("userId"));
		assertEquals(Boolean.TRUE, module.checkUser(session, mobile(1), "phone").getBoolean("validateFlag"));
		assertEquals(mobile(1) + "|" + userId, session.getAttribute("mobileNum") + "|" + session.getAttribute("userId"));
		// noContact has neither a mobile number nor an email, so both lookups fail.
		assertEquals("retripsd.msg.noBindingMobile", module.findMobileNum(session, noContact).getString("errorMsg"));
		assertEquals("retripsd.msg.noBindingEmail", module.findEmail(session, noContact).getString("errorMsg"));
		assertEquals(Boolean.TRUE, module.findEmail(session, userId).getBoolean("validateFlag"));
		assertEquals(email, session.getAttribute("email"));

		// 邮件验证码：收到的与缓存（键为邮箱）中的一致
		module.sendEmail(email);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(email, mails[0].getAllRecipients()[0].toString());
		assertEquals(DynamicParam.EMAIL_FROM_ADDRESS, mails[0].getFrom()[0].toString());
		String mailCode = code(Pattern.compile("验证码:<b>([0-9A-Z]{4})</b>"), html(mails[0]));
		assertEquals(RedisManage.get(email), mailCode);

		// 短信验证码：写入短信发件箱，缓存键为 retripsd_手机号
		module.findMobileNum(session, userId);
		module.sendSms(session);
		// Ordering by sms_id descending with limit 1 takes the newest outbox row for this number.
		String smsCode = code(Pattern.compile("验证码为：(\\d{6})"),
				one("select sms_content from sms_outbox where mobile_num = ? order by sms_id desc limit 1", mobile(1)));
		assertEquals(RedisManage.get("retripsd_" + mobile(1)), smsCode);

		// 企业密码强度 4：不合规则、用过的密码都不能用
		assertEquals("4", module.searchPsdLevel(userId));
		assertEquals("retripsd.msg.password.simple", module.changePsd("onlyletters", userId).getString("errorMsg"));
		assertEquals("retripsd.msg.password.simple", module.changePsd("1234/56", userId).getString("errorMsg"));
		// new12#x passes level 4, and reusing it right after is refused.
		assertEquals(Boolean.TRUE, module.changePsd("new12#x", userId).getBoolean("validateFlag"));
		assertEquals("retripsd.msg.password.simple", module.changePsd("new12#x", userId).getString("errorMsg"));
		assertTrue(canLogin(userId, "new12#x"));
		assertFalse(canLogin(userId, "old12#x"));
		// 强度 2：须有字母和数字，纯数字不行，另带特殊字符也可
		jdbc.update("update open_service set psd_level = '2' where company_id = ?", companyId);
		assertEquals("retripsd.msg.password.simple", module.changePsd("1234567", userId).getString("errorMsg"));
		assertEquals(Boolean.TRUE, module.changePsd("abc1234!", userId).getBoolean("validateFlag"));
		// cleanSupport leaves Redis alone, so the two code keys are removed here.
		RedisManage.del(email);
		RedisManage.del("retripsd_" + mobile(1));
	}
}
