/*
 * Chooses which chart-data assembler to create from a stored chart type string. build trims the
 * type and first matches the indicator type. For any other type it drops a subtype at the first
 * '-', lowercases the rest and compares it with four fixed types. Anything unmatched, including
 * null, gets a fresh ChartsUtils.
 */
package org.bi.platform.service.dataview.charts;

import java.util.Locale;

import org.bi.util.Constant;

/**
 * 按图表类型取得图表数据组装类。
 * 类型忽略大小写；保存的类型可能带子类型（如 "bar-stack"），此时按 "-" 前的主类型取。
 * 表格类型（tableDet、tableCnt 等）不经过此处，由 TableUtils 处理。
 */
public class ChartsUitlsFactory {

	/** 仪表盘。页面脚本不在仓库中，类型名按图表类名取 */
	private static final String CHART_TYPE_GAUGE = "gauge";

	/** 热力图 */
	private static final String CHART_TYPE_HEATMAP = "heatmap";

	/** 散点图 */
	private static final String CHART_TYPE_SCATTER = "scatter";

	/** 矩形树图 */
	private static final String CHART_TYPE_TREEMAP = "treemap";

	/**
	 * 取得图表数据组装类
	 * 
	 * @param chartType 图表类型
	 * @return 指标卡、仪表盘、热力图、散点图、矩形树图各用其子类，其余（柱、线、饼等，含空）用 ChartsUtils
	 */
	public static ChartsUtils build(String chartType) {
		if (null == chartType) {
			return new ChartsUtils();
		}
		String type = chartType.trim();
		if (type.equalsIgnoreCase(Constant.ECHARTS_TYPE_INDICATOR)) {
			return new IndicatorChartsUtils();
		}
		// childIndex > 0 leaves a type that starts with '-' whole, so it falls through to
		// ChartsUtils. Example: 'Gauge-ring' becomes 'Gauge', then 'gauge', which gives
		// GaugeChartsUtils.
		int childIndex = type.indexOf('-');
		if (childIndex > 0) {
			type = type.substring(0, childIndex);
			if (type.equalsIgnoreCase(Constant.ECHARTS_TYPE_INDICATOR)) {
				return new IndicatorChartsUtils();
			}
		}
		// Locale.ROOT keeps the lowercasing independent of the server's default locale.
		type = type.toLowerCase(Locale.ROOT);
		if (CHART_TYPE_GAUGE.equals(type)) {
			return new GaugeChartsUtils();
		} else if (CHART_TYPE_HEATMAP.equals(type)) {
			return new HeatmapChartsUtils();
		} else if (CHART_TYPE_SCATTER.equals(type)) {
			return new ScatterChartsUtils();
		} else if (CHART_TYPE_TREEMAP.equals(type)) {
			return new TreemapChartsUtils();
		}
		return new ChartsUtils();
	}

}
