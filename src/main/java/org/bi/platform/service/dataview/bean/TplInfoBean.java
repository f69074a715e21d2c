/*
 * Holds one report template: its id, name, configuration as JSON text, use count, company id,
 * delete flag, and the creator and modifier ids and times. It has only getters and setters.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 报表模板信息bean
 */
public class TplInfoBean {
	/**
	 * 模板id
	 */
	private String tplId;
	
	/**
	 * 模板名称
	 */
	private String tplName;
	
	/**
	 * 模板配置(JSON字符串)
	 */
	private String tplConfig;
	
	/**
	 * 使用次数
	 */
	private String usedNum;
	
	/**
	 * 企业id
	 */
	private String companyId;
	
	/**
	 * 删除标识
	 */
	private String delFlag;
	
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

	public String getTplId() {
		return tplId;
	}
	public void setTplId(String tplId) {
		this.tplId = tplId;
	}
	public String getTplName() {
		return tplName;
	}
	public void setTplName(String tplName) {
		this.tplName = tplName;
	}
	/**
	 * The configuration is stored as JSON text and is not parsed or checked here.
	 */
	public String getTplConfig() {
		return tplConfig;
	}
	public void setTplConfig(String tplConfig) {
		this.tplConfig = tplConfig;
	}
	/**
	 * The use count is a String, not a number, so increasing it means parsing and re-formatting it
	 * wherever it is changed.
	 */
	public String getUsedNum() {
		return usedNum;
	}
	public void setUsedNum(String usedNum) {
		this.usedNum = usedNum;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	/**
	 * The delete flag is also a String; which values mean deleted is not fixed by this bean.
	 */
	public String getDelFlag() {
		return delFlag;
	}
	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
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
