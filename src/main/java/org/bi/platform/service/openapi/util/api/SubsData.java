/*
 * One subscribed API from RespMessage.respData: its base info, input parameters and result fields.
 * The arrays come straight from the parsed JSON and are null when the service omits them. The
 * getters return the stored arrays themselves.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务返回的一个订阅接口：基本信息、参数和结果字段
 */
public class SubsData {
	//接口基本信息
	private ApiBaseInfo apiBaseInfo;
	//参数信息
	private ParamInfo[] paramsInfo;
	//结果字段信息
	private ResultInfo[] resultsInfo;

	public ApiBaseInfo getApiBaseInfo() {
		return apiBaseInfo;
	}
	public void setApiBaseInfo(ApiBaseInfo apiBaseInfo) {
		this.apiBaseInfo = apiBaseInfo;
	}
	public ParamInfo[] getParamsInfo() {
		return paramsInfo;
	}
	public void setParamsInfo(ParamInfo[] paramsInfo) {
		this.paramsInfo = paramsInfo;
	}
	public ResultInfo[] getResultsInfo() {
		return resultsInfo;
	}
	public void setResultsInfo(ResultInfo[] resultsInfo) {
		this.resultsInfo = resultsInfo;
	}
}
