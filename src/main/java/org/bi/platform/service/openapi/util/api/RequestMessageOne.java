/*
 * Request body for SubInfoServiceProxy.queryOne, serialised by fastjson. It has RequestMessage's
 * client id and reqSource, plus the apiCode of the single API wanted.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务查询请求：按接口编码查询客户端订阅的单个接口
 */
public class RequestMessageOne {
	//客户端id
	private String clientID;
	//请求来源
	private int reqSource;
	//接口编码
	private String apiCode;

	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public int getReqSource() {
		return reqSource;
	}
	public void setReqSource(int reqSource) {
		this.reqSource = reqSource;
	}
	public String getApiCode() {
		return apiCode;
	}
	public void setApiCode(String apiCode) {
		this.apiCode = apiCode;
	}
}
