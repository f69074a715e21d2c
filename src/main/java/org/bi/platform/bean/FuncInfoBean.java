/*
 * Mutable holder for a function menu entry. It links the entry to a folder and subsystem and
 * carries its page, icon, open mode, operation id and permission flag.
 */
package org.bi.platform.bean;

/**
 * 功能菜单信息bean
 */
public class FuncInfoBean {
	//功能id
	private String funcId;
	//功能名称
	private String funcName;
	//所属目录id
	private String folderId;
	//子系统id
	private String sysId;
	//页面地址
	private String pageUrl;
	//图标
	private String icon;
	//打开方式
	private String funcTarget;
	//操作id
	private String operId;
	//操作权限标识
	private String operFlag;

	public String getFuncId() {
		return funcId;
	}
	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}
	public String getFuncName() {
		return funcName;
	}
	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}
	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
	/**
	 * pageUrl is stored as given, with no check that it resolves.
	 */
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * funcTarget is a free String, and the bean defines no allowed values for it.
	 */
	public String getFuncTarget() {
		return funcTarget;
	}
	public void setFuncTarget(String funcTarget) {
		this.funcTarget = funcTarget;
	}
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	/**
	 * operId and operFlag are set independently, and nothing here keeps them consistent.
	 */
	public String getOperFlag() {
		return operFlag;
	}
	public void setOperFlag(String operFlag) {
		this.operFlag = operFlag;
	}
}
