/*
 * Validates the target path and creates an ExcelUtil for it, throwing IllegalArgumentException for
 * a null or blank path.
 */
package org.bi.util.excel;

/**
 * Excel写入对象工厂
 */
public class ExcelFactory {

	private ExcelFactory() {
	}

	/**
	 * 取得写入指定文件（.xlsx）的 ExcelUtil
	 */
	public static ExcelUtil getInstance(String filePath) {
		if (null == filePath || filePath.trim().isEmpty()) {
			throw new IllegalArgumentException("excel file path is empty");
		}
		return new ExcelUtil(filePath);
	}
}
