package org.bi.platform.report.data.iface;

import com.alibaba.fastjson.JSONObject;

import org.bi.platform.report.bean.ReportDataBean;

/**
 * 报表数据接口：图形与表格数据的展现
 */
public interface ReportData {

	/**
	 * 图表数据展现
	 * 
	 * @param reportDataBean 请求参数
	 * @return 图表数据 JSON 串，出错时为 null
	 */
	String viewChartData(ReportDataBean reportDataBean);

	/**
	 * 表格数据展现
	 * 
	 * @param reportDataBean 请求参数
	 * @return 表格数据
	 */
	JSONObject viewTableData(ReportDataBean reportDataBean);

}
