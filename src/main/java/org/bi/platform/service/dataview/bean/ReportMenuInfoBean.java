/*
 * One menu entry of a report: the menu id, the owning report id, a name, an int sort order and a
 * position string. It has only getters and setters.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 报表路径菜单bean
 */
public class ReportMenuInfoBean {
	/**
	 * 菜单id
	 */
	private String menuId;
	
	/**
	 * 报表id
	 */
	private String reportId;
	
	/**
	 * 菜单名称
	 */
	private String menuName;
	
	/**
	 * 排序
	 */
	private int orderId;
	
	/**
	 * 菜单位置
	 */
	private String alignment;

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
	public String getMenuName() {
		return menuName;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	/**
	 * orderId is an int, so an unset order reads as 0.
	 */
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getAlignment() {
		return alignment;
	}
	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
}
