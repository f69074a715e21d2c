/*
 * Holds the base details of one subscribed API from the subscription service: client id and
 * password, API name, code and URL, an isDes flag and an access key. fastjson fills it through the
 * setters when SubInfoServiceProxy parses RespMessage, and SubsData pairs it with the API's
 * parameters and result fields.
 */
package org.bi.platform.service.openapi.util.api;

/**
 * 订阅服务返回的接口基本信息
 */
public class ApiBaseInfo {
	//客户端id
	private String clientId;
	//密码
	private String passWord;
	//接口名称
	private String apiName;
	//接口编码
	private String apiCode;
	//接口地址
	private String apiUrl;
	//是否DES加密
	private String isDes;
	//访问密钥
	private String accessKey;

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getApiName() {
		return apiName;
	}
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public String getApiCode() {
		return apiCode;
	}
	public void setApiCode(String apiCode) {
		this.apiCode = apiCode;
	}
	public String getApiUrl() {
		return apiUrl;
	}
	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}
	public String getIsDes() {
		return isDes;
	}
	public void setIsDes(String isDes) {
		this.isDes = isDes;
	}
	public String getAccessKey() {
		return accessKey;
	}
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}
