/*
 * Holds one download log row as a mutable JavaBean. Each accessor pair stores and returns its
 * field unchanged, with no checks on flags, states, progress or dates, and toString prints all
 * thirteen fields in declaration order.
 */
package org.bi.platform.service.resmanage.bean;

/**
 * One download request log row. The request is processed later by log_id; offlineFlag, fileState
 * and fileProgress follow its progress.
 */
public class DownFileBean {
	//日志id
	private String logId;
	//导出的数据id
	private String dataId;
	//下载类型
	private String downType;
	//离线标识：0在线、1离线
	private String offlineFlag;
	//文件状态
	private String fileState;
	//文件生成进度
	private int fileProgress;
	//文件类型
	private String fileType;
	//文件名称
	private String fileName;
	//过期时间
	private String expireDate;
	//日志描述
	private String logDesc;
	//删除标识
	private String delFlag;
	//操作人
	private String adminID;
	//操作时间
	private String adminTime;

	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getDownType() {
		return downType;
	}
	public void setDownType(String downType) {
		this.downType = downType;
	}
	/**
	 * The online/offline flag is text, so callers compare "0" and "1" as strings, and an unset
	 * flag reads null.
	 */
	public String getOfflineFlag() {
		return offlineFlag;
	}
	public void setOfflineFlag(String offlineFlag) {
		this.offlineFlag = offlineFlag;
	}
	public String getFileState() {
		return fileState;
	}
	public void setFileState(String fileState) {
		this.fileState = fileState;
	}
	/**
	 * fileProgress is a primitive int, so a new bean reads 0 rather than null. The setter takes
	 * any int, negative or above 100, without clamping it.
	 */
	public int getFileProgress() {
		return fileProgress;
	}
	public void setFileProgress(int fileProgress) {
		this.fileProgress = fileProgress;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * The expiry date is a String, so comparing two dates as text matches their time order only
	 * when both use the same fixed-width format.
	 */
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public String getLogDesc() {
		return logDesc;
	}
	public void setLogDesc(String logDesc) {
		this.logDesc = logDesc;
	}
	public String getDelFlag() {
		return delFlag;
	}
	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}
	/**
	 * These accessors spell adminID with a capital D, so JavaBeans-style mappers see a property
	 * named adminID, not the adminId used by the other beans in this package.
	 */
	public String getAdminID() {
		return adminID;
	}
	public void setAdminID(String adminID) {
		this.adminID = adminID;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
	/**
	 * fileProgress prints as a number, including 0 for a new bean; every other field prints as
	 * null until set.
	 */
	@Override
	public String toString() {
		return "DownFileBean [logId=" + logId + ", dataId=" + dataId + ", downType=" + downType + ", offlineFlag=" + offlineFlag
				+ ", fileState=" + fileState + ", fileProgress=" + fileProgress + ", fileType=" + fileType
				+ ", fileName=" + fileName + ", expireDate=" + expireDate + ", logDesc=" + logDesc + ", delFlag=" + delFlag
				+ ", adminID=" + adminID + ", adminTime=" + adminTime + "]";
	}
}
