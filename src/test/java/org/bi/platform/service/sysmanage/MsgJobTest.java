/*
 * Sends four messages to one user and one to the sender through MsgUtil. It then checks
 * MsgModule's per-level counts, paging, sender names, level and read-state filters, marking as
 * read, and deletion.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.bi.bace.MsgInfoBean;
import org.bi.platform.service.message.bean.LevelInfoBean;
import org.bi.platform.service.message.module.MsgModule;
import org.bi.util.MsgUtil;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 站内消息（MsgModule）：按等级计数、分页列表（系统发送人显示为系统管理员）、置已读、删除
 */
public class MsgJobTest extends SysmanageTestSupport {

	@Autowired
	private MsgModule module;

	/**
	 * Joins the unread, level 1, level 2, level 3 and total counts with bars so one assertion
	 * compares them all.
	 */
	private static String counts(LevelInfoBean info) {
		return info.getNoReadCount() + "|" + info.getLevel1Count() + "|" + info.getLevel2Count() + "|"
				+ info.getLevel3Count() + "|" + info.getAllCount();
	}

	@Test
	public void messagesAreCountedByLevelListedReadAndDeleted() {
		String companyId = company("MC", "1", 10, "1");
		String senderId = user("MS", "abc123", companyId, "1", rootDep(companyId), "A", null, null);
		String userId = user("MU", "abc123", companyId, "1", rootDep(companyId), "C", null, null);
		MsgUtil.saveMsgByInfo("欢迎", "内容", userId, "1", "ADMIN", MybatisDao.getDAO());
		MsgUtil.saveMsgByInfo("提醒", "内容", new String[] { userId, senderId }, "2", senderId, MybatisDao.getDAO());
		MsgUtil.saveMsgByInfo("提醒2", "内容", userId, "2", senderId, MybatisDao.getDAO());
		MsgUtil.saveMsgByInfo("警告", "内容", userId, "3", "ADMIN", MybatisDao.getDAO());
		// Four unread messages: one at level 1, two at level 2 and one at level 3.
		assertEquals("4|1|2|1|4", counts(module.getLevelInfo(userId)));

		MsgInfoBean query = new MsgInfoBean();
		query.setAcceptUserId(userId);
		List<MsgInfoBean> all = module.getMsg(query, 1, 10);
		assertEquals(4, all.size());
		// Page 2 with 3 per page holds the single message left after the first three.
		assertEquals(1, module.getMsg(query, 2, 3).size());
		for (MsgInfoBean msg : all) {
			// Expected names follow user(), which names each user 用户 plus its id; messages sent as
			// ADMIN show 系统管理员.
			String expected = "ADMIN".equals(msg.getSendUserId()) ? "系统管理员" : "用户" + senderId;
			assertEquals(msg.getMsgTitle(), expected, msg.getSendUserName());
		}
		query.setMsgLevel("2");
		assertEquals(2, module.getMsg(query, 1, 10).size());

		module.setReadState(new String[] { all.get(0).getMsgId(), all.get(1).getMsgId() });
		// 编号中的引号被转义，不会扩大删除范围
		module.deleteMsg(new String[] { all.get(2).getMsgId(), "x') or ('1'='1" });
		query.setMsgLevel(null);
		query.setReadState("0");
		// Of the four messages, the first two were read and the third deleted, leaving one unread
		// and three in all. The sender's own message is untouched.
		assertEquals(1, module.getMsg(query, 1, 10).size());
		LevelInfoBean after = module.getLevelInfo(userId);
		assertEquals("3", after.getAllCount());
		assertEquals("1", after.getNoReadCount());
		assertEquals("1", module.getLevelInfo(senderId).getAllCount());
	}
}
