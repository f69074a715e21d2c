package org.bi.platform.service.resmanage.bean;

/**
 * One key/value pair of a DACP parameter group (for example the city list).
 */
public class DacpParamBean {
	//参数键
	private String paramKey;
	//参数值
	private String paramValue;

	public String getParamKey() {
		return paramKey;
	}
	public void setParamKey(String paramKey) {
		this.paramKey = paramKey;
	}
	public String getParamValue() {
		return paramValue;
	}
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
	@Override
	public String toString() {
		return "DacpParamBean [paramKey=" + paramKey + ", paramValue=" + paramValue + "]";
	}
}
