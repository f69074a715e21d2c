/*
 * Handles login for a local user store: it finds the user by mobile number, email or user ID,
 * checks the password and records the login. It builds a UserSessionBean holding the user's job
 * IDs and a function-rights map, and counts failed logins in the HTTP session to decide when a
 * captcha is needed. It also processes a user's pending request to join a company. calcUserCompany
 * checks storage, space and running tasks and returns a status code, and updateUserCompany moves
 * the user, balance, job and optionally data into the new company and then marks the request
 * handed over. Rejections and errors update the request state and message the applicant plus the
 * company's admins.
 */
package org.bi.platform.service.frame.login.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bi.bace.DBInfoBean;
import org.bi.bace.LabelBean;
import org.bi.bace.UserBaceBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.bean.CompanyBean;
import org.bi.platform.bean.DepBean;
import org.bi.platform.bean.FuncInfoBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.sysmanage.bean.CompanyAuthBean;
import org.bi.util.DateUtil;
import org.bi.util.MD5;
import org.bi.util.ManageDBUtil;
import org.bi.util.MsgUtil;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * logger and getDAO() are inherited from BaseModule; every query goes through mapper statements in
 * the LoginMapper namespace.
 */
@Service
public class LoginModule extends BaseModule {

	/*在本地数据库中按手机号、邮箱或用户账号查询用户，并校验密码；
	 *用户不存在或密码错误时返回null
	*/
	public UserBean validateUserInfo(UserBean userBean){
		
		// When DynamicParam.IS_MD5_ENCRYPTED is set, the input is hashed here, so the equals check
		// below compares hash against hash.
		String userPwd=userBean.getUserPassword();
		if(DynamicParam.IS_MD5_ENCRYPTED){
			userPwd=MD5.getMD5Encrypt(userPwd);
		}
		
		UserBean userInfo=null;
		String inputUserID=userBean.getUserID();
		// The identifier type is tested in order mobile, email, user ID, and the first match wins;
		// input matching none leaves userInfo null and the login fails.
		if(StringTools.isMobileNO(inputUserID)){
			userInfo=(UserBean)this.getDAO().selectOne("LoginMapper.queryUserByMobileNO", inputUserID);
		}else if(StringTools.isEmail(inputUserID)){
			userInfo=(UserBean)this.getDAO().selectOne("LoginMapper.queryUserByEmail", inputUserID.toLowerCase());
		}else if(StringTools.isUserId(inputUserID)){
			userInfo=(UserBean)this.getDAO().selectOne("LoginMapper.queryUserByID", inputUserID);
		}
		
		// An unknown user and a wrong password both return null, so the caller cannot tell the two
		// apart.
		if(null==userInfo){
			logger.info("登陆的用户信息不存在："+inputUserID);
		}else{
			//验证密码是否一致
			if(!userPwd.equals(userInfo.getUserPassword())){
				logger.info("登陆的用户["+inputUserID+"]的密码错误");
				userInfo=null;
			}
		}
		
		return userInfo;
	}
	
	//登陆前对用户所关联的企业进行判断处理：1.试用用户不做任何处理；2.非试用用户，判断是否有待处理的加入企业申请，有则判断其处理情况
	public boolean judgeUpdateUserCompany(UserBean userInfo){
		boolean needFlag=false;
		
		// Only users whose companyFlag is "0" are checked; any other flag returns false without
		// querying.
		if("0".equals(userInfo.getCompanyFlag())){
			List<CompanyAuthBean> authList=this.getDAO().selectList("LoginMapper.queryUserAgreeAuthMsg", userInfo.getUserID());
			if(null!=authList && authList.size()>0){
				needFlag=true;
			}
		}
		
		return needFlag;
	}
	
