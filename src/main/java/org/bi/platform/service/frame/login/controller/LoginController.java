/*
 * Handles the login page, credential checks, logout and the permission refresh for the platform.
 * validateUserLogin Base64-decodes the id and password and checks a captcha when the module asks
 * for one. It then records the client IP and user agent and validates the user through
 * LoginModule. It may run a single-user-to-company conversion, driven by the updateFlag parameter.
 * Finally it loads the session bean with jobs and theme, rotates the session id and stores the
 * bean. Each failure returns JSON with validateFlag false, showObject naming the field to
 * highlight, errorFlag from judgeErrorCount and errorMsg as a message key.
 */
package org.bi.platform.service.frame.login.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.frame.login.module.LoginModule;
import org.bi.platform.service.sysmanage.bean.CompanyAuthBean;
import org.bi.platform.service.sysmanage.module.SafetyModule;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.Base64EncodeUtil;
import org.bi.webbace.util.RandomValidateCode;
import org.bi.webbace.util.RequestUrlUtil;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value={"/platform/login"})
public class LoginController extends ModelAndView {
	protected Logger logger = LogManager.getLogger(this.getClass());
	
	@Autowired
	private LoginModule module;
	
	@Autowired
	private SafetyModule safetyModule;
	
	@RequestMapping("/page")
    public String loginpage(HttpSession session) {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// A session that already holds a user bean skips the form and goes straight to the frame
		// entry.
		if(null != userSessBean) {
			return "redirect:/platform/frame/login";
		}
		return "view/platform/frame/login/login";
	}
	
	@RequestMapping("/user-agreement")
	public ModelAndView read() {
		return new ModelAndView("view/platform/frame/login/user-agreement");
	}
	
	@RequestMapping(value= {"/index"})
    public ModelAndView index(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// errorCount is set only when absent, so reloading the page does not reset a running
		// failure count.
		if(null == session.getAttribute("errorCount")) {
			session.setAttribute("errorCount",0);
		}
		return new ModelAndView("view/platform/frame/login/login");
	}
	
