/*
 * Handles department management for the company of the logged-in user. Every handler except the
 * delete handler with no ids takes the company id from the session user bean via SessionInfoUtil.
 * It passes that id, together with request values, to DeptModule and returns fastjson objects as
 * the response body. The list handlers wrap non-empty name filters in % wildcards and reshape
 * DepBean rows into tree node JSON. The save and delete handlers check the request against the
 * company or the module before changing data, then report the outcome through a flag field and a
 * message key.
 */
package org.bi.platform.service.sysmanage.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bi.platform.bean.DepBean;
import org.bi.platform.service.sysmanage.module.DeptModule;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 部门管理
 * 
 *
 */
@Controller
@RequestMapping("/platform/sysmanage/dept")
public class DeptController extends ModelAndView {

	/**
	 * Every query, save, check and delete in this controller goes through this module.
	 */
	@Autowired
	private DeptModule deptModule;

	/**
	 * 查询部门信息
	 * @param request
	 * @return
	 */
	@RequestMapping("/dept-list/{funcId}")
	public @ResponseBody JSONArray queryCompanyDeptList(
			HttpServletRequest request) {
		UserSessionBean userSessBean = SessionInfoUtil
				.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		String depName = request.getParameter("depName");
		String depDesc = request.getParameter("depDesc");
		// A null or empty filter becomes "" and is not a pattern; for example "Sales" becomes
		// "%Sales%".
		depName = StringTools.isEmpty(depName) ? "" : "%" + depName + "%";
		depDesc = StringTools.isEmpty(depDesc) ? "" : "%" + depDesc + "%";
		DepBean paramBean = new DepBean();
		paramBean.setDepName(depName);
		paramBean.setDepDesc(depDesc);
		paramBean.setCompanyId(companyId);
		List<DepBean> depList = this.deptModule.queryCompanyDepList(paramBean);
		JSONArray retArray = new JSONArray();
		
		for (int i = 0; i < depList.size(); i++) {
			DepBean depBean = depList.get(i);
			JSONObject treeNode = new JSONObject();
			treeNode.put("depId", depBean.getDepId());
			treeNode.put("depName", depBean.getDepName());
			treeNode.put("depDesc", depBean.getDepDesc());
			treeNode.put("depDegree", depBean.getDepDegree());
			// The adminId key carries the user name from the bean, not the admin id.
			treeNode.put("adminId", depBean.getUserName());
			treeNode.put("adminTime", depBean.getAdminTime());
			// level repeats depDegree under a second key, and parent holds the parent department
			// id.
			treeNode.put("level", depBean.getDepDegree());
			treeNode.put("parent", depBean.getParentDepId());
			treeNode.put("parentName", depBean.getParentDepName());
			treeNode.put("userCount", depBean.getUserCount());
			treeNode.put("allUserCount", depBean.getAllUserCount());
			treeNode.put("isLeaf", depBean.getIsLeaf());
			treeNode.put("loaded", true);
			// Departments with degree below 3 are sent expanded; for example degree 2 is expanded
			// and degree 3 is collapsed.
			treeNode.put("expanded", depBean.getDepDegree()<3);
			
			retArray.add(treeNode);
		}
		return retArray;
	}

