/*
 * Carries one in-site message: its id, title, content and level, the sender's id and name, the
 * receiver's id, the read state and the send time. Every field is a String stored as given, the
 * time and the state included, so parsing or comparing them is left to callers.
 */
package org.bi.bace;

/**
 * 站内消息bean
 */
public class MsgInfoBean {
	//消息id
	private String msgId;
	//消息标题
	private String msgTitle;
	//消息内容
	private String msgContent;
	//消息等级
	private String msgLevel;
	//发送人id
	private String sendUserId;
	//发送人名称
	private String sendUserName;
	//接收人id
	private String acceptUserId;
	//阅读状态
	private String readState;
	//发送时间
	private String sendTime;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgTitle() {
		return msgTitle;
	}
	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	public String getMsgLevel() {
		return msgLevel;
	}
	public void setMsgLevel(String msgLevel) {
		this.msgLevel = msgLevel;
	}
	public String getSendUserId() {
		return sendUserId;
	}
	public void setSendUserId(String sendUserId) {
		this.sendUserId = sendUserId;
	}
	public String getSendUserName() {
		return sendUserName;
	}
	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}
	public String getAcceptUserId() {
		return acceptUserId;
	}
	public void setAcceptUserId(String acceptUserId) {
		this.acceptUserId = acceptUserId;
	}
	/**
	 * The read state is free text here; this class enforces no set of allowed values.
	 */
	public String getReadState() {
		return readState;
	}
	public void setReadState(String readState) {
		this.readState = readState;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
