/*
 * Holds one report's stored information: name and description, the report configuration as JSON
 * text, the app type, and the data set id with its deleted flag. It also holds a label id, two
 * navigation ids, menu info as JSON text, a thumbnail, an expiry, and the creator and modifier ids
 * and times. It has only getters and setters and keeps every value as given.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 报表信息bean
 */
public class ReportInfoBean {
	/**
	 * 报表id
	 */
	private String reportId;
	
	/**
	 * 报表名称
	 */
	private String reportName;
	
	/**
	 * 报表描述
	 */
	private String reportDesc;
	
	/**
	 * 报表配置(JSON字符串)
	 */
	private String resportConfig;
	
	/**
	 * 应用类型
	 */
	private String appType;
	
	/**
	 * 数据集id
	 */
	private String dataId;
	
	/**
	 * 数据集是否被删除
	 */
	private int dataDeletaFlag;
	
	/**
	 * 标签id
	 */
	private String labelId;
	
	/**
	 * 一级导航id
	 */
	private String naviLevel1;
	
	/**
	 * 二级导航id
	 */
	private String naviLevel2;
	
	/**
	 * 路径菜单信息(JSON字符串)
	 */
	private String urlMenuInfo;
	
	/**
	 * 缩略图
	 */
	private String thumbURL;
	
	/**
	 * 推广有效期
	 */
	private String expireDate;
	
	/**
	 * 创建人id
	 */
	private String createId;
	
	/**
	 * 创建时间
	 */
	private String createTime;
	
	/**
	 * 管理员id
	 */
	private String adminId;
	
	/**
	 * 修改时间
	 */
	private String adminTime;

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getReportDesc() {
		return reportDesc;
	}
	public void setReportDesc(String reportDesc) {
		this.reportDesc = reportDesc;
	}
	/**
	 * The accessors spell this property as resportConfig, so anything that maps it by property
	 * name has to use that spelling.
	 */
	public String getResportConfig() {
		return resportConfig;
	}
	public void setResportConfig(String resportConfig) {
		this.resportConfig = resportConfig;
	}
	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	/**
	 * dataDeletaFlag is an int, so an unset value reads as 0; nothing here defines what each value
	 * means.
	 */
	public int getDataDeletaFlag() {
		return dataDeletaFlag;
	}
	public void setDataDeletaFlag(int dataDeletaFlag) {
		this.dataDeletaFlag = dataDeletaFlag;
	}
	public String getLabelId() {
		return labelId;
	}
	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}
	public String getNaviLevel1() {
		return naviLevel1;
	}
	public void setNaviLevel1(String naviLevel1) {
		this.naviLevel1 = naviLevel1;
	}
	public String getNaviLevel2() {
		return naviLevel2;
	}
	public void setNaviLevel2(String naviLevel2) {
		this.naviLevel2 = naviLevel2;
	}
	/**
	 * Menu info is kept as unparsed JSON text; the bean does not check it.
	 */
	public String getUrlMenuInfo() {
		return urlMenuInfo;
	}
	public void setUrlMenuInfo(String urlMenuInfo) {
		this.urlMenuInfo = urlMenuInfo;
	}
	public String getThumbURL() {
		return thumbURL;
	}
	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}
	/**
	 * The expiry is a string; this bean does no date parsing or comparison.
	 */
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	/**
	 * Creation and modification times are plain strings with no format applied.
	 */
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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
