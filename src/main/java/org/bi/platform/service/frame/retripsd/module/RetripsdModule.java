/*
 * Drives a password-recovery flow: a user is found by mobile number, email or user id, and the
 * contact details are kept in the HTTP session. A code is then sent by SMS or email, and finally a
 * new password is checked against the company's strength level and stored. checkUser,
 * findMobileNum and findEmail write the session attributes userId, mobileNum and email, and
 * sendSms reads mobileNum from there, so one of them must run first. Each public step answers with
 * a JSONObject whose validateFlag tells success and whose errorMsg holds a message key on failure.
 */
package org.bi.platform.service.frame.retripsd.module;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.sysmanage.bean.UserPwdHisBean;
import org.bi.util.DateUtil;
import org.bi.util.MD5;
import org.bi.util.SendSms;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * session内容 userId email mobileNum
 * 
 */
@Service
public class RetripsdModule extends BaseModule {

	/**
	 * 验证用户
	 * 
	 * @param session
	 * @param userId
	 *            用户信息
	 * @param type
	 *            标识邮箱或者电话
	 * @return
	 */
	@Transactional(rollbackFor = { RuntimeException.class, Exception.class })
	public JSONObject checkUser(HttpSession session, String userId, String type) {
		JSONObject retMsg = new JSONObject();

		// user stays null when the query finds no row, which is the signal for the noneUser answer
		// below.
		String user = null;
		if ("phone".equals(type)) {
			// 如果type=phone，说明通过的参数是手机号，就用手机号去查询用户
			user = (String) getDAO().selectOne(
					"RetripsdMapper.queryUserIdByMobileNum", userId);
		} else if ("email".equals(type)) {
			// 如果type=email，说明通过的参数是邮箱，就用邮箱去查询用户
			user = (String) getDAO().selectOne(
					"RetripsdMapper.queryUserIdByEmail", userId);
		} else {
			/*
			 * 不然就是数字字母去查询 查询之前都要把字符转大写
			 */
			userId = userId.toUpperCase();
			user = (String) getDAO().selectOne(
					"RetripsdMapper.queryUserIdByUserId", userId);
		}

		if (user == null) {
			logger.info("登陆的用户信息不存在：" + userId);
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "retripsd.msg.noneUser");
			return retMsg;
		}

		// 创建之前要 清空session里面 手机号，邮箱，userId 这三个属性
		// 保存用户信息
		session.setAttribute("mobileNum", "");
		session.setAttribute("email", "");
		session.setAttribute("userId", "");
		// The phone and email branches store the looked-up user id, while the user-id branch
		// stores the uppercased input itself.
		if ("phone".equals(type)) {
			// 如果是手机用户，那么把手机号和用户名放到session里面
			session.setAttribute("mobileNum", userId);
			session.setAttribute("userId", user);
		} else if ("email".equals(type)) {
			// 如果是邮箱用户，那么把邮箱和用户名放到session里面
			session.setAttribute("email", userId);
			session.setAttribute("userId", user);
		} else {
			// 用户填的是userId，将用户信息放到session里面
			session.setAttribute("userId", userId);
		}