	/**
	 * 查询部门树
	 * @param request
	 * @param deptBean
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/company-dept/{funcId}")
	public @ResponseBody JSONArray queryCompanyDept(HttpServletRequest request,DepBean deptBean)
			throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil
				.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		String depName = request.getParameter("depName");
		DepBean paramBean = new DepBean();
		depName = StringTools.isEmpty(depName) ? "" : "%" + depName + "%";
		paramBean.setDepName(depName);
		paramBean.setCompanyId(companyId);
		List<DepBean> list = this.deptModule.queryCompanyDepList(paramBean);
		JSONArray jsonArray = new JSONArray();
		for (DepBean depBean : list) {
			JSONObject jsonObject = new JSONObject();
			// Nodes are returned as a flat list linked through pId rather than nested, and each
			// one is marked open.
			jsonObject.put("id", depBean.getDepId());
			jsonObject.put("name", depBean.getDepName());
			jsonObject.put("pId", depBean.getParentDepId());
			jsonObject.put("open", true);
			jsonArray.add(jsonObject);
		}
		return jsonArray;
	}

	@RequestMapping(value = "/dept-info-depId/{funcId}")
	public @ResponseBody JSONObject getDepInfoByDepId(String depId,
			HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		UserSessionBean userSessBean = SessionInfoUtil
				.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		DepBean depInfo = this.deptModule.queryDepInfoById(depId);
		// A missing department, or one from another company, is replaced by an empty DepBean, so
		// the response always holds a depInfo key.
		if (null == depInfo || !companyId.equals(depInfo.getCompanyId())) {
			depInfo = new DepBean();
		}
		jsonObject.put("depInfo", depInfo);
		return jsonObject;
	}

	@RequestMapping(value = "/save-dept/{funcId}")
	public @ResponseBody JSONObject saveCompanyDepInfo(DepBean depBean,HttpSession session) throws SQLException {
			JSONObject jsonObject = new JSONObject();
			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			String companyId = userSessBean.getCompanyId();

		String parentDepId = depBean.getParentDepId();
		DepBean parentDepInfo = this.deptModule.queryDepInfoById(parentDepId);
		// The parent must exist and belong to the session's company; otherwise nothing is saved
		// and saveFlag is "false".
		if (parentDepInfo == null || !companyId.equals(parentDepInfo.getCompanyId())) {
				jsonObject.put("saveFlag", "false");
			jsonObject.put("retMsg", "company.dept.msg.supper.error");
			return jsonObject;
		}
		// 当depId为空时，表示增加；不为空则修改
		if (StringTools.isEmpty(depBean.getDepId())) {
			// A new department gets its id from the module before the shared save call below.
			String depId = this.deptModule.queryDepId();
			depBean.setDepId(depId);
		} else {
			DepBean depInfo = this.deptModule.queryDepInfoById(depBean
					.getDepId());
			// An edit is rejected unless the stored record exists, belongs to this company and
			// keeps the same parent, so changing a department's parent through this handler is
			// refused.
			if (depInfo == null || !parentDepId.equals(depInfo.getParentDepId()) || !companyId.equals(depInfo.getCompanyId())) {
				jsonObject.put("saveFlag", "false");
				jsonObject.put("retMsg", "company.dept.msg.info.error");
				return jsonObject;
			}
		}
		// Degree is always one below the parent; for example, a parent at degree 2 gives 3.
		depBean.setDepDegree(parentDepInfo.getDepDegree() + 1);
		// Time, admin and company are stamped from the server and session, overwriting any values
		// bound from the request.
		depBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		depBean.setAdminId(userSessBean.getUserID());
		depBean.setCompanyId(companyId);
			// The same module call serves both the add path and the edit path.
			this.deptModule.saveCompanyDepInfo(depBean);
		jsonObject.put("saveFlag", "true");
		jsonObject.put("retMsg", "company.dept.msg.save.success");
		return jsonObject;
	}

	/**
	 * 验证名称是否重复
	 * @param depBean
	 * @param request
	 * @param type
	 * @param session
	 * @return
	 */
	@RequestMapping(value = "/check-dept-name/{funcId}")
	public @ResponseBody JSONObject checkDeptName(DepBean depBean,
			HttpServletRequest request, String type,HttpSession session) {
		JSONObject jsonObject = new JSONObject();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// The company id from the session replaces any submitted value before the check; type is
		// passed through and the module's string result is returned as flag.
		depBean.setCompanyId(userSessBean.getCompanyId());	
		String result = this.deptModule.checkDeptName(depBean, type);
		jsonObject.put("flag", result);
		return jsonObject;
	}

	/**
	 * 批量删除部门
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/delete-dep-list/{funcId}")
	public @ResponseBody JSONObject deleteDepList(
			HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		// The parameter name includes the "[]" suffix of array-style form posting; if it is absent
		// or empty, the handler goes straight to the success reply.
		String[] depIdArray = request.getParameterValues("depIdArray[]");
		
		if (null != depIdArray && depIdArray.length > 0) {
			UserSessionBean userSessBean = SessionInfoUtil
					.getUserSessBean(request.getSession());
			String companyId = userSessBean.getCompanyId();
			// The module reports haveFlag; when it is set, depBean names the blocking department;
			// otherwise depIdArray holds the ids to delete.
			JSONObject retObject = this.deptModule.checkDepArrayHaveUser(
					depIdArray, companyId);
			if (retObject.getBooleanValue("haveFlag")) {
				DepBean depBean = (DepBean) retObject.get("depBean");
				jsonObject.put("delFlag", "false");
				jsonObject.put("retMsg", "company.dept.msg.del.hasUser");
				jsonObject.put("depName", depBean.getDepName());
				return jsonObject;
			} else {
				String[] delDepIdArray = (String[]) retObject.get("depIdArray");
				this.deptModule.deleteDepArray(delDepIdArray,companyId);
			}
		}
		// This point is also reached when no ids were sent, so an empty request still reports
		// success.
		jsonObject.put("delFlag", "true");
		jsonObject.put("retMsg", "company.dept.msg.del.success");
		return jsonObject;
	}

}
