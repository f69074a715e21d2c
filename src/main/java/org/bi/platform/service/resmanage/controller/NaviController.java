/*
 * Spring MVC endpoints for navigation-bar groups: listing, level lookup, adding, editing and
 * deleting, with the data work handed to the injected NaviMoudle. The search endpoint fetches the
 * company's navigation rows and reorders them into parent-before-child order with toTrees, toTree
 * and getTopParentId. Those three share a mutable checkFlag on each bean to mark rows already
 * placed. Each row then becomes a map for the client, with an optFlag that says whether the user
 * may change it. Edit and delete first check mayOperate, which applies the same rule as optFlag to
 * a fresh query of the company's navigation rows.
 */
package org.bi.platform.service.resmanage.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.bi.platform.service.resmanage.bean.NaviConfigBean;
import org.bi.platform.service.resmanage.module.NaviMoudle;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 导航栏功能【分组】HANDLER
 */
@Controller
@RequestMapping("/platform/resmanage/navi")
public class NaviController extends ModelAndView{
	
	@Autowired 
	private NaviMoudle naviMoudle;
	
	/**
	 * Returns only the page view; the {funcId} path segment is matched but never read.
	 */
	@RequestMapping("/list/{funcId}")
	public ModelAndView fieldGroup() {
		//返回VIEW
		return new ModelAndView("view/platform/resmanage/navi/navi-list");
	}
	
