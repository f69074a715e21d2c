/*
 * Makes a six-digit numeric SMS code and stores it through RedisManage under type + "_" + mobile
 * number for 180 seconds. It then returns the message text that quotes the code.
 */
package org.bi.platform.service.frame.retripsd.module;

import java.security.SecureRandom;
import java.util.Random;

import org.bi.redis.RedisManage;

/**
 * 生成并记录短信验证码
 */
public class CreateSmsContent {

	/** 验证码有效期（秒），与邮件验证码一致 */
	private static final int CODE_EXPIRE_SECONDS = 180;

	/** 验证码位数 */
	private static final int CODE_LENGTH = 6;

	/**
	 * 生成6位数字验证码，存入缓存（键为 type_手机号，180秒后失效），返回短信内容
	 * 
	 * @param mobileNum 手机号
	 * @param type 业务类型，如 retripsd（找回密码）、editSafetyInfo（修改安全信息）
	 * @return 短信内容
	 */
	public static String CreateSmsCode(String mobileNum, String type) {
		String smsCode = createCode();

		// 验证码存入缓存，180秒后失效
		RedisManage.setex(type + "_" + mobileNum, CODE_EXPIRE_SECONDS, smsCode);

		// 180 / 60 is integer division and gives 3 minutes. An expiry that is not a multiple of 60
		// would be rounded down in the text.
		return "您的验证码为：" + smsCode + "，" + (CODE_EXPIRE_SECONDS / 60)
				+ "分钟内有效。如非本人操作，请忽略本短信。";
	}

	/**
	 * 生成数字验证码
	 * 
	 * @return 验证码
	 */
	private static String createCode() {
		Random random = new SecureRandom();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			// nextInt(10) gives a digit from 0 to 9, so leading zeros are kept and the code must
			// stay a String.
			code.append(random.nextInt(10));
		}
		return code.toString();
	}

}