	//更改用户处于处理中的申请信息
	@Transactional(rollbackFor = Exception.class)
	public CompanyAuthBean updateAuthInHandle(UserBean userInfo) throws Exception {
		// Returns null when companyFlag is "1" or no request is found; otherwise it returns the
		// first request with the user's name filled in.
		CompanyAuthBean authBean=null;
		if("1".equals(userInfo.getCompanyFlag())){
			return authBean;
		}
		
		List<CompanyAuthBean> authList=this.getDAO().selectList("LoginMapper.queryUserAgreeAuthMsg", userInfo.getUserID());
		if(null==authList || authList.size()==0){
			return authBean; 
		}
		// When several requests come back, only the first is used.
		authBean=authList.get(0);
		// The user name is set here because updateAuthForError and updateAuthForSpaceLack build
		// their message titles from authBean.getUserName().
		authBean.setUserName(userInfo.getUserName());
		
		// Only a request in handleState "2" is updated; in other states the bean is still returned
		// unchanged.
		if("2".equals(authBean.getHandleState())){
			
			this.getDAO().update("LoginMapper.updateAuthInHandle", authBean.getMsgId());
			
		}
		
		return authBean;
	}

	
	/**  处理方案：
	 * 1.查询用户当前的存储数据库，没有则不需要迁移数据；
	 * 2.查询要加入的企业信息，检测是否超过了总空间，否则不同意加入，并给用户发送该加入企业的说明及其他信息
	 * 3.检测用户有无正在执行的数据处理任务
	 * 4.查询要加入的企业的存储数据库，没有就先建立
	**/
	@Transactional(rollbackFor = Exception.class)
	public int calcUserCompany(UserBean userInfo,CompanyAuthBean authBean) throws Exception{
		
		// Return codes: 1 means the source company has no storage DB, so no data transfer is
		// needed; 2 means too little space; 3 means tasks are still running; 9 means all checks
		// passed.
		int retCode=1;
		
		String srcCompanyId=userInfo.getCompanyId();
		String toCompanyId=authBean.getCompanyId();
		String userId=userInfo.getUserID();
		
		//1.查询用户当前的存储数据库，没有则不需要迁移数据
		DBInfoBean srcStorageBean=(DBInfoBean)this.getDAO().selectOne("LoginMapper.queryCompanyStorage", srcCompanyId);
		if(null==srcStorageBean){
			logger.info("还没有给当前用户创建过存储数据库，所以不需要迁移数据！");
			return retCode;
		}
		
		//2.查询要加入的企业信息，检测是否超过了总空间，否则不同意加入，并给用户发送该加入企业的说明及其他信息
		CompanyBean srcCompanyBean=(CompanyBean)this.getDAO().selectOne("LoginMapper.queryCompanySpace", srcCompanyId);
		CompanyBean toCompanyBean=(CompanyBean)this.getDAO().selectOne("LoginMapper.queryCompanySpace", toCompanyId);
		// Rejects when the target's total space is less than both used spaces combined; e.g.
		// allSpace 500, source used 120 and target used 400 give 520 > 500, so code 2.
		if(toCompanyBean.getAllSpace() < (srcCompanyBean.getUsedSpace()+toCompanyBean.getUsedSpace())){
			StringBuffer errorBuf=new StringBuffer();
			errorBuf.append("当前企业的总空间为").append(toCompanyBean.getAllSpace()).append("MB，");
			errorBuf.append("小于待加入用户").append(userInfo.getUserName()).append("[").append(userId).append("]");
			errorBuf.append("的数据占用空间：").append(srcCompanyBean.getUsedSpace()).append("MB");
			errorBuf.append("加企业自身已用的空间：").append(toCompanyBean.getUsedSpace()).append("MB。");
			errorBuf.append("所以系统不能允许该用户的加入，请待企业管理员扩充空间后再行申请！");
			logger.error(errorBuf.toString());
			
			// The space-lack path marks the request handed over and messages the applicant and
			// admins, inside this same transaction.
			this.updateAuthForSpaceLack(authBean, errorBuf.toString());
			retCode=2;
			return retCode;
		}
		
		//3.检测用户当前有无为执行完的数据处理任务，有则不允许移交数据并提示处理流程待处理完毕后才可移交
		Integer dataCount=(Integer)this.getDAO().selectOne("LoginMapper.queryDealingData", userId);
		// While tasks are running, the request is put back into the agree state so it can be
		// processed again later; code 3.
		if(dataCount>0){
			logger.error("用户["+userId+"]还有正在执行的数据处理任务，不能迁移其数据，需等正在执行的数据处理任务执行完毕后才可。");
			this.getDAO().update("LoginMapper.updateAuthInAgree", authBean.getMsgId());
			retCode=3;
			return retCode;
		}
		
		//4.查询要加入的企业的存储数据库，没有就先建立；
		DBInfoBean toStorageBean=(DBInfoBean)this.getDAO().selectOne("LoginMapper.queryCompanyStorage", toCompanyId);
		// If the target company has no storage DB yet it is created now; a failure throws, and
		// because of rollbackFor = Exception.class the transaction rolls back.
		if(null==toStorageBean){
			boolean createFlag=StorageDBUtil.getIntance().createCompanyDB(toCompanyId,userId,this.getDAO());
			if(!createFlag){
				logger.error("给用户["+userId+"]要加入的企业["+toCompanyId+"]创建存储数据库失败！");
				throw new Exception("给用户["+userId+"]要加入的企业["+toCompanyId+"]创建存储数据库失败！");
			}
		}
		
		retCode=9;
		
		return retCode;
	}
	
	
	/**  处理方案：
	 * 1.更改被加入用户的数据库信息（企业、部门、岗位、余额等）；
	 * 2.迁移原有数据到被加入的企业中的数据库中
	 * 3.更改申请信息中的处理状态
	**/
	@Transactional(rollbackFor = Exception.class)
	public void updateUserCompany(UserBean userInfo,CompanyAuthBean authBean,boolean transferFlag) throws Exception{
		
		// The applicant's ID comes from the request, not from userInfo, and is recorded as the
		// admin ID on every update.
		String companyId=authBean.getCompanyId();
		String userId=authBean.getUserId();
		
		UserBean userBean=new UserBean();
		userBean.setCompanyId(companyId);
		userBean.setCompanyFlag("1");
		userBean.setAdminId(userId);
		userBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		
		//查询用户原企业的余额
		CompanyBean companyBean=(CompanyBean)this.getDAO().selectOne("LoginMapper.queryCompanyBalance", userInfo.getCompanyId());
		//查询新加入企业的默认部门
		List<DepBean> depList=this.getDAO().selectList("LoginMapper.queryDefaultDep", companyId);
		// The new company must have a default department; without one the method throws and
		// nothing is committed.
		if(depList!=null && depList.size()>=1){
			//取默认部门更改到用户信息中
			userBean.setDepId(depList.get(0).getDepId());
			
			//1.更改被加入用户的企业标识、所属企业和部门
			this.getDAO().update("LoginMapper.updateUserCompanyDep", userBean);	
			
			//更改企业总帐
			if(companyBean!=null && ( StringTools.convertIntoInt(companyBean.getBalance(), 0)>0 || StringTools.convertIntoInt(companyBean.getVantages(), 0)>0 ) ){
				CompanyBean newBean=new CompanyBean();
				newBean.setCompanyId(companyId);
				newBean.setBalance(companyBean.getBalance());
				newBean.setVantages(companyBean.getVantages());
				newBean.setAdminId(userId);
				newBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
				this.getDAO().update("LoginMapper.updateCompanyBalance", newBean);
			}
			
			//更改用户岗位（用默认的进行替换）
			userBean.setJobIds("B");
			this.getDAO().update("LoginMapper.updateUserJob", userBean);

			//行政信息转移
			userInfo.setAdminId(userInfo.getUserID());
			userInfo.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
			this.getDAO().update("LoginMapper.updateCompanyDelFlag", userInfo);

			
			//2.迁移原有数据到被加入的企业中的数据库中
			if(transferFlag){
				//迁移数据
				boolean isSucc=StorageDBUtil.getIntance().transferCompanyData(userInfo.getCompanyId(),companyId,userInfo.getUserID(),this.getDAO());
				if(!isSucc){
					String errorLog="将用户"+userInfo.getUserName()+"的数据迁移到企业"+companyId+"的存储库中时出现异常，迁移失败！";
					logger.error(errorLog);
					throw new Exception(errorLog);
				}
				logger.info("将企业"+userInfo.getCompanyId()+"的数据企业到企业"+companyId+"的存储库成功！");
			}
			
			//更改申请信息中的处理状态
			this.getDAO().update("LoginMapper.updateAuthHandOver", authBean.getMsgId());
		}else{
			throw new Exception("没有查询到新加入企业的部门信息！");
		}
	}
	
