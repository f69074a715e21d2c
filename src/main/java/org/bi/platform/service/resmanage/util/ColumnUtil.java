/*
 * Generates column labels for tabular data as lists, arrays or strings joined with
 * DataConstant.DATA_COMMA. The labels are spreadsheet-style letter names, 1-based number strings,
 * or positional SQL names made of DataConstant.CAPITAL_LETTER_T plus an index. Every method is
 * static and keeps no state.
 */
package org.bi.platform.service.resmanage.util;

import java.util.ArrayList;
import java.util.List;

public class ColumnUtil {

	// Builds spreadsheet-style column names: A..Z, AA, AB, ...
	public static List<String> getColumnNameList(int columnNum) {
		List<String> list = new ArrayList<>();
		int num = 0;
		int count = 0;
		char ch = 'A';
		for (int i = 0; i < columnNum; i++) {
			if (i < 26) {
				list.add((char) (ch + i) + "");
			} else {
				num = (int) Math.floor(i / 26);
				if (num - 1 > 0)
					count = i - 26 * num;
				list.add(list.get(i - 25 * num - count - 1) + list.get(i - 26 * num));
				count++;
			}
		}
		return list;
	}

	public static List<String> getColumnNumList(int columnNum) {
		List<String> list = new ArrayList<>();
		int count = 0;
		String num = "";
		for (int i = 0; i < columnNum; i++) {
			count++;
			num = count + "";
			list.add(num);
		}
		return list;
	}

	/**
	 * Joins the first columnNum names, so 3 yields A, B and C separated by DATA_COMMA, and 0
	 * yields an empty string.
	 */
	public static String getColumnNameStr(int columnNum) {
		String columnNames = "";
		List<String> list = getColumnNameList(columnNum);
		for (int i = 0; i < columnNum; i++) {
			columnNames += list.get(i);
			if (i != columnNum - 1) {
				columnNames += DataConstant.DATA_COMMA;
			}
		}
		return columnNames;
	}

	/**
	 * list must hold at least columnNum entries, or list.get throws IndexOutOfBoundsException.
	 */
	public static String changeColumnNameByList(int columnNum, List<String> list) {
		String columnNames = "";
		for (int i = 0; i < columnNum; i++) {
			columnNames += list.get(i);
			if (i != columnNum - 1) {
				columnNames += DataConstant.DATA_COMMA;
			}
		}
		return columnNames;
	}

	public static String getSqlColumnName(int columnNum) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 1; i < columnNum+1; i++) {
			strBuf.append(DataConstant.CAPITAL_LETTER_T+i);
			if (i != columnNum) {
				strBuf.append(DataConstant.DATA_COMMA);
			}
		}
		return strBuf.toString();
	}
	public static String[] getSqlColumnNameList(String columnNames) {
		// The split only counts the entries; String.split treats DATA_COMMA as a regex and drops
		// trailing empty entries, and each entry is then overwritten with the prefix plus its
		// 1-based position.
		String[] strArr = columnNames.split(DataConstant.DATA_COMMA);
		for (int i = 1; i < strArr.length+1; i++) {
			strArr[i - 1] = DataConstant.CAPITAL_LETTER_T + i;
		}
		return strArr;
	}
	
	public static String[] getSqlColumnNameByNum(int columnNum){
		String[] strArr = new String[columnNum];
		for (int i = 1; i < columnNum+1; i++) {
			strArr[i - 1] = DataConstant.CAPITAL_LETTER_T + i;
		}
		return strArr;
	}
	 
}
