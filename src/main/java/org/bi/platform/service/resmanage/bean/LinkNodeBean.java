/*
 * Holds one link node as a mutable JavaBean, carrying its selectable columns as a
 * List<LinkSelectBean> alongside the stored link id, node id, name and master marker.
 */
package org.bi.platform.service.resmanage.bean;

import java.util.List;

/**
 * One node (source data set) of a data link. linkSelectBeanList holds the node's selectable columns
 * and is null until set.
 */
public class LinkNodeBean {
	//数据连接id
	private String dataId;
	//节点数据id
	private String nodeDataId;
	//节点数据名称
	private String nodeDataName;
	//是否主表
	private String isMaster;
	
	//------以下不参与字段映射
	//节点可选字段列表
	private List<LinkSelectBean> linkSelectBeanList;

	public String getDataId() {
		return dataId;
	}
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	public String getNodeDataId() {
		return nodeDataId;
	}
	public void setNodeDataId(String nodeDataId) {
		this.nodeDataId = nodeDataId;
	}
	public String getNodeDataName() {
		return nodeDataName;
	}
	public void setNodeDataName(String nodeDataName) {
		this.nodeDataName = nodeDataName;
	}
	/**
	 * isMaster is text, not a boolean, so callers compare the stored value as a string; it is null
	 * until set.
	 */
	public String getIsMaster() {
		return isMaster;
	}
	public void setIsMaster(String isMaster) {
		this.isMaster = isMaster;
	}
	public List<LinkSelectBean> getLinkSelectBeanList() {
		return linkSelectBeanList;
	}
	/**
	 * The list is kept by reference, so adding to the caller's list after this call, or to the
	 * list the getter returns, changes this node's columns.
	 */
	public void setLinkSelectBeanList(List<LinkSelectBean> linkSelectBeanList) {
		this.linkSelectBeanList = linkSelectBeanList;
	}
	/**
	 * Concatenating the list calls its toString, which prints each element through
	 * LinkSelectBean.toString, for example [LinkSelectBean [dataId=..., ...]]. A null list prints
	 * as null.
	 */
	@Override
	public String toString() {
		return "LinkNodeBean [dataId=" + dataId + ", nodeDataId=" + nodeDataId + ", nodeDataName=" + nodeDataName
				+ ", isMaster=" + isMaster + ", linkSelectBeanList=" + linkSelectBeanList + "]";
	}
}
