/*
 * Holds one level definition of an attribute: its id, the attribute id, a name, the rule as JSON
 * text, and the creator and modifier ids and times. It has only getters and setters.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 属性分档信息bean
 */
public class AttrLevelBean {
	/**
	 * 分档id
	 */
	private String levelId;
	
	/**
	 * 属性id
	 */
	private String attrId;
	
	/**
	 * 分档名称
	 */
	private String levelName;
	
	/**
	 * 分档规则(JSON字符串，{"rule":[...]})
	 */
	private String levelRule;
	
	/**
	 * 创建人id
	 */
	private String createId;
	
	/**
	 * 创建时间
	 */
	private String createTime;
	
	/**
	 * 管理员id
	 */
	private String adminId;
	
	/**
	 * 修改时间
	 */
	private String adminTime;

	public String getLevelId() {
		return levelId;
	}
	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}
	public String getAttrId() {
		return attrId;
	}
	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}
	public String getLevelName() {
		return levelName;
	}
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}
	/**
	 * The rule stays as unparsed JSON text; the bean checks neither its format nor that it is
	 * present.
	 */
	public String getLevelRule() {
		return levelRule;
	}
	public void setLevelRule(String levelRule) {
		this.levelRule = levelRule;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	/**
	 * Times are plain strings; the bean applies no format to them.
	 */
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getAdminId() {
		return adminId;
	}
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	public String getAdminTime() {
		return adminTime;
	}
	public void setAdminTime(String adminTime) {
		this.adminTime = adminTime;
	}
}
