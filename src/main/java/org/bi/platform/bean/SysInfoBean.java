/*
 * Mutable holder for a subsystem's id and name; folder and function beans refer to it through
 * their sysId.
 */
package org.bi.platform.bean;

/**
 * 子系统信息bean
 */
public class SysInfoBean {
	//子系统id
	private String sysId;
	//子系统名称
	private String sysName;

	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
	public String getSysName() {
		return sysName;
	}
	public void setSysName(String sysName) {
		this.sysName = sysName;
	}
}
