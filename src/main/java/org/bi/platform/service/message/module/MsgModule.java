/*
 * Serves a user's message box: paged message lists, per-level counts, and bulk read-marking and
 * deletion by message id, each through a MsgMapper statement.
 */
package org.bi.platform.service.message.module;

import java.util.List;

import org.bi.bace.MsgInfoBean;
import org.bi.platform.service.message.bean.LevelInfoBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.stereotype.Service;

@Service
public class MsgModule extends BaseModule {

	public List<MsgInfoBean> getMsg(MsgInfoBean msgBean, int page, int rows) {

		// PageBounds limits the query to one page of rows entries; messages sent by "ADMIN" then
		// get a fixed display name in place of whatever the query gave.
		List<MsgInfoBean> list = getDAO().selectList("MsgMapper.getMsg", msgBean, new PageBounds(page, rows));
		for (MsgInfoBean msg : list) {
			if ("ADMIN".equals(msg.getSendUserId())) {
				msg.setSendUserName("系统管理员");
			}
		}

		return list;
	}

	/**
	 * 查询用户各等级消息的数量
	 * 
	 * @param userID
	 * @return
	 */
	public LevelInfoBean getLevelInfo(String userID) {
		LevelInfoBean levelInfo = getDAO().selectOne("MsgMapper.getLevelInfo", userID);
		return levelInfo;
	}

	public String setReadState(String[] arr) {
		StringBuffer sb = new StringBuffer("(");

		// 转义单引号，防止拼接出的SQL片段被注入
		for (String msgId : arr) {
			// Each id is quoted and its single quotes doubled, so ids {"1","o'k"} give the list
			// string ('1','o''k'); a null id becomes 'null'.
			sb.append("'").append(String.valueOf(msgId).replace("'", "''")).append("',");
		}

		// The array must hold at least one id: with none, lastIndexOf returns -1 and replace
		// throws StringIndexOutOfBoundsException.
		sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, "");
		sb.append(")");

		getDAO().update("MsgMapper.setReadState", sb.toString());

		// "0" is returned whatever the update affected.
		return "0";
	}

	public String deleteMsg(String[] arry) {

		StringBuffer sb = new StringBuffer("(");

		// 转义单引号，防止拼接出的SQL片段被注入
		for (String msgId : arry) {
			sb.append("'").append(String.valueOf(msgId).replace("'", "''")).append("',");
		}

		// Same list building and same non-empty requirement as setReadState.
		sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, "");
		sb.append(")");

		getDAO().update("MsgMapper.deleteMsg", sb.toString());

		return "0";
	}

}
