/*
 * Groups everything that describes one API: its base info, its request parameters and its returned
 * fields. The getters and setters store and return the same list references without copying.
 */
package org.bi.platform.service.openapi.bean;

import java.util.List;

import org.bi.bace.ApiBaseInfoBean;

public class ApiInfo {
	/**
	 * 基本数据信息
	 */
	private ApiBaseInfoBean apiBaseInfo;
	/**
	 * 请求参数信息
	 */
	private List<ParamInfoBean> paramInfos;
	/**
	 * 返回字段信息
	 */
	private List<ResultInfoBean> resultInfos;

	public ApiBaseInfoBean getApiBaseInfo() {
		return apiBaseInfo;
	}

	public void setApiBaseInfo(ApiBaseInfoBean apiBaseInfo) {
		this.apiBaseInfo = apiBaseInfo;
	}

	public List<ParamInfoBean> getParamInfos() {
		return paramInfos;
	}

	public void setParamInfos(List<ParamInfoBean> paramInfos) {
		this.paramInfos = paramInfos;
	}

	public List<ResultInfoBean> getResultInfos() {
		return resultInfos;
	}

	public void setResultInfos(List<ResultInfoBean> resultInfos) {
		this.resultInfos = resultInfos;
	}

	@Override
	public String toString() {
		// Each part prints through its own toString, so a list shows its elements inline and an
		// unset field shows as null.
		return "ApiInfo [apiBaseInfo=" + apiBaseInfo + ", paramInfos=" + paramInfos + ", resultInfos=" + resultInfos
				+ "]";
	}

}
