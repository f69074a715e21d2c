package org.bi.platform.report.data;

import org.bi.platform.report.data.iface.ReportData;

/**
 * 报表数据工厂。
 * 实现类把 SqlSession 保存在实例字段中，所以每次调用都返回新实例，请求之间互不影响。
 * 用哪一种由调用方决定（有缓存表名时用缓存方式）。
 */
public class ReportDataFactory {

	/**
	 * 直接查询数据源的报表数据
	 * 
	 * @return 新的 ReportDataNormal
	 */
	public static ReportData openReportDataNormal() {
		return new ReportDataNormal();
	}

	/**
	 * 查询报表缓存表的报表数据
	 * 
	 * @return 新的 ReportDataCache
	 */
	public static ReportData openReportDataCache() {
		return new ReportDataCache();
	}

}
