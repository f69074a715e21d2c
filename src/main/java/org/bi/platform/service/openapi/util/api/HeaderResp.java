/*
 * Header part of a subscription service response, filled by fastjson inside RespMessage. toString
 * prints both fields so code and message fit one log line.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务返回的响应头。respResult为"1"表示失败。
 */
public class HeaderResp {
	//响应结果
	private String respResult;
	//响应信息
	private String respMsg;

	public String getRespResult() {
		return respResult;
	}
	public void setRespResult(String respResult) {
		this.respResult = respResult;
	}
	public String getRespMsg() {
		return respMsg;
	}
	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}
	@Override
	public String toString() {
		return "HeaderResp [respResult=" + respResult + ", respMsg=" + respMsg + "]";
	}
}
