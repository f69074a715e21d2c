/*
 * Holds a single company id as a String, with a plain getter and setter.
 */
package org.bi.platform.service.overview.bean;

/**
 * 企业全局消息设置bean
 */
public class SysGlobalBean {
	//企业id
	private String companyId;

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
}
