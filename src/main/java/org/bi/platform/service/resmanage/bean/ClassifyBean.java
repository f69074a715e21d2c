package org.bi.platform.service.resmanage.bean;

/**
 * One data category (数据分类). proIdList limits the query to the given projects and holds a quoted
 * SQL list ('p1','p2'), or "" for no limit.
 */
public class ClassifyBean {
	//分类id
	private String classifyId;
	//分类名称
	private String classifyName;
	
	//------以下不参与字段映射
	//项目id列表
	private String proIdList;

	public String getClassifyId() {
		return classifyId;
	}
	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}
	public String getClassifyName() {
		return classifyName;
	}
	public void setClassifyName(String classifyName) {
		this.classifyName = classifyName;
	}
	public String getProIdList() {
		return proIdList;
	}
	public void setProIdList(String proIdList) {
		this.proIdList = proIdList;
	}
	@Override
	public String toString() {
		return "ClassifyBean [classifyId=" + classifyId + ", classifyName=" + classifyName
				+ ", proIdList=" + proIdList + "]";
	}
}
