/*
 * Writes small CSV files into a per-test temporary folder and hands them to
 * FileUplodadUtil.checkCsvFile, then reads back the FileConfigBean it fills. The first test checks
 * the check flag, column count, titles, per-column type, filter, length and scale codes, and the
 * SQL VALUES text built from the rows. The second checks the error text when a quoted field never
 * closes.
 */
package org.bi.platform.service.resmanage.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUplodadUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File writeCsv(String content) throws Exception {
		// newFile fails if the name already exists in the folder, so each test may call writeCsv
		// only once.
		File file = folder.newFile("upload.csv");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** 列类型、长度、精度、标题与 VALUES 串（引号转义、空值为 null、行号在最后） */
	@Test
	public void csvColumnsAndValues() throws Exception {
		File file = writeCsv("name,amount,day,code\r\n"
				+ "\"O'Brien, Ltd\",12.5,2019-01-02,007\r\n"
				+ ",-3,2019-1-3,12\r\n");

		FileConfigBean bean = FileUplodadUtil.checkCsvFile(file, new FileConfigBean());

		assertTrue(bean.isCheckFlag());
		assertEquals(4, bean.getColumnNum());
		assertArrayEquals(new String[] { "name", "amount", "day", "code" }, bean.getTitleArr());
		// 数值、时间；前导零的编码按字符
		assertArrayEquals(new String[] { "3", "1", "2", "3" }, bean.getTypeArr());
		assertArrayEquals(new String[] { "9", "2", "6", "9" }, bean.getFilterArr());
		// The name column's 12 is the length of O'Brien, Ltd, and the code column's 3 is the
		// length of 007, the longer of its two values.
		assertArrayEquals(new int[] { 12, 25, 25, 3 }, bean.getLengthArr());
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, bean.getScaleArr());
		assertEquals("('O''Brien, Ltd','12.5','2019-01-02','007',1),(null,'-3','2019-1-3','12',2)",
				bean.getValuesStr());
	}

	/** 引号没有闭合的 csv 被拒绝，并指出行号 */
	@Test
	public void csvWithUnclosedQuoteIsRefused() throws Exception {
		File file = writeCsv("a,b\n1,\"x\n2,y\n");

		FileConfigBean bean = FileUplodadUtil.checkCsvFile(file, new FileConfigBean());

		assertFalse(bean.isCheckFlag());
		assertTrue(bean.getErrInfo(), bean.getErrInfo().contains("第2行"));
	}
}
