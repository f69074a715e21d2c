/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters, returning null
 * for null input.
 */
package org.bi.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要（密码加密）
 */
public class MD5 {

	private MD5() {
	}

	/**
	 * UTF-8字节的MD5，32位小写十六进制；null 返回 null
	 */
	public static String getMD5Encrypt(String str) {
		if (null == str) {
			return null;
		}
		return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
	}
}
