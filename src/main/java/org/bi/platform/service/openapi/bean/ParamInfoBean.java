/*
 * Describes one request parameter of an API. The controller fills instances from a JSON array with
 * fastjson, matching JSON keys to these property names. Entries can nest through insertList to any
 * depth.
 */
package org.bi.platform.service.openapi.bean;

import java.util.List;

public class ParamInfoBean {
	private String apiId;
	private String paramName;
	private String paramCode;
	private String paramType;
	/**
	 * The controller's queryDimInfo acts only on an entry whose paramCode matches the request and
	 * whose rule type is the exact string "2". It then hands the whole bean, including
	 * paramRuleData, to APIUtil.queryDimInfo.
	 */
	private String paramRuleType;
	private String paramRuleData;
	/**
	 * A list of the same type, so parameters form a tree. toString prints nested entries through
	 * their own toString.
	 */
	private List<ParamInfoBean> insertList;
	/**
	 * Kept as a string and passed through untouched by this class.
	 */
	private String isDes;



	public String getIsDes() {
		return isDes;
	}

	public void setIsDes(String isDes) {
		this.isDes = isDes;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamCode() {
		return paramCode;
	}

	public void setParamCode(String paramCode) {
		this.paramCode = paramCode;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getParamRuleType() {
		return paramRuleType;
	}

	public void setParamRuleType(String paramRuleType) {
		this.paramRuleType = paramRuleType;
	}

	public String getParamRuleData() {
		return paramRuleData;
	}

	public void setParamRuleData(String paramRuleData) {
		this.paramRuleData = paramRuleData;
	}

	public List<ParamInfoBean> getInsertList() {
		return insertList;
	}

	public void setInsertList(List<ParamInfoBean> insertList) {
		this.insertList = insertList;
	}

	@Override
	public String toString() {
		return "ParamInfoBean [apiId=" + apiId + ", paramName=" + paramName + ", paramCode=" + paramCode
				+ ", paramType=" + paramType + ", paramRuleType=" + paramRuleType + ", paramRuleData=" + paramRuleData
				+ ", insertList=" + insertList + ", isDes=" + isDes + "]";
	}

	

	

}
