/*
 * Holds one page of a query result: the total record count across all pages, and the page's rows,
 * each row a list of column-value cells.
 */
package org.bi.bace;

import java.util.List;

/**
 * 分页查询结果bean
 */
public class PagerCacheBean {
	//总记录数
	private int cntNum;
	//当前页数据
	private List<List<MapBean>> dataList;

	public int getCntNum() {
		return cntNum;
	}
	public void setCntNum(int cntNum) {
		this.cntNum = cntNum;
	}
	public List<List<MapBean>> getDataList() {
		return dataList;
	}
	public void setDataList(List<List<MapBean>> dataList) {
		this.dataList = dataList;
	}
}
