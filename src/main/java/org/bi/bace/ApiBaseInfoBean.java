/*
 * Holds one open interface's registration as plain mutable properties: its identity and address,
 * the client credentials, the encryption switch and key, the request and response field
 * descriptions kept as JSON text, and the admin who last changed it. Each getter returns its field
 * as stored and each setter overwrites it without checks, so null, empty or duplicate values pass
 * through unchanged and any validation is left to callers.
 */
package org.bi.bace;

/**
 * 开放接口基本信息bean
 */
public class ApiBaseInfoBean {
	//服务接口id
	private String serviceApiId;
	//接口名称
	private String apiName;
	//接口编码
	private String apiCode;
	//接口地址
	private String apiUrl;
	//客户端id
	private String clientId;
	//接口密码
	private String passWord;
	//请求来源系统id
	private String sysId;
	//请求系统
	private String reqSystem;
	//是否DES加密
	private String isDes;
	//加密密钥
	private String accessKey;
	//请求参数信息(JSON字符串)
	private String paramInfoStr;
	//返回字段信息(JSON字符串)
	private String resultInfoStr;
	//同类接口是否已保存(1是)
	private int isExist;
	//管理员id
	private String adminId;
	//修改时间
	private String adminTime;

	public String getServiceApiId() {
		return serviceApiId;
	}
	public void setServiceApiId(String serviceApiId) {
		this.serviceApiId = serviceApiId;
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
	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
	public String getReqSystem() {
		return reqSystem;
	}
	public void setReqSystem(String reqSystem) {
		this.reqSystem = reqSystem;
	}
	/**
	 * The DES switch is a String rather than a boolean, so callers compare it as text; an unset
	 * bean returns null here.
	 */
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
	public String getParamInfoStr() {
		return paramInfoStr;
	}
	public void setParamInfoStr(String paramInfoStr) {
		this.paramInfoStr = paramInfoStr;
	}
	public String getResultInfoStr() {
		return resultInfoStr;
	}
	public void setResultInfoStr(String resultInfoStr) {
		this.resultInfoStr = resultInfoStr;
	}
	/**
	 * An int, so a new bean reads 0 until it is set; the field comment gives 1 as the saved
	 * marker.
	 */
	public int getIsExist() {
		return isExist;
	}
	public void setIsExist(int isExist) {
		this.isExist = isExist;
	}
	public String getAdminId() {
		return adminId;
	}
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}

	//toString用于日志输出，不打印passWord和accessKey
	@Override
	public String toString() {
		// Built by plain concatenation, so unset fields print as null; the two JSON strings are
		// printed whole, which can make the log line long.
		return "ApiBaseInfoBean [serviceApiId=" + serviceApiId + ", apiName=" + apiName + ", apiCode=" + apiCode
				+ ", apiUrl=" + apiUrl + ", clientId=" + clientId + ", sysId=" + sysId + ", reqSystem=" + reqSystem
				+ ", isDes=" + isDes + ", paramInfoStr=" + paramInfoStr + ", resultInfoStr=" + resultInfoStr
				+ ", isExist=" + isExist + ", adminId=" + adminId + ", adminTime=" + adminTime + "]";
	}
}
