/*
 * Serves the user-management list: it pages through users with an optional comma-separated
 * department filter, then labels each listed user with the departments they administer. Adding a
 * user checks phone and email uniqueness and the company's user limit, then generates an ID and
 * stores an initial password, MD5-hashed when configured, along with the job link. It then sends a
 * platform message, an email and an SMS. Editing repeats the uniqueness checks only for non-empty
 * values, resets the password and treats editing one's own record specially. Deletion updates the
 * user row and removes the job and image rows in one transaction.
 */
package org.bi.platform.service.sysmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bi.bace.EmailBean;
import org.bi.platform.bean.DepBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.sysmanage.bean.JobInfoBean;
import org.bi.platform.service.sysmanage.bean.UserInfoBean;
import org.bi.util.MD5;
import org.bi.util.MsgUtil;
import org.bi.util.SendEmail;
import org.bi.util.SendSms;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**业务逻辑层:处理用户列表页面的业务逻辑
 */
@Service
public class UserListModule extends BaseModule{

	/**查询用户列表
	 * @param rows 每页显示行数
	 * @param page 页码
	 * @param userBean 将要查询用户的bean
	 * @return
	 */
	public List<UserBean> getUserList(int page,int rows,UserBean userBean) {
		// Turns a comma list into a quoted list for the mapper: "d1,d2" becomes "'d1','d2'" once
		// the trailing comma is cut. A null or empty depId leaves the bean unchanged.
		String depId = userBean.getDepId();
		if(StringUtils.isNotEmpty(depId)){
			String[] depIds = depId.split(",");
			depId = "";
			for(String depIdParam:depIds){
				depId += '\''+depIdParam+"\',";
			}
			userBean.setDepId(depId.substring(0, depId.length()-1));
		}
	    // PageBounds carries the page number and row count, so the list holds only the requested
	    // page.
	    List<UserBean> list = (List<UserBean>) getDAO().selectList("UserListMapper.queryUserList", userBean, new PageBounds(page, rows));
	       //获取管理部门名称
	        if (list.size() > 0) {
	            // Builds one ID list such as ('u1','u2') from the page's users so that a single
	            // query fetches every administered department. Each depName is cleared first so
	            // that the appends below start from empty.
	            StringBuffer sb = new StringBuffer("(");

	            for (UserBean user : list) {
	                sb.append("'").append(user.getUserID()).append("',");
	                user.setDepName("");
	            }
	            // Removes the comma left after the last ID before closing the parenthesis.
	            sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, "");
	            sb.append(")");
	            List<DepBean> depList = (List<DepBean>) getDAO().selectList("UserListMapper.getParantsDep", sb.toString());
	            // Matches departments to users by administrator ID, so a user who administers two
	            // departments ends up with "A -> B -> ".
	            for (DepBean dept : depList) {
	                for (UserBean user : list) {
	                    if (dept.getAdminId().equals(user.getUserID())) {
	                        user.setDepName(user.getDepName() + dept.getDepName() + " -> ");
	                    }

	                }

	            }
	            // Strips only the last " -> " separator, so "A -> B -> " becomes "A -> B". A user
	            // with no departments keeps the empty string.
	            for (UserBean user : list) {
	                StringBuffer depName = new StringBuffer(user.getDepName());
	                if (depName.lastIndexOf(" -> ") >= 0) {
	                    user.setDepName(depName.replace(depName.lastIndexOf(" -> "), depName.lastIndexOf(" -> ") + 4, "").toString());
	                }
	            }

	        }
		return list;
	}
	
	
	/**删除用户信息
	 * @param userId
	 * @return
	 */
	@Transactional(rollbackFor=Exception.class)
	public JSONObject deleteUserList(String userId){
		JSONObject jsonObject = new JSONObject();
		// The user row is updated while the job and image rows are deleted.
		// rollbackFor=Exception.class undoes all three if any of them throws, checked exceptions
		// included.
		this.getDAO().update("UserListMapper.updateUserList",userId);
		this.getDAO().delete("UserListMapper.deleteJob",userId);
		this.getDAO().delete("UserListMapper.deleteUserImg",userId);
		jsonObject.put("resFlag", "success");
		return jsonObject;
	}

	/**获取用户userId
	 * @return
	 */
	public String getUserId() {
		String userId = "";
		try {
			// On SQLException the trace is printed and "" is returned, so callers must treat an
			// empty string as no ID.
			userId = UniqueCodeUtil.queryUserId(this.getDAO());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**添加用户信息
	 * @param userBean
	 * @return
	 */
		public String userListAdd(UserInfoBean userBean) {
		//检查手机号是否重复
		String countPhone = (String) this.getDAO().selectOne(
				"UserListMapper.CheckPhone", userBean);
		// The mapper returns the count as a String. Any value other than "0" means the phone is
		// taken, and the method stops before writing anything.
		if (!"0".equals(countPhone)) {
			return "phone";
		}
		//检查邮箱号是否重复
		String countEmail = (String) this.getDAO().selectOne(
				"UserListMapper.CheckEmail", userBean);
		if (!"0".equals(countEmail)) {
			return "email";
		}
		//检查企业是否已满员（有效用户数达到最大用户数）
		Integer countUser = (Integer) this.getDAO().selectOne("UserListMapper.CheckUserNum", userBean);
		// The company is full once active users reach the maximum: a maximum of 10 with 10 users
		// returns "full". The second argument, 0, is the fallback, and under it any count,
		// including 0, is full.
		if (countUser >= StringTools.convertIntoInt(isFullUser(userBean.getCompanyId()), 0)) {
			return "full";
		}
		
		//自动生成userId
		try {
			// A lookup failure here is rethrown unchecked, so no user is inserted without an ID.
			userBean.setUserId(UniqueCodeUtil.queryUserId(this.getDAO()));
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		userBean.setUserPassword(DynamicParam.INIT_PASSWD);
		//定义密码MD5加密
		if(DynamicParam.IS_MD5_ENCRYPTED){
			userBean.setUserPassword(MD5.getMD5Encrypt(DynamicParam.INIT_PASSWD));
		}
		// Both inserts read the generated ID and the password just set on the bean.
		this.getDAO().insert("UserListMapper.addUserList", userBean);
		this.getDAO().insert("UserListMapper.addUserJob", userBean);
		
		//往平台消息表里添加消息
		String msgTitle ="欢迎使用数据分析平台";
		String msgContent = "<span style='font-weight: bold;font-size: 14px;color: #474747;'>尊敬的"
				+userBean.getUserName()+"</span>:<br>欢迎使用数据分析平台，请尽快修改初始密码！";
		//创建消息
		MsgUtil.saveMsgByInfo(msgTitle, msgContent,
				userBean.getUserId(), "1",
				userBean.getAdminId(), this.getDAO());
		
		//往邮箱发消息
		EmailBean emailBean = new EmailBean();
		emailBean.setEmailSmpt(DynamicParam.EMAIL_SMPT);
		emailBean.setFromAddress(DynamicParam.EMAIL_FROM_ADDRESS);
		emailBean.setSendLoginName(DynamicParam.EMAIL_SEND_LOGIN_NAME);
		emailBean.setSendLoginPwd(DynamicParam.EMAIL_SEND_LOGIN_PWD);
		emailBean.setSendToAddress(userBean.getEmail());
		emailBean.setEmailSubject("Saas初始密码通知");
		String text = "";
		// The email and the SMS carry the plain initial password, not the stored hash.
		text = "<html><head></head><body><h2>亲爱的用户  " + userBean.getUserName() + " 您好!</h2><br/>"
				+ "<span>您已成功加入Sass数据分析平台， "
				+ "初始密码为： " + DynamicParam.INIT_PASSWD + "，请尽快登录系统修改初始密码！</span><br/><br/>"
				+ "<span>如有疑问请联络管理员，我们将一如既往、热忱的为您服务！</span></body></html>";
		emailBean.setEmailBody(text);
		SendEmail.sendEmail(emailBean);
		//发短信
		String smsContent = "亲爱的用户"+userBean.getUserName()+" 您好!您已成功加入Sass数据分析平台，"
				+ "初始密码为：" + DynamicParam.INIT_PASSWD + "，请尽快登录系统修改初始密码！"
						+ "如有疑问请联络管理员，我们将一如既往、热忱的为您服务！";
		SendSms.sendSms(this.getDAO(), userBean.getMobileNum(), smsContent);
		return "success";
	}

	
	/**修改用户信息
	 * @param userBean
	 * @param userId 当前用户ID
	 * @return
	 */
	public String userListEdit(UserInfoBean userBean,String userId) {
	    String email  = userBean.getEmail();
	    String phone = userBean.getMobileNum();
		//检查手机号是否重复
	    if (StringUtils.isNotEmpty(phone)) {
			// Runs only when a phone is given; an empty phone or email is not compared.
			String countPhone = (String) this.getDAO().selectOne(
					"UserListMapper.CheckChangePhone", userBean);
			if (!"0".equals(countPhone)) {
				return "phone";
			}
		}
		//检查邮箱号是否重复
		if (StringUtils.isNotEmpty(email)) {
			String countEmail = (String) this.getDAO().selectOne(
					"UserListMapper.CheckChangeEmail", userBean);
			if (!"0".equals(countEmail)) {
				return "email";
			}
		}
		//重置密码
		userBean.setUserPassword(DynamicParam.INIT_PASSWD);
		
		//密码MD5加密
		if(DynamicParam.IS_MD5_ENCRYPTED){
			// Every edit resets the password to the initial value.
			userBean.setUserPassword(MD5.getMD5Encrypt(DynamicParam.INIT_PASSWD));
		}
		//特殊处理修改自己时将bean里的手机号和邮箱置空，将职务ID置为A
		if(userBean.getUserId().equals(userId)){
			userBean.setEmail("");
			userBean.setMobileNum("");
			userBean.setJobIds("A");
		}
		//更新User表
		this.getDAO().update("UserListMapper.editUserList", userBean);
		//非修改自己信息时才需要修改USER_JOB表
		if(!userBean.getUserId().equals(userId)){
			this.getDAO().update("UserListMapper.editUserJob", userBean);
		}
		return "success";
	}

	/**获取工作职务信息
	 * @return
	 */
	public List<JobInfoBean> getManageJobInfo() {
		// Passes the literal "A", the same value given to job IDs on a self-edit.
		return (List<JobInfoBean>) this.getDAO().selectList("UserListMapper.queryJobInfo","A");
	}

	/**获取用户信息
	 * @param userId
	 * @return
	 */
	public UserInfoBean getUserInfoById(String userId) {
		return (UserInfoBean) this.getDAO().selectOne("UserListMapper.getUserInfoById",userId);
	}



	/**查询公司的最大用户数量
	 * @param companyId 公司ID
	 * @return
	 */
	public String isFullUser(String companyId) {
		// Returns the maximum user count as a String, or null when no row is found; userListAdd
		// converts it.
		String maxUserNum = (String) this.getDAO().selectOne("CisawMapper.queryMaxUserNum",companyId);
		return maxUserNum;
	}
	
}
