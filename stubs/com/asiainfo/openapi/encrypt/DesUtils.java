// Stand-in for the vendor's DES utility (com.asiainfo open API SDK), which no package registry serves.
// Written from the callers only: APIUtil / DataViewController decrypt BodyResp.RespData with the API's
// access key, OpenAPIUtil.paramEncrypt encrypts request values with the same key.
// DES/ECB/PKCS5Padding, key = first 8 bytes (UTF-8) of the given key, cipher text as Base64.
package com.asiainfo.openapi.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * 加密：明文 → Base64 密文
	 */
	public static String encrypt(String plainText, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			byte[] out = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES encrypt failed", e);
		}
	}

	/**
	 * 解密：Base64 密文 → 明文
	 */
	public static String decrypt(String cipherText, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			byte[] out = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText.trim()));
			return new String(out, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES decrypt failed", e);
		}
	}

	/** 取密钥前8个字节，不足补0 */
	private static SecretKey secretKey(String key) throws GeneralSecurityException {
		byte[] raw = Arrays.copyOf(null == key ? new byte[0] : key.getBytes(StandardCharsets.UTF_8), 8);
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(raw));
	}
}
