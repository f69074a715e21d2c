/*
 * Plain holder pairing a job id with its job name. The accessors store and return both strings
 * unchanged, with no checks.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 职务信息bean：A管理员、B项目经理/分析师、C普通用户
 */
public class JobInfoBean {
	//职务id
	private String jobId;
	//职务名称
	private String jobName;

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
