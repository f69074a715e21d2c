/*
 * Records one push of a report by mail: the log id, the report, the addresses it went to, and who
 * pushed it and when. All values are Strings stored as given, the push time included.
 */
package org.bi.bace;

/**
 * 报表邮件推送日志bean
 */
public class EmailLogBean {
	//日志id
	private String logId;
	//报表id
	private String reportId;
	//推送邮箱(多个以;分隔)
	private String pushEmail;
	//管理员id
	private String adminId;
	//推送时间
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
	public String getPushEmail() {
		return pushEmail;
	}
	public void setPushEmail(String pushEmail) {
		this.pushEmail = pushEmail;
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
