/*
 * Records a recharge through FinanceModule and checks that it is stored in hundredths, credited to
 * the company's vantages, and found only within a matching date range. It then inserts consumption
 * rows directly and checks the service names the module builds from service id and order count,
 * and its name filter.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.bi.platform.service.sysmanage.bean.ConsumeBean;
import org.bi.platform.service.sysmanage.bean.RechargeBean;
import org.bi.platform.service.sysmanage.module.FinanceModule;
import org.bi.util.DateUtil;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 企业账单（FinanceModule）：充值（金额 x100 记录、计入积分、按日期查）、消费记录（存储按 MB/GB 显示，按名称筛选）
 */
public class FinanceJobTest extends SysmanageTestSupport {

	@Autowired
	private FinanceModule module;

	private RechargeBean range(String companyId, String start, String end) {
		RechargeBean bean = new RechargeBean();
		bean.setCompanyId(companyId);
		bean.setRechargeStartTime(start);
		bean.setRechargeEndTime(end);
		return bean;
	}

	@Test
	public void rechargesAddVantagesAndConsumptionIsNamedByService() throws Exception {
		String companyId = company("FC", "1", 10, "1");
		String adminId = user("FA", "abc123", companyId, "1", rootDep(companyId), "A", null, null);
		RechargeBean recharge = new RechargeBean();
		recharge.setCompanyId(companyId);
		recharge.setPayMoneyStr("10.5");
		recharge.setAdminId(adminId);
		module.insertCompamyRecharge(recharge);
		// Starting from 0 vantages, 10.5 becomes 1050: money is kept times 100, and the same
		// amount is added to vantages.
		assertEquals(1050, module.queryConmpanyVantages(companyId));
		String today = DateUtil.getToday("yyyy-MM-dd");
		List<RechargeBean> list = module.queryRechargeList(range(companyId, today, today));
		assertEquals(1, list.size());
		assertEquals(1050, list.get(0).getPayMoney());
		assertEquals(0, module.queryRechargeList(range(companyId, "2000-01-01", "2000-01-02")).size());
		// An unknown company yields 0 rather than an error.
		assertEquals(0, module.queryConmpanyVantages("NO" + suffix));

		// Each row is a service id and an order count. Consume times fall back one day per row
		// (03, 02, 01), the same order in which the names are expected.
		String[][] rows = { { "FW10001", "2048" }, { "FW10001", "500" }, { "FW10002", "5" } };
		for (int i = 0; i < rows.length; i++) {
			jdbc.update("insert into consume_info (consume_id, company_id, service_id, order_num, consume_money, consume_time)"
					+ " values (?, ?, ?, ?, 100, ?)", "CS" + i + suffix, companyId, rows[i][0], Integer.parseInt(rows[i][1]),
					"2024-01-0" + (3 - i) + " 10:00:00");
		}
		ConsumeBean query = new ConsumeBean();
		query.setCompanyId(companyId);
		List<String> names = new ArrayList<String>();
		for (ConsumeBean bean : module.queryConsumeList(query)) {
			names.add(bean.getServiceName());
		}
		// For FW10001, 2048 is shown as 2.00GB and 500 as 500MB; FW10002 counts users.
		assertEquals("[2.00GB存储空间, 500MB存储空间, 5人用户数]", names.toString());
		query.setServiceName("GB");
		assertEquals(1, module.queryConsumeList(query).size());
	}
}
