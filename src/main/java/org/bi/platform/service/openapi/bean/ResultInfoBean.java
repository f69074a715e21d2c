/*
 * Describes one field returned by an API. Entries can nest through insertList, so a structured
 * result forms a tree.
 */
package org.bi.platform.service.openapi.bean;

import java.util.List;

public class ResultInfoBean {
	private String apiId;
	private String resultName;
	private String resultCode;
	private String resultType;
	/**
	 * resultLength is a primitive int, so it reads 0 when never set rather than null.
	 */
	private int resultLength;
	private List<ResultInfoBean> insertList;
	public String getApiId() {
		return apiId;
	}
	public void setApiId(String apiId) {
		this.apiId = apiId;
	}
	public int getResultLength() {
		return resultLength;
	}
	public void setResultLength(int resultLength) {
		this.resultLength = resultLength;
	}
	public String getResultName() {
		return resultName;
	}
	public void setResultName(String resultName) {
		this.resultName = resultName;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultType() {
		return resultType;
	}
	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
	public List<ResultInfoBean> getInsertList() {
		return insertList;
	}
	public void setInsertList(List<ResultInfoBean> insertList) {
		this.insertList = insertList;
	}
	@Override
	public String toString() {
		// The printed label is "ResultInfo", not the class name, so log searches must use that
		// text.
		return "ResultInfo [apiId=" + apiId + ", resultName=" + resultName + ", resultCode=" + resultCode
				+ ", resultType=" + resultType + ", resultLength=" + resultLength + ", insertList=" + insertList + "]";
	}

}
