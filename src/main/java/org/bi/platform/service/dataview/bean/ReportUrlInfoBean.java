/*
 * Links a report menu to its path settings: the menu id, report id, path configuration as JSON
 * text and an int sort order. It has only getters and setters, and the JSON text is neither parsed
 * nor checked.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 报表菜单路径bean
 */
public class ReportUrlInfoBean {
	/**
	 * 菜单id
	 */
	private String menuId;
	
	/**
	 * 报表id
	 */
	private String reportId;
	
	/**
	 * 路径配置(JSON字符串)
	 */
	private String urlConfig;
	
	/**
	 * 排序
	 */
	private int orderId;

	public String getMenuId() {
		return menuId;
	}
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getUrlConfig() {
		return urlConfig;
	}
	public void setUrlConfig(String urlConfig) {
		this.urlConfig = urlConfig;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
}
