/*
 * Pairs a label code with its display name; both are plain Strings that are set and read without
 * checks.
 */
package org.bi.bace;

/**
 * 标签(编码-名称)bean
 */
public class LabelBean {
	//标签编码
	private String labelCode;
	//标签名称
	private String labelName;

	public String getLabelCode() {
		return labelCode;
	}
	public void setLabelCode(String labelCode) {
		this.labelCode = labelCode;
	}
	public String getLabelName() {
		return labelName;
	}
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
}
