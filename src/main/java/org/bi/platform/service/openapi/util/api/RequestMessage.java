/*
 * Request body for SubInfoServiceProxy.query, serialised by fastjson. reqSource is an int and is
 * sent as 0 when never set.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务查询请求：查询客户端订阅的全部接口
 */
public class RequestMessage {
	//客户端id
	private String clientID;
	//请求来源
	private int reqSource;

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
}
