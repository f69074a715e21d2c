/*
 * Mutable holder for a menu folder: its id, name, parent link and owning subsystem.
 */
package org.bi.platform.bean;

/**
 * 菜单目录信息bean
 */
public class FolderInfoBean {
	//目录id
	private String folderId;
	//目录名称
	private String folderName;
	//上级目录id(顶级目录为子系统id)
	private String parentId;
	//子系统id
	private String sysId;

	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	/**
	 * For a top-level folder, parentId holds the subsystem id, so parentId and sysId can be equal.
	 */
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
}