	@RequestMapping("/search/{funcId}")
	@ResponseBody
	public List<Map<String,Object>> searchNavi(String level1,String level2,String level3,String creater, HttpSession session) {
		try {
			// The creator filter arrives URL-encoded; if decoding throws, the raw value is kept
			// and the method carries on.
			creater = URLDecoder.decode(creater,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		creater = creater.toUpperCase();//工号大写
		
		String[] jobIdArray = userSessBean.getJobIdArray();
		List<String> jobIdList = Arrays.asList(jobIdArray);
		

		List<Map<String,Object>> resList= new ArrayList<Map<String,Object>>();
		List<NaviConfigBean> list = naviMoudle.searchNavi(level1, level2, level3, creater, userSessBean.getCompanyId());


		// Must run before the mapping loop, because the client tree needs each parent ahead of its
		// children.
		list = toTrees(list);

		for(NaviConfigBean naviBean : list) {
			Map<String,Object> group = new HashMap<String,Object>();
			group.put("navi_id", naviBean.getNaviId());
			group.put("navi_name",naviBean.getNaviName());//导航栏
			group.put("description",naviBean.getNaviDesc());//描述
			group.put("user_name",naviBean.getUserName());//创建人
			group.put("createId",naviBean.getCreateId());
			group.put("createTime",naviBean.getCreateTime());//创建时间
			group.put("boss_id", naviBean.getParentNaviId());//上级导航栏
			group.put("level",naviBean.getNaviLevel());//导航栏层级
			// Leaf status comes only from the level number, so only level-3 rows are marked as
			// leaves.
			if(naviBean.getNaviLevel() == 3 ) {
				group.put("isLeaf",true);//是否为子导航
			} else {
				group.put("isLeaf",false);
			}
			group.put("loaded","true");
			group.put("expanded","true");
			group.put("naviCode",naviBean.getNaviCode());//导航编号
			
			
			// Job ID "A" grants editing on every row; otherwise only the row's creator may edit,
			// with the user ID compared case-insensitively.
			if(jobIdList.contains("A") || userSessBean.getUserID().equalsIgnoreCase(naviBean.getCreateId())) {
				group.put("optFlag", "true");
			} else {
				group.put("optFlag", "false");
			}
			
			
			resList.add(group);
		}
		return resList;
	}
	
	/**
	 * Builds the ordered list in two passes. The first pass starts from rows with no parent. The
	 * second handles rows whose parent is not in the result: for each one it finds the highest
	 * ancestor still present and places that subtree. For example, B with parent X (not listed)
	 * and C with parent B: B is placed via toTree("X"), which also pulls in C if B's isLeaf is
	 * "false".
	 */
	public List<NaviConfigBean> toTrees(List<NaviConfigBean> inList) {
		List<NaviConfigBean> outList = new ArrayList<NaviConfigBean>();
		outList = toTree(null,inList,outList);
		for(NaviConfigBean naviBean : inList) {
			if (null == naviBean.getParentNaviId()) {
				continue;
			}
			// Never null for a non-null row; when no ancestor is found, the row itself comes back.
			NaviConfigBean naviBeanRes = getTopParentId(naviBean,inList);
			if(null != naviBeanRes) {
				outList = toTree(naviBeanRes.getParentNaviId(),inList,outList);
			}
		}
		return outList;
	}
	
	/**
	 * Walks upward by matching the current row's parent ID against the navi IDs in the list,
	 * recursing on each match, and returns the last ancestor reached. Rows already placed
	 * (checkFlag 1) are ignored, so a placed parent stops the climb.
	 */
	public NaviConfigBean getTopParentId(NaviConfigBean naviBeanInit,List<NaviConfigBean> inList) {
		
		for(NaviConfigBean naviBean : inList) {
			
			if(naviBean.getCheckFlag() == 1) {
				continue;
			}

			if(naviBeanInit.getParentNaviId().equals(naviBean.getNaviId())) {
				naviBeanInit = getTopParentId(naviBean,inList);
			}
		}
		return naviBeanInit;
		
	}
	
	/**
	 * Appends, depth-first, every unplaced row whose parent ID equals pId, or every root row when
	 * pId is null. It creates outList when given null and returns the same list it added to.
	 */
	public  List<NaviConfigBean> toTree(String pId,List<NaviConfigBean> inList,List<NaviConfigBean> outList) {
		if(null == outList) {
			outList = new ArrayList<NaviConfigBean>();
		}
		
		for(NaviConfigBean naviBean : inList) {
			
			if(naviBean.getCheckFlag() == 1) {
				continue;
			}
			
			if(null==pId) {
				if(null!=naviBean.getParentNaviId()) {
					continue;
				}
			}else {
				if(null==naviBean.getParentNaviId()) {
					continue;
				}
				if(!naviBean.getParentNaviId().equals(pId)) {
					continue;
				}
			}
			outList.add(naviBean);
			// Marking the row stops later passes and recursive calls from adding it a second time.
			naviBean.setCheckFlag(1);
			// Children are pulled in only when isLeaf is exactly the string "false"; any other
			// value keeps the row's children out of this branch.
			if(naviBean.getIsLeaf().equals("false")) {
				outList = toTree(naviBean.getNaviId(),inList,outList);
			}
		}

		return outList;
	}
	
	@RequestMapping("/level/{funcId}")
	@ResponseBody
	public List<NaviConfigBean> searchLevel(String level,String parentNaviId, HttpSession session) {

		List<NaviConfigBean> resList = naviMoudle.searchLevel(level,parentNaviId);
		return resList;
	}
	
	
	
	@RequestMapping("/add-navi/{funcId}")
	@ResponseBody
	public JSONObject addGroup(HttpSession session, NaviConfigBean naviBean) throws SQLException {

		JSONObject retMsg = new JSONObject();
		
		// A duplicate stops the insert but still reports "success", with isSame telling the client
		// nothing was added.
		if (naviMoudle.searchForSame(naviBean)) {
			retMsg.put("flag", "success");
			retMsg.put("isSame", true);
			return retMsg;
		}
			
		UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
		naviMoudle.addNavi(naviBean,userSessionBean);
		// On a real insert the flag is boolean true, while the duplicate case sends the string
		// "success".
		retMsg.put("flag", true);
		return retMsg;
	}
	
	@RequestMapping("/edit-navi/{funcId}")
	@ResponseBody
	public JSONObject editGroup(HttpSession session, NaviConfigBean naviBean) throws Exception {
		JSONObject retMsg = new JSONObject();
		UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
		String userId = userSessionBean.getUserID();
		// The permission check runs before the duplicate check, so a user without rights gets
		// "fail" even for a duplicate.
		if (!mayOperate(userSessionBean, naviBean.getNaviId())) {
			retMsg.put("flag", "fail");
			return retMsg;
		}
		
		if (naviMoudle.searchForSame(naviBean)) {
			retMsg.put("flag", "success");
			retMsg.put("isSame", true);
			return retMsg;
		}
		retMsg = naviMoudle.editNavi(naviBean,userId);
		return retMsg;
	}
	
	
	/**
	 * Rolls back on any Exception, so a failure inside deleteNavi undoes its database work.
	 */
	@Transactional(rollbackFor = { RuntimeException.class,Exception.class })
	@RequestMapping("/delete-navi/{funcId}")
	@ResponseBody
	public JSONObject deleteGroup(NaviConfigBean naviBean, HttpSession session) {
		JSONObject retMsg = new JSONObject();
		if (!mayOperate(SessionInfoUtil.getUserSessBean(session), naviBean.getNaviId())) {
			retMsg.put("flag", "fail");
			return retMsg;
		}
		
		retMsg = naviMoudle.deleteNavi(naviBean);
		return retMsg;
	}
	
	//与查询的操作标记相同：本企业的导航，管理员或创建人方可修改、删除
	private boolean mayOperate(UserSessionBean userSessBean, String naviId) {
		// Queries the user's company with all filters empty and looks for the given ID. An ID that
		// is not found, including one from another company, gives false.
		for(NaviConfigBean naviBean : naviMoudle.searchNavi("", "", "", "", userSessBean.getCompanyId())) {
			if(naviBean.getNaviId().equals(naviId)) {
				return Arrays.asList(userSessBean.getJobIdArray()).contains("A")
						|| userSessBean.getUserID().equalsIgnoreCase(naviBean.getCreateId());
			}
		}
		return false;
	}
}
