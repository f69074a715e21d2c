/*
 * Holds one open API dimension value as a code and its display name, both Strings.
 */
package org.bi.platform.service.openapi.bean;

/**
 * 接口维度值(编码-名称)bean
 */
public class ApiDimBean {
	//编码
	private String code;
	//名称
	private String value;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
