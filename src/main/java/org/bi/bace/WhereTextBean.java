/*
 * Holds one bound parameter for a prepared SQL statement: the value as text and its type, also as
 * text.
 */
package org.bi.bace;

/**
 * SQL预编译参数bean
 */
public class WhereTextBean {
	//参数值
	private String whereText;
	//参数类型
	private String whereType;

	public String getWhereText() {
		return whereText;
	}
	public void setWhereText(String whereText) {
		this.whereText = whereText;
	}
	public String getWhereType() {
		return whereType;
	}
	public void setWhereType(String whereType) {
		this.whereType = whereType;
	}
}