		retMsg.put("validateFlag", true);
		return retMsg;
	}

	/**
	 * 通过UM用户登陆获取手机号
	 * 
	 * @param session
	 * @param userId
	 * @return
	 */
	public JSONObject findMobileNum(HttpSession session, String userId) {
		JSONObject retMsg = new JSONObject();
		String userMobile = (String) getDAO().selectOne(
				"RetripsdMapper.findMobile", userId);
		// A null or whitespace-only number counts as unbound, so nothing is written to the
		// session; on success the email attribute is left as it was, unlike in checkUser.
		if (userMobile == null || userMobile.trim().length() == 0) {
			logger.info("账号手机未绑定:" + userId);
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "retripsd.msg.noBindingMobile");
		} else {
			retMsg.put("validateFlag", true);
			session.setAttribute("userId", userId);
			session.setAttribute("mobileNum", userMobile);
		}
		return retMsg;
	}

	/**
	 * 通过UM用户登陆获取邮箱号
	 * 
	 * @param session
	 * @param userId
	 * @return
	 */
	public JSONObject findEmail(HttpSession session, String userId) {
		JSONObject retMsg = new JSONObject();
		String userEmail = (String) getDAO().selectOne(
				"RetripsdMapper.findEmail", userId);
		// Same blank rule as findMobileNum; on success the mobileNum attribute is left untouched.
		if (userEmail == null || userEmail.trim().length() == 0) {
			logger.info("账号邮箱未绑定:" + userId);
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "retripsd.msg.noBindingEmail");
		} else {
			retMsg.put("validateFlag", true);
			session.setAttribute("userId", userId);
			session.setAttribute("email", userEmail);
		}
		return retMsg;
	}

	/**
	 * 发送短信
	 * 
	 * @param session
	 * @return
	 */
	public JSONObject sendSms(HttpSession session) {
		JSONObject retMsg = new JSONObject();
		String type = "retripsd";

		// 发送短消息 生成并记录短信内容
		String mobileNum = (String) session.getAttribute("mobileNum");
		// mobileNum is whatever the last checkUser or findMobileNum call stored, and the type
		// "retripsd" is passed along with it to build the code.
		String smsContent = CreateSmsContent.CreateSmsCode(mobileNum, type);
		SendSms.sendSms(getDAO(), mobileNum, smsContent);
		logger.info("短信已发送:" + mobileNum);
		// validateFlag is set to true without looking at any result of the send.
		retMsg.put("validateFlag", true);
		return retMsg;
	}

	/**
	 * 修改密码
	 * 
	 * @param password
	 * @param userId
	 * @return
	 */
	@Transactional(rollbackFor = { RuntimeException.class, Exception.class })
	public JSONObject changePsd(String password, String userId) {
		JSONObject retMsg = new JSONObject();
		UserBean userBean = new UserBean();
		userBean.setUserID(userId);
		// AdminTime is stamped with the current time and goes to both updates below together with
		// the password.
		userBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));

		// 验证密码强度
		// 获取用户所在公司
		String companyId = (String) getDAO().selectOne(
				"RetripsdMapper.queryCompanyId", userId);
		// The strength level belongs to the company, found through the user's company id; a failed
		// check returns before any write.
		if (!checkPwdLevel(userId, companyId, password)) {// 校验密码强度
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "retripsd.msg.password.simple");
			return retMsg;
		}
		// 如果需要对密码加密
		if (DynamicParam.IS_MD5_ENCRYPTED) {
			// Hashing comes after the strength check, which needs the plain text.
			password = MD5.getMD5Encrypt(password);
		}
		userBean.setUserPassword(password);
		getDAO().update("RetripsdMapper.updatePsd", userBean);
		// Both updates run in one transaction, so an exception from the second also rolls back the
		// password change.
		getDAO().update("RetripsdMapper.insertPsdTime", userBean);
		retMsg.put("validateFlag", true);
		return retMsg;
	}

	/**
	 * 发送验证码邮件
	 * 
	 * @param to
	 * @return
	 */
	public JSONObject sendEmail(String to) {
		// validateFlag is always true here once the send call returns.
		SendValidateEmail.sendEmail(to);
		JSONObject retMsg = new JSONObject();
		retMsg.put("validateFlag", true);
		return retMsg;
	}

	/**
	 * 检验密码强度
	 * 
	 * @param userID
	 * @param CompanyId
	 * @param password
	 * @return
	 */
	public Boolean checkPwdLevel(String userID, String CompanyId,
			String password) {
		String level = "";
		// Levels "1" to "4" are handled; a null or any other level skips every branch and reaches
		// the final return true.
		level = (String) getDAO().selectOne("RetripsdMapper.queryPsdLevel",
				CompanyId);
		if ("1".equalsIgnoreCase(level)) {
			// 密码至少六个字符
			if (password.trim().length() >= 6) {
				return true;
			} else {
				return false;
			}
		} else if ("2".equalsIgnoreCase(level)) {
			// 密码须同时有字母和数字，可另带特殊字符
			Pattern p = Pattern
					.compile("(?!^[0-9]+$)(?!^[a-zA-Z]+$)[0-9a-zA-Z]{6,}");
			// The first pattern accepts six or more ASCII letters and digits that are neither all
			// digits nor all letters, e.g. "abc123"; the second, tried when that fails, accepts
			// text that also holds some other character, e.g. "abc12!".
			Matcher m = p.matcher(password);
			if (m.matches() || Pattern.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}").matcher(password).find()) {
				return true;
			} else {
				return false;
			}
		} else if ("3".equalsIgnoreCase(level)) {
			// 密码须包含字母、数字和特殊字符
			Pattern p = Pattern
					.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}");
			Matcher m = p.matcher(password);
			// find() succeeds when, from some position, the rest is at least six characters and
			// holds a letter, a digit and a character that is neither: "abc12!" passes, "abc123"
			// fails for lack of that third kind.
			if (m.find()) {
				return true;
			} else {
				return false;
			}
		} else if ("4".equalsIgnoreCase(level)) {
			// 密码须包含字母、数字和特殊字符，并且与历史密码不重复
			Pattern p = Pattern
					.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}");
			Matcher m = p.matcher(password);
			if (m.find()) {
				// 判断与历史密码是否重复
				List<UserPwdHisBean> pwdList = getDAO().selectList(
						"RetripsdMapper.queryOldPassword", userID);
				// An empty history accepts the password at once.
				if (pwdList.size() <= 0) {
					return true;
				} else {
					if (DynamicParam.IS_MD5_ENCRYPTED) {
						// The candidate is hashed the same way as stored passwords so it can be
						// compared with the history entries as plain strings.
						password = MD5.getMD5Encrypt(password);
					}
					// A match with any earlier password rejects it; if none matches, control falls
					// through to the final return true.
					for (UserPwdHisBean oldPwd : pwdList) {
						if (oldPwd.getUserPassword().equals(password)) {
							return false;
						}
					}
				}
			} else {
				return false;
			}
		}
		return true;

	}

	/**
	 * Reads the raw level string through the same two lookups that changePsd and checkPwdLevel
	 * use.
	 */
	public String searchPsdLevel(String userId) {
		String companyId = (String) getDAO().selectOne(
				"RetripsdMapper.queryCompanyId", userId);
		String psdLevel = (String) getDAO().selectOne(
				"RetripsdMapper.queryPsdLevel", companyId);
		return psdLevel;
	}

}
