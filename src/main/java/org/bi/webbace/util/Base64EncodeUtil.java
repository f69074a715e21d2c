package org.bi.webbace.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 编解码
 */
public class Base64EncodeUtil {

	/**
	 * Base64 文本解码为字节，null 返回 null
	 */
	public static byte[] decode(String str) {
		if (null == str) {
			return null;
		}
		return Base64.decodeBase64(str);
	}
}
