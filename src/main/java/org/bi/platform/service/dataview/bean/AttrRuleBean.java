/*
 * Mutable holder that ties a data table id and an attribute id to the attribute's calculation
 * rule, with plain accessors and no validation.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 属性规则信息bean
 *
 */
public class AttrRuleBean{
	/**
	 * 数据表名(主键)
	 */
	private String dataId;

	/**
	 * 字段id
	 */
	private String attrId;
	
	/**
	 * 字段计算规则
	 */
	private String attrRule;

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getAttrRule() {
		return attrRule;
	}

	public void setAttrRule(String attrRule) {
		this.attrRule = attrRule;
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	@Override
	public String toString() {
		// Each field is printed inside single quotes, and a null field appears as 'null'.
		final StringBuilder sb = new StringBuilder("AttrRuleBean{");
		sb.append("dataId='").append(dataId).append('\'');
		sb.append(", attrId='").append(attrId).append('\'');
		sb.append(", attrRule='").append(attrRule).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
