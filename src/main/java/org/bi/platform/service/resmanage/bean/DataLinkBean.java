/*
 * Holds one data link. Its stored columns are id, name, company, where relation, run state,
 * creator and create time. For the link editor it also carries the data type, page number, the
 * report using the link, and four lists: LinkNodeBean nodes, LinkRelationBean joins,
 * LinkSelectBean selected columns and LinkWhereBean conditions. All plain String values are
 * unchecked.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.List;

import org.bi.bace.LinkRelationBean;
import org.bi.bace.LinkWhereBean;

/**
 * A data link (数据连接): a data set built by joining other data sets. The lists below the marker are
 * its nodes, join relations, selected columns and where conditions; they are null until set.
 */
public class DataLinkBean {
	//数据连接id
	private String dataId;
	//数据连接名称；查询时为"%名称%"或""
	private String dataName;
	//企业id
	private String companyId;
	//条件关系
	private String whereRelation;
	//运行状态：9为完成
	private String runState;
	//创建者
	private String createId;
	//创建时间
	private String createTime;
	
	//------以下不参与字段映射
	//数据类型：1文件、2数据表、3数据连接、4openApi、5连接表、7数据视图
	private String dataType;
	//页码
	private String pageLinkNum;
	//使用该数据的仪表id
	private String reportId;
	//使用该数据的仪表名称
	private String reportName;
	//连接节点列表
	private List<LinkNodeBean> nodeDataArray;
	//关联关系列表
	private List<LinkRelationBean> nodeDataLinkArray;
	//展示字段列表
	private List<LinkSelectBean> checkedArr;
	//条件列表
	private List<LinkWhereBean> linkWhereObjArray;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	/**
	 * For a query the caller must already have wrapped the name as "%name%" or set it to "". The
	 * bean adds no wildcards itself.
	 */
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getWhereRelation() {
		return whereRelation;
	}
	public void setWhereRelation(String whereRelation) {
		this.whereRelation = whereRelation;
	}
	/**
	 * A String, so the finished state is the text "9", not a number.
	 */
	public String getRunState() {
		return runState;
	}
	public void setRunState(String runState) {
		this.runState = runState;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	/**
	 * A String code from the set listed on the field, such as "2" for a data table. Nothing here
	 * checks that the code is one of them.
	 */
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getPageLinkNum() {
		return pageLinkNum;
	}
	public void setPageLinkNum(String pageLinkNum) {
		this.pageLinkNum = pageLinkNum;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	/**
	 * Returns the stored list itself, so a caller's changes show in the bean. The same holds for
	 * the other three list getters.
	 */
	public List<LinkNodeBean> getNodeDataArray() {
		return nodeDataArray;
	}
	public void setNodeDataArray(List<LinkNodeBean> nodeDataArray) {
		this.nodeDataArray = nodeDataArray;
	}
	public List<LinkRelationBean> getNodeDataLinkArray() {
		return nodeDataLinkArray;
	}
	public void setNodeDataLinkArray(List<LinkRelationBean> nodeDataLinkArray) {
		this.nodeDataLinkArray = nodeDataLinkArray;
	}
	public List<LinkSelectBean> getCheckedArr() {
		return checkedArr;
	}
	public void setCheckedArr(List<LinkSelectBean> checkedArr) {
		this.checkedArr = checkedArr;
	}
	public List<LinkWhereBean> getLinkWhereObjArray() {
		return linkWhereObjArray;
	}
	public void setLinkWhereObjArray(List<LinkWhereBean> linkWhereObjArray) {
		this.linkWhereObjArray = linkWhereObjArray;
	}
	@Override
	public String toString() {
		// Prints all 15 fields, including the four lists through List.toString, which calls each
		// element's own toString. A large link gives a long line.
		return "DataLinkBean [dataId=" + dataId + ", dataName=" + dataName + ", companyId=" + companyId
				+ ", whereRelation=" + whereRelation + ", runState=" + runState + ", createId=" + createId
				+ ", createTime=" + createTime + ", dataType=" + dataType + ", pageLinkNum=" + pageLinkNum
				+ ", reportId=" + reportId + ", reportName=" + reportName + ", nodeDataArray=" + nodeDataArray
				+ ", nodeDataLinkArray=" + nodeDataLinkArray + ", checkedArr=" + checkedArr
				+ ", linkWhereObjArray=" + linkWhereObjArray + "]";
	}
}
