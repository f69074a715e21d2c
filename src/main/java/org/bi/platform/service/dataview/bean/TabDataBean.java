/*
 * Accumulates one result cell. The sum and count start at zero and grow through the add methods,
 * while autoMaxTxt and autoMinTxt keep the dimension text at the largest or smallest value seen so
 * far. The text comparison is numeric when both values pass StringTools.CheckNum and lexicographic
 * otherwise.
 */
package org.bi.platform.service.dataview.bean;

import org.bi.util.StringTools;

/**
 * 结果数据bean
 *
 */
public class TabDataBean {
	/**
	 * 字段id
	 */
	private String attrId;
	
	/**
	 * 维度文本
	 */
	private String dimTxt;

	/**
	 * 维度码值
	 */
	private String dimCode;
	
	/**
	 * 汇总值
	 */
	private double sumNum = 0;
	
	/**
	 * 聚合后记录数
	 */
	private long cntNum = 0;
	
	//是否是属性数值
	private boolean isAttrNum = false;

	/**
	 * 方法标记
	 */
	private int funcFlag = 0;

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getDimTxt() {
		return dimTxt;
	}

	public void setDimTxt(String dimTxt) {
		this.dimTxt = dimTxt;
	}

	public String getDimCode() {
		return dimCode;
	}

	public void setDimCode(String dimCode) {
		this.dimCode = dimCode;
	}

	public boolean isAttrNum() {
		return isAttrNum;
	}

	public void setAttrNum(boolean isAttrNum) {
		this.isAttrNum = isAttrNum;
	}

	public double getSumNum() {
		return sumNum;
	}

	public void setSumNum(double sumNum) {
		this.sumNum = sumNum;
	}

	public long getCntNum() {
		return cntNum;
	}

	public void setCntNum(long cntNum) {
		this.cntNum = cntNum;
	}

	/**
	 * Adds to the running count instead of replacing it, unlike setCntNum.
	 */
	public void addCntNum(long cntNum) {
		this.cntNum += cntNum;
	}

	public void addSumNum(double sumNum) {
		this.sumNum += sumNum;
	}

	public int getFuncFlag() {
		return funcFlag;
	}

	public void setFuncFlag(int funcFlag) {
		this.funcFlag = funcFlag;
	}

	/**
	 * A null input is ignored, and the first non-null value simply seeds dimTxt.
	 */
	public void autoMaxTxt(String valTxt) {
		if(null == valTxt) {
			return ;
		}
		if(null == this.dimTxt) {
			this.dimTxt = valTxt;
			return;
		}
		// Numeric comparison matters for numbers: "9" against "10" keeps "10", whereas a string
		// compareTo would keep "9".
		if(StringTools.CheckNum(this.dimTxt) &&
				StringTools.CheckNum(valTxt)) {
			double dimNume = StringTools.convertIntoDouble(this.dimTxt, 0.0);
			double valNume = StringTools.convertIntoDouble(valTxt, 0.0);
			// On equal values the incoming text wins, so a stored "2.0" compared with "2" becomes
			// "2".
			this.dimTxt = (dimNume > valNume) ? this.dimTxt : valTxt;
		} else {
			this.dimTxt = (this.dimTxt.compareTo(valTxt) > 0) ? this.dimTxt : valTxt;
		}
	}

	public void autoMinTxt(String valTxt) {
		if(null == valTxt) {
			return ;
		}
		if(null == this.dimTxt) {
			this.dimTxt = valTxt;
			return;
		}
		if(StringTools.CheckNum(this.dimTxt) &&
				StringTools.CheckNum(valTxt)) {
			double dimNume = StringTools.convertIntoDouble(this.dimTxt, 0.0);
			double valNume = StringTools.convertIntoDouble(valTxt, 0.0);
			// Ties here also take the incoming text.
			this.dimTxt = dimNume < valNume ? this.dimTxt : valTxt;
		} else {
			this.dimTxt = this.dimTxt.compareTo(valTxt) < 0 ? this.dimTxt : valTxt;
		}
	}

	@Override
	public String toString() {
		// dimCode and funcFlag are not included in this output.
		return "TabDataBean [attrId=" + attrId + ", dimTxt=" + dimTxt
				+ ", sumNum=" + sumNum + ", cntNum=" + cntNum + ", isAttrNum=" + isAttrNum + "]";
	}

	
	
}
