/*
 * Top-level answer to both query and queryOne: a header with result code and message, and one
 * SubsData per subscribed API. Either part is null when the JSON lacks it.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务查询响应
 */
public class RespMessage {
	//响应头
	private HeaderResp headerResp;
	//订阅数据
	private SubsData[] respData;

	public HeaderResp getHeaderResp() {
		return headerResp;
	}
	public void setHeaderResp(HeaderResp headerResp) {
		this.headerResp = headerResp;
	}
	public SubsData[] getRespData() {
		return respData;
	}
	public void setRespData(SubsData[] respData) {
		this.respData = respData;
	}
}
