/*
 * Handles account safety edits (password, mobile number, email) and company security switches
 * through named SafetyMapper statements on the DAO inherited from BaseModule. Each user-facing
 * edit returns a JSONObject whose "validateFlag" is true on success, or false with an "errorMsg"
 * message key when a check fails. A password change first passes checkPwdLevel, which reads the
 * company's strength level and, at level 4, compares against rows from queryOldPassword. The new
 * value is then hashed when MD5 is enabled, written with editPwd, and recorded with insertPsdTime.
 * The company switch updaters build a parameter map and return an empty JSONObject.
 */
package org.bi.platform.service.sysmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.frame.register.bean.OpenServiceBean;
import org.bi.platform.service.frame.retripsd.module.CreateSmsContent;
import org.bi.platform.service.sysmanage.bean.UserInfoBean;
import org.bi.platform.service.sysmanage.bean.UserPwdHisBean;
import org.bi.util.DateUtil;
import org.bi.util.MD5;
import org.bi.util.SendSms;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SafetyModule extends BaseModule {

	/**
	 * 发送短信
	 * 
	 * @param mobileNum
	 * @return
	 */
	public JSONObject sendSms(String mobileNum) {
		JSONObject retMsg = new JSONObject();

		// The fixed type "editSafetyInfo" and the number go to the SMS content builder;
		// validateFlag is set to true without inspecting anything returned by the send.
		String type = "editSafetyInfo";
		String smsContent = CreateSmsContent.CreateSmsCode(mobileNum, type);
		SendSms.sendSms(this.getDAO(), mobileNum, smsContent);
		retMsg.put("validateFlag", true);
		return retMsg;
	}
	
	/**
	 * 修改密码
	 * 
	 * @param userBean
	 * @return
	 */
	public JSONObject editPwd(final UserBean userBean) {
		JSONObject retMsg = new JSONObject();

		String oldPassword = userBean.getOldPassword();
		String newPassword = userBean.getNewPassword();
		String userID = userBean.getUserID();

		// 判断密码强度
		if (!checkPwdLevel(userID, userBean.getCompanyId(), newPassword, true)) {
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.password.simple");
			return retMsg;
		}
		// Both values are hashed together. The old one can then be compared with the stored
		// password, and the new one is written in the same form.
		if (DynamicParam.IS_MD5_ENCRYPTED) {
			oldPassword = MD5.getMD5Encrypt(oldPassword);
			newPassword = MD5.getMD5Encrypt(newPassword);
		}

		// The stored password from queryUserInfo is compared with the possibly hashed old password
		// the user typed.
		UserBean userOldInfo = (UserBean) this.getDAO().selectOne("SafetyMapper.queryUserInfo", userID);
		// 比较输入的密码与真实密码是否一致
		boolean existFlag = userOldInfo.getUserPassword().equals(oldPassword);
		if (!existFlag) {
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.oldPsd.wrong");
			return retMsg;
		} else {
			// The bean's new password is replaced by its hashed form before editPwd and
			// insertPsdTime read it. The admin time uses the pattern yyyy-MM-dd HH:mm:ss.
			userBean.setNewPassword(newPassword);
			userBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
			this.getDAO().update("SafetyMapper.editPwd", userBean);
			this.getDAO().insert("SafetyMapper.insertPsdTime", userBean);
			retMsg.put("validateFlag", true);
		}
		return retMsg;
	}

	/**
	 * 修改手机号
	 * 
	 * @param oldMobile
	 * @param newMobile
	 * @param userId
	 * @return
	 */
	public JSONObject editMobile(final String oldMobile, String newMobile,
			String userId) {
		JSONObject retMsg = new JSONObject();
		UserInfoBean userInfoBean = new UserInfoBean();
		userInfoBean.setOldMobile(oldMobile);
		userInfoBean.setNewMobile(newMobile);
		userInfoBean.setUserId(userId);

		// Both lookups run before any check. An old-number mismatch is reported before a duplicate
		// number.
		UserBean userOldInfo = (UserBean) this.getDAO().selectOne(
				"SafetyMapper.queryUserInfo", userId);
		String user = (String) this.getDAO().selectOne(
				"SafetyMapper.queryUserIdByMobile", newMobile);

		// 比较输入的手机号与真实手机号是否一致
		boolean existFlag = userOldInfo.getMobileNum().equals(oldMobile);
		if (!existFlag) {
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.oldMobile.wrong");
			return retMsg;
		}
		// Any owner of the new number counts as taken, including the caller. If oldMobile and
		// newMobile both equal the stored number, the first check passes, the lookup returns the
		// caller's own id, and "safety.msg.mobile.exist" is returned.
		if (StringTools.isNotEmpty(user)) {
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.mobile.exist");
			return retMsg;
		}
		this.getDAO().update("SafetyMapper.editMobile", userInfoBean);

		retMsg.put("validateFlag", true);
		return retMsg;
	}

	/**
	 * 修改邮箱
	 * 
	 * @param changeEmailInfo
	 * @param type
	 * @return
	 */
	public JSONObject editEmail(final Map<String, String> changeEmailInfo,
			final String type) {
		JSONObject retMsg = new JSONObject();

		// The owner of the new email is looked up for every type. The old-email comparison below
		// runs only when type is "edit", compared case-insensitively; other types go straight to
		// the duplicate check.
		String userId = (String) this.getDAO().selectOne(
				"SafetyMapper.queryUserIdByEmail",
				changeEmailInfo.get("newEmail"));
		if ("edit".equalsIgnoreCase(type)) {
			UserBean userOldInfo = (UserBean) this.getDAO().selectOne(
					"SafetyMapper.queryUserInfo", changeEmailInfo.get("userId"));
			boolean existFlag = userOldInfo.getEmail().equals(
					changeEmailInfo.get("oldEmail"));
			// 比较输入的邮箱与真实邮箱是否一致
			if (!existFlag) {
				retMsg.put("validateFlag", false);
				retMsg.put("errorMsg", "safety.msg.oldEmail.wrong");
				return retMsg;
			}
		}

		if (StringTools.isNotEmpty(userId)) {
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.email.exist");
			return retMsg;
		}
		// The whole input map is passed as the statement's parameters, so its keys must match what
		// editEmail reads.
		this.getDAO().update("SafetyMapper.editEmail", changeEmailInfo);
		retMsg.put("validateFlag", true);
		return retMsg;
	}
	/**
	 * 绑定手机号
	 * @param mobileNum
	 * @param userId
	 * @return
	 */
	public JSONObject bindMobile(final String mobileNum, String userId){
		JSONObject retMsg = new JSONObject();
		UserInfoBean userBean = new UserInfoBean();
		userBean.setUserId(userId);
		userBean.setMobileNum(mobileNum);
		
		// userId is copied into userBean above before being reused to hold the lookup result. The
		// bindMobile update therefore still targets the caller's id.
		userId = (String) this.getDAO().selectOne(
				"SafetyMapper.queryUserIdByMobile",
				mobileNum);
		if(StringTools.isNotEmpty(userId)){
			retMsg.put("validateFlag", false);
			retMsg.put("errorMsg", "safety.msg.existMobile");
			return retMsg;
		}
		this.getDAO().update("SafetyMapper.bindMobile", userBean);
		retMsg.put("validateFlag", true);
		return retMsg;
	}
	

	/**
	 * 查询状态
	 * 
	 * @param companyId
	 * @return
	 */
	public OpenServiceBean queryInfoValue(String companyId) {
		
		// Returns whatever selectOne yields for the company, which may be null.
		OpenServiceBean InfoValue = (OpenServiceBean) this.getDAO().selectOne("SafetyMapper.queryInfoValue",companyId);
		
		return InfoValue;
	}

	/**
	 * 更改水印状态
	 * 
	 * @param companyId
	 * @param openWatermark
	 * @param adminId
	 * @param currentTime
	 * @return
	 */
	public JSONObject updateWatermark(String companyId, String openWatermark,
			String adminId, String currentTime) {
		JSONObject jsonObject = new JSONObject();
		// The map keys name the parameters of updateopenmark; the returned object stays empty.
		Map<String, String> Watermark = new HashMap<String, String>();
		Watermark.put("openWatermark", openWatermark);
		Watermark.put("adminId", adminId);
		Watermark.put("currentTime", currentTime);
		Watermark.put("companyId", companyId);
		this.getDAO().update("SafetyMapper.updateopenmark", Watermark);
		return jsonObject;
	}

	/**
	 * 短信验证码
	 * 
	 * @param companyId
	 * @param smsCaptcha
	 * @param adminId
	 * @param currentTime
	 * @return
	 */
	public JSONObject updateSmscaptcha(String companyId, String smsCaptcha,
			String adminId, String currentTime) {
		JSONObject jsonObject = new JSONObject();
		// Same shape as updateWatermark, but the flag is stored under "smsCaptcha" for
		// updateopensms.
		Map<String, String> Smscaptcha = new HashMap<String, String>();
		Smscaptcha.put("smsCaptcha", smsCaptcha);
		Smscaptcha.put("adminId", adminId);
		Smscaptcha.put("currentTime", currentTime);
		Smscaptcha.put("companyId", companyId);
		this.getDAO().update("SafetyMapper.updateopensms", Smscaptcha);
		return jsonObject;
	}

	/**
	 * 数据防拷贝
	 * 
	 * @param companyId
	 * @param dataNocopy
	 * @param adminId
	 * @param currentTime
	 * @return
	 */
	public JSONObject updateNocopy(String companyId, String dataNocopy,
			String adminId, String currentTime) {
		JSONObject jsonObject = new JSONObject();
		// The no-copy flag goes under "dataNocopy" for updatependata; the returned object stays
		// empty.
		Map<String, String> Datanocopy = new HashMap<String, String>();
		Datanocopy.put("dataNocopy", dataNocopy);
		Datanocopy.put("adminId", adminId);
		Datanocopy.put("currentTime", currentTime);
		Datanocopy.put("companyId", companyId);
		this.getDAO().update("SafetyMapper.updatependata", Datanocopy);
		return jsonObject;
	}

	/**
	 * 更改密码强度
	 * 
	 * @param companyId
	 * @param psdLevel
	 * @param adminId
	 * @param currentTime
	 * @return
	 */
	public JSONObject updatePsdlevel(String companyId, String psdLevel,
			String adminId, String currentTime) {
		JSONObject jsonObject = new JSONObject();
		// Stores the level that queryPsdLevel later returns to checkPwdLevel.
		Map<String, String> Psdlevel = new HashMap<String, String>();
		Psdlevel.put("psdLevel", psdLevel);
		Psdlevel.put("adminId", adminId);
		Psdlevel.put("currentTime", currentTime);
		Psdlevel.put("companyId", companyId);
		this.getDAO().update("SafetyMapper.updatepsdlevel", Psdlevel);
		return jsonObject;
	}

	/**
	 * 查询公司所有人
	 * @param userId
	 * @param companyId
	 * @param currentUserId
	 * @return
	 */
	public List<UserBean> queryCompanyUser(String userId, String companyId,
			String currentUserId) {
		// All three ids go to queryCompanyUser as one map.
		Map<String,String> map = new HashMap<String,String>();
		map.put("userId", userId);
		map.put("companyId", companyId);
		map.put("currentUserId", currentUserId);
		return this.getDAO().selectList("SafetyMapper.queryCompanyUser", map);
	}

	/**
	 * 移交权限
	 * @param from
	 * @param to
	 */
	@Transactional(rollbackFor={Exception.class})
	public void transAuth(String from,String to){
		// One bean is reused: "from" gets job "B", then "to" gets job "A". The annotation requests
		// rollback on any Exception, so a failing second update undoes the first.
		UserInfoBean userInfoBean = new UserInfoBean();
		userInfoBean.setUserId(from);
		userInfoBean.setJobName("B");
		this.getDAO().update("SafetyMapper.updateFrom", userInfoBean);
		
		userInfoBean.setUserId(to);
		userInfoBean.setJobName("A");
		this.getDAO().update("SafetyMapper.updateTo", userInfoBean);
	}
	
	public UserBean checkUserInfo(String userID) {
		
		return (UserBean) this.getDAO().selectOne("SafetyMapper.queryUser", userID);
	}
	
	/**
	 * Reads the same level string that checkPwdLevel branches on.
	 */
	public String queryCompanyPwdLevel(String companyId) {
		return (String) this.getDAO().selectOne("SafetyMapper.queryPsdLevel", companyId);
	}
	
	/**
	 * The level comes from the company. Levels "1" to "4" each apply a rule, and any other value,
	 * including null, falls through to true. flag controls only the history check at level 4.
	 */
	public Boolean checkPwdLevel(String userID, String CompanyId, String password,boolean flag) {
		String pwdMD5Encrypted = password;
		String level = "";
		level = (String) this.getDAO().selectOne("SafetyMapper.queryPsdLevel", CompanyId);
		if ("1".equalsIgnoreCase(level)) {
			// Level 1 only needs six characters after trimming. For example, "  abc12  " trims to
			// 5 characters and is rejected.
			if (password.trim().length() >= 6) {
				return true;
			} else {
				return false;
			}
		} else if ("2".equalsIgnoreCase(level)) {
			// Level 2 accepts either of two patterns. The first is six or more letters and digits
			// that are neither all digits nor all letters, such as "abc123". The second is the
			// level-3 pattern. "abcdef" fails both.
			Pattern p = Pattern.compile("^(?!\\d+$)(?![A-Za-z]+$)[a-zA-Z0-9]{6,}$");
			Matcher m = p.matcher(password);
			Pattern p1 = Pattern.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}");
			Matcher m1 = p1.matcher(password);
			if (m.find() || m1.find()) {
				return true;
			} else {
				return false;
			}

		} else if("3".equalsIgnoreCase(level)){
			// This pattern needs a letter, a digit and some character outside letters and digits,
			// in six or more characters. "abc12!" passes, while "abc123" fails because every
			// suffix is alphanumeric.
			Pattern p1 = Pattern.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}");
			Matcher m1 = p1.matcher(password);
			if (m1.find()) {
				return true;
			} else {
				return false;
			}
		}else if("4".equalsIgnoreCase(level)){
			Pattern p1 = Pattern.compile("(?![a-zA-Z0-9]+$)(?![^a-zA-Z]+$)(?![^0-9]+$).{6,}");
			Matcher m1 = p1.matcher(password);
			if (m1.find()) {
				// With flag false, level 4 stops after the pattern check, as if no history
				// existed.
				if(!flag)
					return true;
				List<UserPwdHisBean> pwdList = this.getDAO().selectList("SafetyMapper.queryOldPassword", userID);
				if(pwdList.size() <= 0)
					return true;
				for (UserPwdHisBean oldPwd : pwdList) {
					// The candidate is hashed only when stored passwords are hashed, so it matches
					// the stored form. Any equal history entry rejects the password.
					if (DynamicParam.IS_MD5_ENCRYPTED)
						pwdMD5Encrypted = MD5.getMD5Encrypt(password);
					if (oldPwd.getUserPassword().equals(pwdMD5Encrypted)) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		// Reached for unknown levels and for level-4 passwords that match no history entry.
		return true;
	}
}
