/*
 * Turns any text into a fixed-length identifier by hashing its UTF-8 bytes with MD5 and putting a
 * letter in front, so equal input always gives the same id.
 */
package org.bi.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 字节/摘要工具
 */
public class ByteUtil {

	/** 标识前缀：保证结果以字母开头，可作JSON字段名和表格列id */
	private static final String PREFIX = "c";

	private ByteUtil() {
	}

	/**
	 * 由文本（如表头路径 "X#Y#销售额"）得到确定的标识："c" + UTF-8字节的MD5十六进制（共33位）。
	 * 相同文本结果相同；null 按 "null" 计算
	 */
	public static String getStrUUI(String str) {
		return PREFIX + DigestUtils.md5Hex(String.valueOf(str).getBytes(StandardCharsets.UTF_8));
	}
}
