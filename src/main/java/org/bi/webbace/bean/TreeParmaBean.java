/*
 * Plain mutable holder for the filter-tree query inputs: filter type, dimension id, company id and
 * user id. Every field starts as null and the setters store values unchecked, so no filterType
 * value is enforced here.
 */
package org.bi.webbace.bean;

/**
 * 筛选树查询参数bean。filterType为A/B/C时查询省/市/县区域树，否则查询维度树。
 */
public class TreeParmaBean {
	//筛选类型
	private String filterType;
	//维度id
	private String dimId;
	//企业id
	private String companyId;
	//用户id
	private String userId;

	public String getFilterType() {
		return filterType;
	}
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
	public String getDimId() {
		return dimId;
	}
	public void setDimId(String dimId) {
		this.dimId = dimId;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