	//给用户发消息
	@Transactional(rollbackFor = Exception.class)
	public void sendMsgToUser(String companyId,String userId,String msgTitle,String sendMsg,String msgLevel){
		
		//获取本企业的管理员
		List<UserBaceBean> adminList = null;
		// A failed admin lookup is logged and treated as no admins, so the message still reaches
		// the applicant.
		try {
			adminList = ManageDBUtil.queryCompanyAdmin(companyId,this.getDAO());//查询企业的所有管理员
		} catch (Exception e) {
			logger.error("error:",e);
		}

		String[] acceptUserIdArray = null;
		if(adminList==null){
			acceptUserIdArray = new String[1];
			adminList = new ArrayList<UserBaceBean>();
		}else{
			acceptUserIdArray = new String[adminList.size()+1];
		}
		// The applicant always comes first; with two admins the array is [userId, admin1, admin2].
		acceptUserIdArray[0] = userId;
		for(int i=0;i<adminList.size();i++){
			acceptUserIdArray[i+1] = adminList.get(i).getUserId();
		}
		
		UserBean userBean = new UserBean();
		userBean.setCompanyId(companyId);
		userBean.setJobIds("A");
		
		//生成消息，推送到企业管理员那儿
		MsgUtil.saveMsgByInfo(msgTitle,sendMsg,acceptUserIdArray,msgLevel,"ADMIN",this.getDAO());//发给管理员和申请人
	}
	
