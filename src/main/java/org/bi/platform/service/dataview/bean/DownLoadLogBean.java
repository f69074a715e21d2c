/*
 * One report download log record, holding the log id, report id, requester address, downloader id
 * and time, all as strings. It has only getters and setters.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 报表下载日志bean
 */
public class DownLoadLogBean {
	/**
	 * 日志id
	 */
	private String logId;
	
	/**
	 * 报表id
	 */
	private String reportId;
	
	/**
	 * 下载ip
	 */
	private String ipAddress;
	
	/**
	 * 下载人id
	 */
	private String adminId;
	
	/**
	 * 下载时间
	 */
	private String adminTime;

	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	/**
	 * The address is kept as a plain string, with no parsing or format check.
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getAdminId() {
		return adminId;
	}
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
}
