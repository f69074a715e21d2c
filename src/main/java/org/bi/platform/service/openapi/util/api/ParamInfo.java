/*
 * Describes one input parameter of a subscribed API: name, code, type, rule type and rule data.
 * The rule data is kept as raw JSON text and not parsed here. isDes is an int, so it reads 0 when
 * the response omits it. SubsData holds an array of these.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务返回的接口参数信息
 */
public class ParamInfo {
	//参数名称
	private String paramName;
	//参数编码
	private String paramCode;
	//参数类型
	private String paramType;
	//参数规则类型
	private String paramRuleType;
	//参数规则数据(JSON)
	private String paramRuleData;
	//是否DES加密
	private int isDes;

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
	public int getIsDes() {
		return isDes;
	}
	public void setIsDes(int isDes) {
		this.isDes = isDes;
	}
}
