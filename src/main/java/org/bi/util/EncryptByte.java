/*
 * Turns a share key received as hex or Base64 text back into UTF-8 plaintext with AES. The key is
 * derived from the share.key setting, which is read on every call. Empty input, a missing setting,
 * bad encoding or a wrong key all end in null.
 */
package org.bi.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;

/**
 * 分享链接密钥解密。
 * 算法：AES/ECB/PKCS5Padding，明文为UTF-8文本（报表id）；密文以十六进制或Base64文本传递。
 * 密钥取设置项 share.key：长度为16/24/32字节时直接作为AES密钥，否则取其SHA-256摘要的前16字节。
 * 未设置 share.key 时不能解密
 */
public class EncryptByte {

	private static final Logger logger = LogManager.getLogger(EncryptByte.class);

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private EncryptByte() {
	}

	/**
	 * 解密分享密钥，不能解密（密钥未设置、格式不对、密钥不符）时返回 null
	 */
	public static String decrypt(String cipherText) {
		if (StringTools.isEmpty(cipherText)) {
			return null;
		}
		String shareKey = DynamicParam.get("share.key", "");
		if (shareKey.isEmpty()) {
			logger.warn("share.key is not set; share keys can't be decrypted");
			return null;
		}
		// URL参数中 Base64 的 '+' 可能被还原为空格
		String text = cipherText.trim().replace(' ', '+');
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes(shareKey), ALGORITHM);
			// Hex digits are also valid Base64 characters, so even-length hex text is tried as hex
			// first. If that gives no plaintext, the same text is decoded again as Base64.
			if (text.matches("^([0-9a-fA-F]{2})+$")) {
				String plain = decrypt(key, hexBytes(text));
				if (null != plain) {
					return plain;
				}
			}
			if (Base64.isBase64(text)) {
				return decrypt(key, Base64.decodeBase64(text));
			}
		} catch (GeneralSecurityException e) {
			logger.error("share key decrypt error", e);
		}
		return null;
	}

	private static String decrypt(SecretKeySpec key, byte[] data) throws GeneralSecurityException {
		// AES works on 16-byte blocks, so empty input or a length that is not a multiple of 16 is
		// refused before any cipher is created.
		if (null == data || data.length == 0 || data.length % 16 != 0) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		try {
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// 填充错误：密钥不符或不是本算法产生的密文
			logger.info("share key can't be decrypted: " + e.getMessage());
			return null;
		}
	}

	private static byte[] hexBytes(String text) {
		try {
			return Hex.decodeHex(text.toCharArray());
		} catch (DecoderException e) {
			return null;
		}
	}

	private static byte[] keyBytes(String shareKey) throws GeneralSecurityException {
		byte[] raw = shareKey.getBytes(StandardCharsets.UTF_8);
		// Length is counted in UTF-8 bytes. A 16-letter ASCII key is used as it is, while a
		// 10-character key, or 16 Chinese characters, is hashed with SHA-256 and cut to 16 bytes
		// for AES-128.
		if (raw.length == 16 || raw.length == 24 || raw.length == 32) {
			return raw;
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
		return Arrays.copyOf(digest, 16);
	}
}
