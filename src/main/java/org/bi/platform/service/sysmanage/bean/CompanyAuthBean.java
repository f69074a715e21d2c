/*
 * Mutable holder for one request to join a company. It pairs the applicant with the target company
 * and adds the request's state, text and time. All fields are strings with plain getters and
 * setters and no checks.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 企业加入申请bean。handleState：1申请、2同意、3拒绝、4撤回、6处理中、9完成。
 */
public class CompanyAuthBean {
	//申请消息id
	private String msgId;
	//申请人id
	private String userId;
	//申请人名称
	private String userName;
	//企业id
	private String companyId;
	//企业名称
	private String companyName;
	//处理状态
	private String handleState;
	//申请内容
	private String applyMsg;
	//申请时间
	private String applyTime;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getHandleState() {
		return handleState;
	}
	/**
	 * Stores any string as given. Nothing here limits it to the state codes listed on the class,
	 * so callers must pass one of those codes themselves.
	 */
	public void setHandleState(String handleState) {
		this.handleState = handleState;
	}
	public String getApplyMsg() {
		return applyMsg;
	}
	public void setApplyMsg(String applyMsg) {
		this.applyMsg = applyMsg;
	}
	public String getApplyTime() {
		return applyTime;
	}
	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}
}
