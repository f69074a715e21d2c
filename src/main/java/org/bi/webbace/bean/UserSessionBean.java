/*
 * Serializable per-user session state: identity, company, job ids, function rights, menus and
 * projects. The collection fields start as empty mutable HashMap or ArrayList instances. The
 * setters replace them with whatever is passed, including null, and the getters return the live
 * collections, so changes made through a getter are visible in the session. jobIdArray has no
 * default and may be null.
 */
package org.bi.webbace.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录用户会话bean，登录时创建并保存在HttpSession中。
 * jobIdArray[0]是用户的职务：A管理员、B项目经理/分析师、C普通用户。
 * pmProjectIdList、projectIdMap登录时不赋值，默认为空集合，调用方可直接遍历。
 */
public class UserSessionBean implements Serializable {

	/**
	 * Keeping this value unchanged lets stored or replicated sessions deserialize after compatible
	 * field changes. Changing it makes previously serialized sessions unreadable.
	 */
	private static final long serialVersionUID = 1L;

	//用户id
	private String userID;
	//用户名称
	private String userName;
	//手机号
	private String mobileNum;
	//邮箱
	private String email;
	//企业标识：1企业用户、0个人用户
	private String companyFlag;
	//企业id
	private String companyId;
	//企业名称
	private String companyName;
	//职务id数组
	private String[] jobIdArray;
	//功能权限：功能id -> (操作id -> 操作标识)
	private Map<String, Map<String, String>> funcRightMap = new HashMap<String, Map<String, String>>();
	//企业主题
	private String companyTheme;
	//登录ip
	private String ipAddress;
	//浏览器版本
	private String browserVersion;
	//系统菜单
	private List<String> sysMenuList = new ArrayList<String>();
	//我参与的、我管理的项目id列表
	private List<String> pmProjectIdList = new ArrayList<String>();
	//项目id -> 项目名称
	private Map<String, String> projectIdMap = new HashMap<String, String>();

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCompanyFlag() {
		return companyFlag;
	}
	public void setCompanyFlag(String companyFlag) {
		this.companyFlag = companyFlag;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * This returns the array itself. Callers reading element 0 for the job must allow for null or
	 * an empty array.
	 */
	public String[] getJobIdArray() {
		return jobIdArray;
	}
	public void setJobIdArray(String[] jobIdArray) {
		this.jobIdArray = jobIdArray;
	}
	/**
	 * Lookup is two-level, by function id and then by operation id. A function with no entry gives
	 * null from the outer map.
	 */
	public Map<String, Map<String, String>> getFuncRightMap() {
		return funcRightMap;
	}
	/**
	 * Whatever map is passed is stored as is. A null, or a map that cannot be serialized, makes
	 * the session fail to serialize.
	 */
	public void setFuncRightMap(Map<String, Map<String, String>> funcRightMap) {
		this.funcRightMap = funcRightMap;
	}
	public String getCompanyTheme() {
		return companyTheme;
	}
	public void setCompanyTheme(String companyTheme) {
		this.companyTheme = companyTheme;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getBrowserVersion() {
		return browserVersion;
	}
	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}
	public List<String> getSysMenuList() {
		return sysMenuList;
	}
	/**
	 * Passing null here removes the empty-list default that callers may rely on when iterating.
	 */
	public void setSysMenuList(List<String> sysMenuList) {
		this.sysMenuList = sysMenuList;
	}
	public List<String> getPmProjectIdList() {
		return pmProjectIdList;
	}
	/**
	 * Passing null here also breaks the promise that callers can iterate the list directly.
	 */
	public void setPmProjectIdList(List<String> pmProjectIdList) {
		this.pmProjectIdList = pmProjectIdList;
	}
	public Map<String, String> getProjectIdMap() {
		return projectIdMap;
	}
	/**
	 * Passing null here also breaks the promise that callers can iterate the map directly.
	 */
	public void setProjectIdMap(Map<String, String> projectIdMap) {
		this.projectIdMap = projectIdMap;
	}
}
