/*
 * Runs CompanyModule against the database through one scenario. A company is renamed and retyped,
 * a user of a personal company applies twice to join it and is then blacklisted, that user
 * upgrades their own company to an enterprise, and company types are searched by name. Companies
 * and users come from the SysmanageTestSupport helpers, and checks read tables directly with
 * one().
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.bi.platform.bean.CompanyBean;
import org.bi.platform.service.sysmanage.bean.CompanyAuthBean;
import org.bi.platform.service.sysmanage.bean.CompanyTypeBean;
import org.bi.platform.service.sysmanage.module.CompanyModule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 企业信息（CompanyModule）：改企业信息（根部门同名）、申请加入企业（撤回旧申请、通知管理员）、黑名单、
 * 个人账号升级为企业、企业类型
 */
public class CompanyJobTest extends SysmanageTestSupport {

	@Autowired
	private CompanyModule module;

	@Test
	public void companyInfoJoinRequestsAndUpgradeToEnterprise() throws Exception {
		String companyId = company("CC", "1", 10, "1");
		String adminId = user("CA", "abc123", companyId, "1", rootDep(companyId), "A", null, null);
		String ownCompany = company("CP", "0", 1, "1");
		String userId = user("CU", "abc123", ownCompany, "0", rootDep(ownCompany), "A", null, null);

		CompanyBean info = new CompanyBean();
		info.setCompanyId(companyId);
		info.setCompanyName("新名称" + suffix);
		info.setCompanyType("T02");
		info.setAdminId(adminId);
		module.updateCompanyInfo(info);
		assertEquals("新名称" + suffix + "|T02", module.queryCompanyInfo(companyId).getCompanyName() + "|"
				+ module.queryCompanyInfo(companyId).getCompanyType());
		// Renaming the company must also rename its root department, whose id rootDep builds from
		// the company id.
		assertEquals("新名称" + suffix, one("select dep_name from dep_info where dep_id = ?", rootDep(companyId)));

		CompanyAuthBean apply = new CompanyAuthBean();
		apply.setUserId(userId);
		apply.setCompanyId(companyId);
		apply.setApplyMsg("申请加入");
		module.sendJoinAuthMsg(apply);
		// Sending twice leaves one open request in state 1 and one older row in state 4. Each send
		// adds a message for the admin, hence the count of 2 below.
		module.sendJoinAuthMsg(apply);
		List<CompanyAuthBean> open = module.haveHandleAuthMsg(userId);
		assertEquals(1, open.size());
		assertEquals("1|新名称" + suffix, open.get(0).getHandleState() + "|" + open.get(0).getCompanyName());
		assertEquals("4", one("select string_agg(handle_state, ',') from company_auth where user_id = ? and handle_state <> '1'", userId));
		assertEquals("2", one("select count(*) from msg_info where accept_user_id = ?", adminId));

		assertFalse(module.userInBlacklist(companyId, userId));
		jdbc.update("insert into company_blacklist (company_id, user_id) values (?, ?)", companyId, userId);
		assertTrue(module.userInBlacklist(companyId, userId));

		CompanyBean upgrade = new CompanyBean();
		upgrade.setCompanyId(ownCompany);
		upgrade.setCompanyName("升级企业" + suffix);
		upgrade.setAdminId(userId);
		// Upgrading sets company_flag to 1 on both the company and the user and renames the user's
		// root department. It also leaves the user no request in state 1.
		module.updateCompanyFlag(upgrade);
		assertEquals("1|升级企业" + suffix, one("select company_flag || '|' || company_name from company_info where company_id = ?", ownCompany));
		assertEquals("1|升级企业" + suffix, one("select u.company_flag || '|' || d.dep_name from user_info u"
				+ " join dep_info d on d.dep_id = u.dep_id where u.user_id = ?", userId));
		assertEquals("0", one("select count(*) from company_auth where user_id = ? and handle_state = '1'", userId));

		List<CompanyTypeBean> types = module.queryCompanyType("政府");
		assertEquals(1, types.size());
		assertEquals("T02", types.get(0).getCompanyTypeId());
		// With an empty filter at least three types come back.
		assertTrue(module.queryCompanyType("").size() >= 3);
	}
}
