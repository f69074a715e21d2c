/*
 * Tests company user management through UserListModule against the test database and a local mail
 * server. Adding a user is checked for the initial password, the company flag, the job, one site
 * message and one email. Duplicate mobiles, case-insensitive duplicate emails and a full company
 * must each be rejected with its own code. Listing, paging and department-path names are checked
 * next, then edits, including an admin editing itself. Deletion must be soft and must also remove
 * the user's job links. Steps share one company and its two users, so their order matters.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.frame.login.module.LoginModule;
import org.bi.platform.service.sysmanage.bean.JobInfoBean;
import org.bi.platform.service.sysmanage.bean.UserInfoBean;
import org.bi.platform.service.sysmanage.module.UserListModule;
import org.bi.util.MD5;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 企业用户管理（UserListModule）：新增（查重、初始密码、站内消息、邮件）、部门路径列表、最大用户数、修改、删除
 */
public class UserListJobTest extends SysmanageTestSupport {

	@Autowired
	private UserListModule module;

	@Autowired
	private LoginModule loginModule;

	/**
	 * Fills the fields the add and edit calls read. jobIds takes a single job id here.
	 */
	private UserInfoBean bean(String companyId, String depId, String name, String mobile, String email, String jobId) {
		UserInfoBean bean = new UserInfoBean();
		bean.setCompanyId(companyId);
		bean.setDepId(depId);
		bean.setUserName(name);
		bean.setMobileNum(mobile);
		bean.setEmail(email);
		bean.setJobIds(jobId);
		return bean;
	}

	@Test
	public void companyUsersAreAddedListedLimitedEditedAndRemoved() throws Exception {
		// Starts the mail server that greenMail later reads, so the welcome mail sent by
		// userListAdd can be inspected.
		startMailServer();
		// The company is created with a limit of 2 users. With the admin and the first added user
		// it is full, which is what the later full check relies on.
		String companyId = company("UC", "1", 2, "1");
		String root = rootDep(companyId);
		// Adds a second-level department under the root, so the user list can show a two-step
		// department path.
		jdbc.update("insert into dep_info (dep_id, dep_name, parent_dep_id, dep_degree, company_id) values (?, '销售部', ?, 2, ?)",
				companyId + "S", root, companyId);
		String adminId = user("UA", "admin123", companyId, "1", root, "A", mobile(1), null);
		// The address is lower-case here; the later duplicate check sends it in upper case to show
		// that email matching ignores case.
		String email = "zs" + suffix.toLowerCase() + "@example.com";

		UserInfoBean add = bean(companyId, companyId + "S", "张三", mobile(2), email, "B");
		add.setAdminId(adminId);
		assertEquals("success", module.userListAdd(add));
		String userId = add.getUserId();
		// The stored password is the MD5 of INIT_PASSWD, the company flag is 1 and the single
		// user_job row holds job B, joined into one pipe-separated string for a single comparison.
		assertEquals(MD5.getMD5Encrypt(DynamicParam.INIT_PASSWD) + "|1|B", one("select u.user_password || '|' || u.company_flag"
				+ " || '|' || j.job_id from user_info u join user_job j on j.user_id = u.user_id where u.user_id = ?", userId));
		assertEquals("1", one("select count(*) from msg_info where accept_user_id = ?", userId));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(email, mails[0].getAllRecipients()[0].toString());
		assertTrue(html(mails[0]).contains("初始密码为： " + DynamicParam.INIT_PASSWD));
		assertEquals(DynamicParam.EMAIL_FROM_ADDRESS, mails[0].getFrom()[0].toString());
		// mobile(2) now belongs to the first added user, so the add fails with "phone" even though
		// no email is given.
		assertEquals("phone", module.userListAdd(bean(companyId, root, "李四", mobile(2), null, "C")));
		// A fresh mobile with the same email in upper case fails with "email".
		assertEquals("email", module.userListAdd(bean(companyId, root, "李四", mobile(3), email.toUpperCase(), "C")));

		UserBean query = new UserBean();
		query.setCompanyId(companyId);
		query.setDepId(companyId + "S");
		List<UserBean> inDep = module.getUserList(1, 10, query);
		assertEquals(1, inDep.size());
		// Filtering by the sales department returns only the added user, whose department name is
		// the path from the company root to the department, joined by " -> ".
		assertEquals("企业" + companyId + " -> 销售部", inDep.get(0).getDepName());
		query.setDepId(null);
		assertEquals(2, module.getUserList(1, 10, query).size());
		// Page 2 with a page size of 1 holds the second of the company's two users.
		assertEquals(1, module.getUserList(2, 1, query).size());
		// 企业已满员：有效用户数达到最大用户数（2）时不能再加
		assertEquals("2", module.isFullUser(companyId));
		// isFullUser reports 2, and a third add is refused with "full" and leaves exactly two live
		// rows.
		assertEquals("full", module.userListAdd(bean(companyId, root, "王五", mobile(3), null, "C")));
		assertEquals("2", one("select count(*) from user_info where company_id = ? and del_flag = '0'", companyId));

		// The password is overwritten directly so the next check can show that the edit resets it
		// to the initial password.
		jdbc.update("update user_info set user_password = 'changed' where user_id = ?", userId);
		// The mobile and email are passed empty, yet the row keeps mobile(2), so empty values do
		// not clear stored ones.
		UserInfoBean edit = bean(companyId, root, "张三丰", "", "", "C");
		edit.setUserId(userId);
		assertEquals("success", module.userListEdit(edit, adminId));
		assertEquals("张三丰|" + root + "|" + mobile(2) + "|C|" + MD5.getMD5Encrypt(DynamicParam.INIT_PASSWD), one(
				"select u.user_name || '|' || u.dep_id || '|' || u.mobile_num || '|' || j.job_id || '|' || u.user_password"
						+ " from user_info u join user_job j on j.user_id = u.user_id where u.user_id = ?", userId));
		UserInfoBean self = bean(companyId, root, "管理员", mobile(2), null, "C");
		self.setUserId(adminId);
		// The admin editing itself with a mobile held by another user is refused with "phone";
		// with a free number the edit succeeds, but the admin's job A and mobile(1) stay as they
		// were.
		assertEquals("phone", module.userListEdit(self, adminId));
		self.setMobileNum(mobile(4));
		assertEquals("success", module.userListEdit(self, adminId));
		assertEquals("A|" + mobile(1), one("select j.job_id || '|' || u.mobile_num from user_info u"
				+ " join user_job j on j.user_id = u.user_id where u.user_id = ?", adminId));
		assertEquals("C", module.getUserInfoById(userId).getJobIds());
		// The job list offered for management never contains the admin job A.
		for (JobInfoBean job : module.getManageJobInfo()) {
			assertTrue(!"A".equals(job.getJobId()));
		}

		// Deletion only sets del_flag to 1 and removes the user_job rows, and the deleted user can
		// no longer log in with the initial password.
		module.deleteUserList(userId);
		assertEquals("1|0", one("select del_flag || '|' || (select count(*) from user_job where user_id = ?)"
				+ " from user_info where user_id = ?", userId, userId));
		UserBean login = new UserBean();
		login.setUserID(userId);
		login.setUserPassword(DynamicParam.INIT_PASSWD);
		assertNull(loginModule.validateUserInfo(login));
		// With the department filter cleared, only the admin is left in the list.
		assertEquals(1, module.getUserList(1, 10, query).size());
	}
}