	//异常时日志更改
	@Transactional(rollbackFor = Exception.class)
	public void updateAuthForError(CompanyAuthBean authBean,String errorMsg){
		// The request goes back to the agree state and the error is sent with level "2".
		this.getDAO().update("LoginMapper.updateAuthInAgree", authBean.getMsgId());
		
		String msgTitle="新用户["+authBean.getUserName()+"]加入企业时出现异常";
		this.sendMsgToUser(authBean.getCompanyId(),authBean.getUserId(),msgTitle,errorMsg,"2");
	}
	
	//空间不足更改日志
	private void updateAuthForSpaceLack(CompanyAuthBean authBean,String sendMsg){
		// Unlike the error path, a space shortage closes the request as handed over and sends
		// level "3".
		this.getDAO().update("LoginMapper.updateAuthHandOver", authBean.getMsgId());
		
		String msgTitle="新用户["+authBean.getUserName()+"]加入企业时空间不足";
		this.sendMsgToUser(authBean.getCompanyId(),authBean.getUserId(),msgTitle,sendMsg,"3");
	}
	
	//记录登陆信息
	public void recordLoginInfo(UserBean userBean){
		// The login record is stamped with the current time formatted as yyyy-MM-dd HH:mm:ss.
		userBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		
		this.getDAO().insert("LoginMapper.insertLoginInfo", userBean);
	}
	
	public UserSessionBean queryUserSessionBean(UserBean userInfo){
		String userID=userInfo.getUserID();
		
		//查询用户的岗位
		List<LabelBean> jobList=this.getDAO().selectList("LoginMapper.queryUserJobs", userID);
		// A user with no jobs gets no session bean, which the caller receives as null.
		if(jobList.size()<1){
			logger.info("登陆的用户["+userID+"]没有角色信息！");
			return null;
		}
		
		String[] jobIdArray=new String[jobList.size()];
		for(int i=0;i<jobList.size();i++){
			jobIdArray[i]=jobList.get(i).getLabelCode();
		}
		
		//查询用户的权限
		UserBean userParam=new UserBean();
		// The job IDs are joined into one string and combined with companyFlag to filter the
		// function rights.
		userParam.setJobIds(StringTools.arryToStr(jobIdArray));
		userParam.setCompanyFlag(userInfo.getCompanyFlag());
		List<FuncInfoBean> funcList=this.getDAO().selectList("LoginMapper.queryUserFuncRight", userParam);
		
		//将功能权限的结果转化为FUNC_ID为KEY的权限HASHMAP
		Map<String,Map<String,String>> funcRightMap=new HashMap<String,Map<String,String>>();
		for(int i=0;i<funcList.size();i++){
			FuncInfoBean funcBean=(FuncInfoBean)funcList.get(i);
			String funcId=funcBean.getFuncId();
			
			Map<String,String> rightMap=(Map<String,String>)funcRightMap.get(funcId);
			if(null==rightMap){
				rightMap=new HashMap<String,String>();
			}
			rightMap.put(funcBean.getOperId(), funcBean.getOperFlag());
			funcRightMap.put(funcId, rightMap);
		}
		
		UserSessionBean userSessBean=new UserSessionBean();
		userSessBean.setUserID(userInfo.getUserID());
		userSessBean.setUserName(userInfo.getUserName());
		userSessBean.setMobileNum(userInfo.getMobileNum());
		userSessBean.setEmail(userInfo.getEmail());
		userSessBean.setCompanyFlag(userInfo.getCompanyFlag());
		userSessBean.setCompanyId(userInfo.getCompanyId());
		userSessBean.setCompanyName(userInfo.getCompanyName());
		
		userSessBean.setJobIdArray(jobIdArray);
		userSessBean.setFuncRightMap(funcRightMap);
		
		return userSessBean;
	}
	