	@RequestMapping("/validate-login/{funcId}")
	@ResponseBody
	public JSONObject validateUserLogin(UserBean userBean,HttpServletRequest request) throws Exception {
		JSONObject retMsg = new JSONObject();
		String userID = userBean.getUserID();
		String userPassword = userBean.getUserPassword();
		if(StringTools.isNotEmpty(userID)) {
			// Both values arrive Base64-encoded and are decoded with the platform default charset;
			// empty values are left as sent.
			userBean.setUserID(new String(Base64EncodeUtil.decode(userID)));
		}
		if(StringTools.isNotEmpty(userPassword)) {
			userBean.setUserPassword(new String(Base64EncodeUtil.decode(userPassword)));
		}
		// The captcha is checked before the credentials, so a wrong captcha returns without any
		// password check.
		if(module.needValidateCaptcha(request)) {
			//需要验证码
			RandomValidateCode validate = new RandomValidateCode();
			boolean validateFlag = validate.validateCaptcha(request.getSession(), userBean.getCaptcha());
			if(!validateFlag) {
				//验证码不正确
				retMsg.put("validateFlag",false);
				retMsg.put("showObject","captcha");
				retMsg.put("errorFlag",module.judgeErrorCount(request));
				retMsg.put("errorMsg","login.msg.captcha.error");
				return retMsg;
			}
		}
		// The x-forwarded-for header is preferred, and the remote address is used only when that
		// header is missing; the header text is stored unchanged.
		String ipAddress = request.getHeader("x-forwarded-for");   
        if (null == ipAddress) {     
        	ipAddress = request.getRemoteAddr();     
        }
        userBean.setIpAddress(ipAddress);
        userBean.setBrowserVersion(request.getHeader("User-agent"));
		HttpSession session = request.getSession();
		UserBean userInfo = module.validateUserInfo(userBean);
		//验证组织信息
		if (userInfo == null) {
			retMsg.put("validateFlag",false);
			retMsg.put("showObject","password");
			retMsg.put("errorFlag",module.judgeErrorCount(request));
			retMsg.put("errorMsg","login.msg.user.validateError");
			return retMsg;
		}
		String updateFlag = request.getParameter("updateFlag");
		//单用户组织变更为企业
		if(!"1".equals(updateFlag)) {
			if(module.judgeUpdateUserCompany(userInfo)) {
				retMsg.put("validateFlag",true);
				retMsg.put("updateFlag", "1");
				return retMsg;
			}
		} else {
			//查询是否有变更申请，以及审核状态
			CompanyAuthBean authBean = module.updateAuthInHandle(userInfo);
			// Handle state "6" returns updateFlag "2" without logging in, and state "2" attempts
			// the conversion. Any other state, or no request at all, falls through to the normal
			// login.
			if(null != authBean && "6".equals(authBean.getHandleState())) {
				retMsg.put("validateFlag",true);
				retMsg.put("updateFlag", "2");
				return retMsg;
			} else if (null != authBean && "2".equals(authBean.getHandleState())) {
				try {
					int retCode = module.calcUserCompany(userInfo,authBean);
					// Codes 2 and 3 leave the account unchanged and only add a message, and login
					// still continues. Any other code converts the account: 9 sets transferFlag
					// true, while, e.g., code 1 converts with it false.
					if(retCode==2) {
						//单用户的库已超配额
						retMsg.put("retMsg","login.msg.user.spaceLack");
					} else if (retCode == 3) {
						//单用户的数据变更未处理
						retMsg.put("retMsg","login.msg.user.dealingData");
					} else {
						boolean transferFlag = retCode==9;
						//组织转换，设置用户和工号，调整库名，文件目录名和存储资源
						module.updateUserCompany(userInfo,authBean,transferFlag);
						retMsg.put("retMsg","login.msg.user.updateOver");
						String msgTitle = "用户"+authBean.getUserName()+"已成功加入企业";
						String sendMsg = "用户"+authBean.getUserName()+"已成功加入企业！";
						module.sendMsgToUser(authBean.getCompanyId(),authBean.getUserId(),msgTitle,sendMsg,"2");
						//如果是当前单用户有正在执行的服务，继续执行并输出结果到新组织，原用户信息废除
						module.setOpenServiceInvalid(userInfo.getCompanyId(),userInfo.getUserID());
						// The in-memory user is moved to the new company with flag "1", so the
						// session bean loaded below reflects the new company.
						userInfo.setCompanyId(authBean.getCompanyId());
						userInfo.setCompanyName(authBean.getCompanyName());
						userInfo.setCompanyFlag("1");
					}
				} catch (Exception e) {
					logger.error("更新用户的企业信息时出现错误：",e);
					retMsg.put("retMsg","login.msg.user.updateError");
					// On failure the error text is saved on the request record, and login
					// continues with the original user details.
					module.updateAuthForError(authBean,"更新用户"+authBean.getUserName()+"的企业信息时出现错误："+e.toString());
				}
				
			}
		}
		//查询Job信息
		UserSessionBean userSessBean = module.queryUserSessionBean(userInfo);
		if (null == userSessBean) {
			retMsg.put("validateFlag",false);
			retMsg.put("showObject","userName");
			retMsg.put("errorFlag",module.judgeErrorCount(request));
			retMsg.put("errorMsg","login.msg.user.nojobs");
			return retMsg;
		}
		String themeName = module.getCompanyTheme(userSessBean.getCompanyId());
		// A company with no configured theme gets "blue".
		if(themeName==null) {
			themeName = "blue";
		}
		userSessBean.setCompanyTheme(themeName);
		userSessBean.setIpAddress(userBean.getIpAddress());
		userSessBean.setBrowserVersion(userBean.getBrowserVersion());
		// The session id is changed before the user bean is stored, so the authenticated session
		// gets a fresh id while keeping its attributes.
		request.changeSessionId();
		SessionInfoUtil.setUserSessBean(session,userSessBean);
		session.setAttribute("errorCount",0);
		retMsg.put("validateFlag",true);
		//记录log
		userBean.setUserID(userSessBean.getUserID());
		module.recordLoginInfo(userBean);
		//验证密码是否符合强度要求
		if(("1".equals(userSessBean.getCompanyFlag()) && !safetyModule.checkPwdLevel(
				userSessBean.getUserID(),userSessBean.getCompanyId(),userBean.getUserPassword(),false))) {
			session.setAttribute("forceChangePwd","1");
		}
		return retMsg;
	}

	@RequestMapping(value={"/logout/{funcId}"})
	@ResponseBody
	public JSONObject logout(HttpSession session) throws Exception {
		JSONObject retMsg = new JSONObject();
		// Only the user bean is removed; the session and other attributes such as errorCount
		// remain.
		SessionInfoUtil.removeUserSessBean(session);
		retMsg.put("logoutFlag",true);
		return retMsg;
	}

	@RequestMapping(value={"/refresh/{funcId}"})
	@ResponseBody
	public JSONObject refreshPermission(HttpSession session) {
		JSONObject retMsg = new JSONObject();
		// The shared URL validation map is rebuilt first, and this user's function rights are
		// reloaded after it.
		RequestUrlUtil.getIntance().refreshValidateUrlMap();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		Map<String,Map<String,String>> funcRightMap = module.queryUserPermission(
				userSessBean.getCompanyFlag(),userSessBean.getJobIdArray());
		// A null rights map leaves the session bean's old rights in place and reports retFlag
		// false.
		if(null == funcRightMap) {
			retMsg.put("retFlag", false);
		} else {
			userSessBean.setFuncRightMap(funcRightMap);
			// As in framePage, the attribute is rewritten so the changed session bean is picked
			// up.
			session.setAttribute("__changed__",System.currentTimeMillis());
			retMsg.put("retFlag", true);
		}
		return retMsg;
	}
}
