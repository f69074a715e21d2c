/*
 * Checks SafetyModule in two scenarios. The first sets each password level and tries sample
 * passwords against it, then changes passwords under level 4, where the old password must match
 * and earlier passwords are refused. The second changes mobile and email, checking against the old
 * value and against numbers or addresses held by others. It then turns on the company's security
 * switches, searches company users and hands the admin job to another user.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.bi.platform.bean.UserBean;
import org.bi.platform.service.frame.register.bean.OpenServiceBean;
import org.bi.platform.service.sysmanage.module.SafetyModule;
import org.bi.util.MD5;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;

/**
 * 账号安全（SafetyModule）：各级密码强度、改密码（原密码、历史密码）、改手机号和邮箱（占用检查）、
 * 企业安全开关、管理员移交
 */
public class SafetyJobTest extends SysmanageTestSupport {

	@Autowired
	private SafetyModule module;

	/**
	 * Returns ok when validateFlag is true and the errorMsg key otherwise, so each attempt
	 * compares as one string.
	 */
	private String editPwd(String userId, String companyId, String oldPassword, String newPassword) {
		UserBean bean = new UserBean();
		bean.setUserID(userId);
		bean.setCompanyId(companyId);
		bean.setOldPassword(oldPassword);
		bean.setNewPassword(newPassword);
		JSONObject ret = module.editPwd(bean);
		return ret.getBooleanValue("validateFlag") ? "ok" : ret.getString("errorMsg");
	}

	@Test
	public void passwordLevelsAndHistoryDecideWhichPasswordsAreAccepted() {
		String companyId = company("SC", "1", 10, "1");
		String userId = user("SU", "abc123", companyId, "1", rootDep(companyId), "A", null, null);
		// Each row is level, password and expected result. At level 1 five digits fail and six
		// pass. At level 2 abcdef fails and abc123 passes. At level 3 abc123 fails and abc12#
		// passes.
		String[][] rules = { { "1", "12345", "false" }, { "1", "123456", "true" }, { "2", "abcdef", "false" },
				{ "2", "abc123", "true" }, { "3", "abc123", "false" }, { "3", "abc12#", "true" } };
		for (String[] rule : rules) {
			module.updatePsdlevel(companyId, rule[0], userId, "2024-01-01 00:00:00");
			assertEquals(rule[0] + ":" + rule[1], Boolean.valueOf(rule[2]), module.checkPwdLevel(userId, companyId, rule[1], true));
		}
		module.updatePsdlevel(companyId, "4", userId, "2024-01-01 00:00:00");
		assertEquals("4", module.queryCompanyPwdLevel(companyId));
		assertEquals("safety.msg.password.simple", editPwd(userId, companyId, "abc123", "abc123"));
		assertEquals("safety.msg.oldPsd.wrong", editPwd(userId, companyId, "wrong1", "abc12#"));
		assertEquals("ok", editPwd(userId, companyId, "abc123", "abc12#"));
		// The stored value is the MD5 of the new password, the same form user() stores.
		assertEquals(MD5.getMD5Encrypt("abc12#"), one("select user_password from user_info where user_id = ?", userId));
		// 级别4：用过的密码不能再用，登录时（flag=false）不查历史
		assertEquals("safety.msg.password.simple", editPwd(userId, companyId, "abc12#", "abc12#"));
		assertEquals(Boolean.TRUE, module.checkPwdLevel(userId, companyId, "abc12#", false));
		assertEquals("ok", editPwd(userId, companyId, "abc12#", "xyz98$"));
		// Two successful changes leave two history rows.
		assertEquals("2", one("select count(*) from user_pwd_his where user_id = ?", userId));
	}

	@Test
	public void contactsSwitchesAndAdministratorHandOver() {
		String companyId = company("SC", "1", 10, "1");
		String adminId = user("SA", "abc123", companyId, "1", rootDep(companyId), "A", mobile(1), "a" + suffix + "@example.com");
		String otherId = user("SO", "abc123", companyId, "1", rootDep(companyId), "C", mobile(2), "o" + suffix + "@example.com");

		// mobile(9) is not the admin's current number, mobile(2) belongs to otherId, and mobile(3)
		// is free.
		assertEquals("safety.msg.oldMobile.wrong", module.editMobile(mobile(9), mobile(3), adminId).getString("errorMsg"));
		assertEquals("safety.msg.mobile.exist", module.editMobile(mobile(1), mobile(2), adminId).getString("errorMsg"));
		assertEquals(Boolean.TRUE, module.editMobile(mobile(1), mobile(3), adminId).getBoolean("validateFlag"));
		assertEquals("safety.msg.existMobile", module.bindMobile(mobile(2), adminId).getString("errorMsg"));
		Map<String, String> email = new HashMap<String, String>();
		email.put("userId", adminId);
		email.put("oldEmail", "wrong@example.com");
		email.put("newEmail", "New" + suffix + "@Example.com");
		assertEquals("safety.msg.oldEmail.wrong", module.editEmail(email, "edit").getString("errorMsg"));
		email.put("oldEmail", "a" + suffix + "@example.com");
		email.put("newEmail", "O" + suffix + "@example.com");
		// This address differs from otherId's only in case yet counts as taken, so addresses
		// compare without case. The accepted address is stored lower-cased.
		assertEquals("safety.msg.email.exist", module.editEmail(email, "edit").getString("errorMsg"));
		email.put("newEmail", "New" + suffix + "@Example.com");
		assertEquals(Boolean.TRUE, module.editEmail(email, "edit").getBoolean("validateFlag"));
		assertEquals(mobile(3) + "|" + ("new" + suffix + "@example.com").toLowerCase(),
				one("select mobile_num || '|' || email from user_info where user_id = ?", adminId));

		module.updateWatermark(companyId, "1", adminId, "2024-01-01 00:00:00");
		module.updateSmscaptcha(companyId, "1", adminId, "2024-01-01 00:00:00");
		module.updateNocopy(companyId, "1", adminId, "2024-01-01 00:00:00");
		OpenServiceBean service = module.queryInfoValue(companyId);
		// psdLevel is still 1 from company(); the other three were just switched to 1.
		assertEquals("1|1|1|1", service.getOpenWatermark() + "|" + service.getSmsCaptcha() + "|" + service.getDataNoCopy()
				+ "|" + service.getPsdLevel());

		// With two users in the company, an empty name returns one and nobody returns none.
		assertEquals(1, module.queryCompanyUser("", companyId, adminId).size());
		assertEquals(0, module.queryCompanyUser("nobody", companyId, adminId).size());
		// After the hand-over the admin holds job B and otherId job A, and only otherId remains in
		// user_job with A.
		module.transAuth(adminId, otherId);
		assertEquals("B", module.checkUserInfo(adminId).getJobIds());
		assertEquals("A", module.checkUserInfo(otherId).getJobIds());
		assertEquals(otherId, one("select string_agg(user_id, ',') from user_job where job_id = 'A' and user_id in (?, ?)",
				adminId, otherId));
	}
}
