/*
 * Plain holder pairing a company type id with its display name. Each getter returns the field
 * exactly as last set, or null until set.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 企业类型bean
 */
public class CompanyTypeBean {
	//企业类型id
	private String companyTypeId;
	//企业类型名称
	private String companyTypeName;

	public String getCompanyTypeId() {
		return companyTypeId;
	}
	public void setCompanyTypeId(String companyTypeId) {
		this.companyTypeId = companyTypeId;
	}
	public String getCompanyTypeName() {
		return companyTypeName;
	}
	public void setCompanyTypeName(String companyTypeName) {
		this.companyTypeName = companyTypeName;
	}
}
