/*
 * Gathers what is needed to send one mail: the server address, the sender's address and login, the
 * recipient, subject, HTML body and one attachment given by path and name. It is a plain property
 * holder, and each setter stores its value as given without checks.
 */
package org.bi.bace;

/**
 * 邮件发送信息bean
 */
public class EmailBean {
	//邮件服务器地址
	private String emailSmpt;
	//发件人地址
	private String fromAddress;
	//发件人登录名
	private String sendLoginName;
	//发件人登录密码
	private String sendLoginPwd;
	//收件人地址
	private String sendToAddress;
	//邮件主题
	private String emailSubject;
	//邮件内容(HTML)
	private String emailBody;
	//附件路径
	private String fileAffixPath;
	//附件名称
	private String fileAffixName;

	/**
	 * The getter name keeps the field's spelling as it stands, so any mapping by property name
	 * must use emailSmpt.
	 */
	public String getEmailSmpt() {
		return emailSmpt;
	}
	public void setEmailSmpt(String emailSmpt) {
		this.emailSmpt = emailSmpt;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public String getSendLoginName() {
		return sendLoginName;
	}
	public void setSendLoginName(String sendLoginName) {
		this.sendLoginName = sendLoginName;
	}
	public String getSendLoginPwd() {
		return sendLoginPwd;
	}
	public void setSendLoginPwd(String sendLoginPwd) {
		this.sendLoginPwd = sendLoginPwd;
	}
	public String getSendToAddress() {
		return sendToAddress;
	}
	public void setSendToAddress(String sendToAddress) {
		this.sendToAddress = sendToAddress;
	}
	public String getEmailSubject() {
		return emailSubject;
	}
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
	public String getEmailBody() {
		return emailBody;
	}
	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}
	/**
	 * The attachment is described by two independent fields; nothing here keeps path and name
	 * consistent, so callers set them together.
	 */
	public String getFileAffixPath() {
		return fileAffixPath;
	}
	public void setFileAffixPath(String fileAffixPath) {
		this.fileAffixPath = fileAffixPath;
	}
	public String getFileAffixName() {
		return fileAffixName;
	}
	public void setFileAffixName(String fileAffixName) {
		this.fileAffixName = fileAffixName;
	}
}
