/*
 * Writes a string grid to a single xlsx sheet with streaming POI. Row 0 is styled as a bold,
 * centered header and also sets the column widths; later rows are plain text cells. Missing parent
 * directories are created, and an existing file is replaced.
 */
package org.bi.util.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 把二维表写为 xlsx 文件（由 ExcelFactory 创建），已有文件被覆盖
 */
public class ExcelUtil {

	/** 工作表名 */
	private static final String SHEET_NAME = "sheet-1";
	/** xlsx 流式写入时内存中保留的行数 */
	private static final int WINDOW_ROWS = 500;
	/** 列宽上限（字符） */
	private static final int MAX_COLUMN_CHARS = 60;

	/** 目标文件 */
	private final String filePath;

	/**
	 * The constructor is package-private, so other packages obtain instances through ExcelFactory,
	 * which checks the path.
	 */
	ExcelUtil(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * 写入：第0行为表头（加粗居中），其余为数据行；null 单元格为空，超长文本截断
	 */
	public void write(String[][] rows) throws IOException {
		File file = new File(filePath);
		File parent = file.getAbsoluteFile().getParentFile();
		// A failed mkdirs throws before any file or workbook stream is opened.
		if (null != parent && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("can't create dir " + parent);
		}
		// Only 500 rows stay in memory and older rows go to temporary files. The dispose call in
		// finally deletes those files even when writing fails.
		SXSSFWorkbook book = new SXSSFWorkbook(WINDOW_ROWS);
		try (OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet(SHEET_NAME);
			CellStyle headStyle = book.createCellStyle();
			Font font = book.createFont();
			font.setBold(true);
			headStyle.setFont(font);
			headStyle.setAlignment(HorizontalAlignment.CENTER);
			if (null != rows) {
				for (int i = 0; i < rows.length; i++) {
					String[] values = rows[i];
					Row row = sheet.createRow(i);
					// A null row still creates an empty sheet row, so later rows keep their
					// positions.
					if (null == values) {
						continue;
					}
					for (int j = 0; j < values.length; j++) {
						Cell cell = row.createCell(j);
						if (null != values[j]) {
							cell.setCellValue(cellText(values[j]));
						}
						if (i == 0) {
							cell.setCellStyle(headStyle);
						}
					}
				}
				// 列宽按表头
				if (rows.length > 0 && null != rows[0]) {
					for (int j = 0; j < rows[0].length; j++) {
						// The GBK byte length makes each Chinese character count as two. For
						// example, a six-character Chinese header gives 12+2 = 14, or 14*256 in
						// POI's 1/256-character units. The result is between 8 and 60, and a null
						// header uses 8. Columns beyond the header's length keep the default
						// width.
						int chars = null == rows[0][j] ? 8 : Math.max(8, rows[0][j].getBytes("GBK").length + 2);
						sheet.setColumnWidth(j, Math.min(chars, MAX_COLUMN_CHARS) * 256);
					}
				}
			}
			book.write(out);
			out.flush();
		} finally {
			book.dispose();
			book.close();
		}
	}

	/** 单元格文本超过 Excel 上限（32767字符）时截断 */
	private static String cellText(String value) {
		// For the Excel 2007 format this limit is 32767 characters.
		int max = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
		return value.length() > max ? value.substring(0, max) : value;
	}
}
