/*
 * Checks that ChartsUitlsFactory.build picks the chart-assembly class by chart type regardless of
 * letter case, including a hyphenated form such as Scatter-bubble. A type like bar falls back to
 * ChartsUtils.
 */
package org.bi.platform.service.dataview.charts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChartsUitlsFactoryTest {

	/** 各图表类型（忽略大小写，可带子类型）对应的组装类，其余类型用 ChartsUtils */
	@Test
	public void buildMapsChartTypesIgnoringCase() {
		assertEquals(IndicatorChartsUtils.class, ChartsUitlsFactory.build("INDICATOR").getClass());
		assertEquals(GaugeChartsUtils.class, ChartsUitlsFactory.build("Gauge").getClass());
		assertEquals(HeatmapChartsUtils.class, ChartsUitlsFactory.build("HEATMAP").getClass());
		assertEquals(ScatterChartsUtils.class, ChartsUitlsFactory.build("Scatter-bubble").getClass());
		assertEquals(TreemapChartsUtils.class, ChartsUitlsFactory.build("treeMap").getClass());
		assertEquals(ChartsUtils.class, ChartsUitlsFactory.build("bar").getClass());
	}
}
