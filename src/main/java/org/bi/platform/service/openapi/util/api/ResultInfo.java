/*
 * Describes one result field of a subscribed API: name, code, type and length. resultLength is an
 * int, so it is 0 when the JSON gives none. SubsData keeps these in the order the service sends
 * them.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务返回的接口结果字段信息
 */
public class ResultInfo {
	//字段名称
	private String resultName;
	//字段编码
	private String resultCode;
	//字段类型
	private String resultType;
	//字段长度
	private int resultLength;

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
	public int getResultLength() {
		return resultLength;
	}
	public void setResultLength(int resultLength) {
		this.resultLength = resultLength;
	}
}
