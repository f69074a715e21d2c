/*
 * One interval of a level rule: the level and interval ids, the interval name, and a comparison
 * type and a value for each bound, all as strings. It holds no logic, so interpreting the types
 * and values is left to the code that uses it.
 */
package org.bi.platform.service.dataview.bean;

/**
 * 分档区间规则bean
 */
public class LevelRuleBean {
	/**
	 * 分档id
	 */
	private String levelId;
	
	/**
	 * 区间id
	 */
	private String intervalId;
	
	/**
	 * 区间名称
	 */
	private String intervalName;
	
	/**
	 * 起始比较方式
	 */
	private String beginType;
	
	/**
	 * 起始值
	 */
	private String beginValue;
	
	/**
	 * 结束比较方式
	 */
	private String endType;
	
	/**
	 * 结束值
	 */
	private String endValue;

	public String getLevelId() {
		return levelId;
	}
	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}
	public String getIntervalId() {
		return intervalId;
	}
	public void setIntervalId(String intervalId) {
		this.intervalId = intervalId;
	}
	public String getIntervalName() {
		return intervalName;
	}
	public void setIntervalName(String intervalName) {
		this.intervalName = intervalName;
	}
	/**
	 * The begin and end bounds each pair a comparison type with a value; the bean does not check
	 * that one is set without the other.
	 */
	public String getBeginType() {
		return beginType;
	}
	public void setBeginType(String beginType) {
		this.beginType = beginType;
	}
	public String getBeginValue() {
		return beginValue;
	}
	public void setBeginValue(String beginValue) {
		this.beginValue = beginValue;
	}
	public String getEndType() {
		return endType;
	}
	public void setEndType(String endType) {
		this.endType = endType;
	}
	public String getEndValue() {
		return endValue;
	}
	public void setEndValue(String endValue) {
		this.endValue = endValue;
	}
}
