/*
 * Queues a text message by inserting one row through the MyBatis statement SmsMapper.insertSms
 * with send state "0". Nothing is transmitted here. Blank input and runtime database errors both
 * yield false instead of propagating.
 */
package org.bi.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 发送短信：写入元数据库的短信发件箱（sms_outbox），由短信网关取走发送。
 */
public class SendSms {

	private static Logger logger = LogManager.getLogger(SendSms.class);

	/** 发送状态：待发送 */
	private static final String STATE_WAIT = "0";

	/**
	 * 发送短信
	 * @param sqlSession 元数据库会话
	 * @param mobile 手机号
	 * @param text 短信内容
	 * @return 写入发件箱返回true
	 */
	public static boolean sendSms(SqlSession sqlSession, String mobile, String text) {
		// The mobile number must be non-blank after trimming. The text is checked only for null or
		// zero length, so a message of spaces is accepted.
		if (null == mobile || mobile.trim().isEmpty() || null == text || text.isEmpty()) {
			logger.error("短信手机号或内容为空：" + mobile);
			return false;
		}
		Map<String, Object> sms = new HashMap<String, Object>();
		sms.put("mobileNum", mobile.trim());
		sms.put("smsContent", text);
		sms.put("sendState", STATE_WAIT);
		try {
			// Returns true only when exactly one row is reported inserted. No commit is issued
			// here.
			return 1 == sqlSession.insert("SmsMapper.insertSms", sms);
		} catch (RuntimeException e) {
			// MyBatis 或 Spring 翻译后的数据库异常
			logger.error("短信写入发件箱失败：" + mobile, e);
			return false;
		}
	}
}