	//判断验证码是否需要验证
	public boolean needValidateCaptcha(HttpServletRequest request){
		boolean validateFlag=false;
		
		//只有生产环境才要求验证码验证
		if("product".equalsIgnoreCase(InitParamUtil.RUN_MODE)){
			//获取用户登陆错误的次数，达到3次后，登陆时就要求校验验证码
			HttpSession session = request.getSession();
			Integer errorCount = (Integer) session.getAttribute("errorCount");
			// The captcha is required once the session holds 3 or more failed attempts.
			if (errorCount != null && errorCount >= 3) {
				validateFlag=true;
			}
		}
		
		return validateFlag;
	}
	
	//累计错误次数，达到3次，登陆界面就得显示验证码
	public boolean judgeErrorCount(HttpServletRequest request){
		boolean errorFlag=false;
		
		//只有生产环境才要求验证码验证
		if("product".equalsIgnoreCase(InitParamUtil.RUN_MODE)){
			//获取用户登陆错误的次数，达到3次后，登陆时就要求校验验证码
			HttpSession session = request.getSession();
			Integer errorCount = (Integer)session.getAttribute("errorCount");
			if (errorCount == null) {
				errorCount = 0;
			}
			// The counter is incremented before the check, so from an empty session the calls
			// yield 1, 2 and then 3, which returns true.
			session.setAttribute("errorCount", ++errorCount);
			
			if(errorCount>=3){
				errorFlag=true;
			}
		}
		
		return errorFlag;
	}

	public String getCompanyTheme(String CompanyId) {
		// The company's theme comes from a single-value query and is returned as selected.
		String theme = (String) this.getDAO().selectOne("LoginMapper.getCompanyTheme", CompanyId);
		return theme;
	}

	/**
	 * Builds the same rights map as queryUserSessionBean, but from job IDs supplied by the caller
	 * instead of querying them.
	 */
	public Map<String,Map<String,String>> queryUserPermission(String companyFlag, String[] jobIdArray){

		//查询用户的权限
		UserBean userParam=new UserBean();
		userParam.setJobIds(StringTools.arryToStr(jobIdArray));
		userParam.setCompanyFlag(companyFlag);
		List<FuncInfoBean> funcList=this.getDAO().selectList("LoginMapper.queryUserFuncRight", userParam);

		//将功能权限的结果转化为FUNC_ID为KEY的权限HASHMAP
		Map<String,Map<String,String>> funcRightMap=new HashMap<String,Map<String,String>>();
		for(int i=0;i<funcList.size();i++){
			FuncInfoBean funcBean=(FuncInfoBean)funcList.get(i);
			String funcId=funcBean.getFuncId();

			Map<String,String> rightMap=(Map<String,String>)funcRightMap.get(funcId);
			if(null==rightMap){
				rightMap=new HashMap<String,String>();
			}
			rightMap.put(funcBean.getOperId(), funcBean.getOperFlag());
			funcRightMap.put(funcId, rightMap);
		}

		return funcRightMap;
	}

	@Transactional(rollbackFor = Exception.class)
	public void setOpenServiceInvalid(String companyId, String adminId) {
		CompanyBean companyBean = new CompanyBean();
		companyBean.setCompanyId(companyId);
		companyBean.setAdminId(adminId);
		// The update records who made the change and when, with the company ID as its key.
		companyBean.setAdminTime(DateUtil.getDateTime());

		this.getDAO().update("LoginMapper.updateOpenServiceInvalid", companyBean);
	}
}
