package org.bi.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

/**
 * 平台消息工具：按接收人逐条写入消息表(msg_info)，由 MsgMapper 读取、置已读和删除
 */
public class MsgUtil {

	/** 插入消息的语句 */
	private static final String INSERT_MSG = "MsgUtilMapper.insertMsg";

	private MsgUtil() {
	}

	/**
	 * 给一个用户发消息
	 * @param msgTitle 标题
	 * @param msgContent 内容(html)
	 * @param acceptUserId 接收人
	 * @param msgLevel 消息等级 1/2/3
	 * @param sendUserId 发送人，ADMIN 表示系统管理员
	 * @param dao 元数据库会话
	 */
	public static void saveMsgByInfo(String msgTitle, String msgContent, String acceptUserId,
			String msgLevel, String sendUserId, SqlSession dao) {
		saveMsgByInfo(msgTitle, msgContent, new String[] { acceptUserId }, msgLevel, sendUserId, dao);
	}

	/**
	 * 给多个用户发消息，每个接收人一条(空id跳过，重复id只发一次)
	 * @param msgTitle 标题
	 * @param msgContent 内容(html)
	 * @param acceptUserIds 接收人
	 * @param msgLevel 消息等级 1/2/3
	 * @param sendUserId 发送人，ADMIN 表示系统管理员
	 * @param dao 元数据库会话
	 */
	public static void saveMsgByInfo(String msgTitle, String msgContent, String[] acceptUserIds,
			String msgLevel, String sendUserId, SqlSession dao) {
		if (null == acceptUserIds) {
			return;
		}
		Set<String> userIdSet = new LinkedHashSet<String>();
		for (String userId : acceptUserIds) {
			if (StringTools.isNotEmpty(userId)) {
				userIdSet.add(userId);
			}
		}
		for (String userId : userIdSet) {
			Map<String, String> msgMap = new HashMap<String, String>();
			msgMap.put("msgId", UniqueCodeUtil.getRandomUUID());
			msgMap.put("msgTitle", msgTitle);
			msgMap.put("msgContent", msgContent);
			msgMap.put("msgLevel", msgLevel);
			msgMap.put("sendUserId", sendUserId);
			msgMap.put("acceptUserId", userId);
			dao.insert(INSERT_MSG, msgMap);
		}
	}
}
