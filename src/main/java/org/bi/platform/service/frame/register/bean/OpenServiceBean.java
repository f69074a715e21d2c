/*
 * Holds a company's security switches, all as Strings. When a company has no record,
 * AnalysisModule.canCopy builds one of these, sets openWatermark, dataNoCopy, smsCaptcha and
 * openEmailFlag to "0", and leaves psdLevel null. Otherwise the bean comes from
 * SafetyModule.queryInfoValue.
 */
package org.bi.platform.service.frame.register.bean;

/**
 * 企业开通服务(安全开关)bean
 */
public class OpenServiceBean {
	//是否开启水印
	private String openWatermark;
	//是否开启短信验证码
	private String smsCaptcha;
	//是否禁止复制数据
	private String dataNoCopy;
	//是否开启邮件推送
	private String openEmailFlag;
	//密码强度等级
	private String psdLevel;

	public String getOpenWatermark() {
		return openWatermark;
	}
	public void setOpenWatermark(String openWatermark) {
		this.openWatermark = openWatermark;
	}
	public String getSmsCaptcha() {
		return smsCaptcha;
	}
	public void setSmsCaptcha(String smsCaptcha) {
		this.smsCaptcha = smsCaptcha;
	}
	public String getDataNoCopy() {
		return dataNoCopy;
	}
	public void setDataNoCopy(String dataNoCopy) {
		this.dataNoCopy = dataNoCopy;
	}
	public String getOpenEmailFlag() {
		return openEmailFlag;
	}
	public void setOpenEmailFlag(String openEmailFlag) {
		this.openEmailFlag = openEmailFlag;
	}
	public String getPsdLevel() {
		return psdLevel;
	}
	public void setPsdLevel(String psdLevel) {
		this.psdLevel = psdLevel;
	}
}
