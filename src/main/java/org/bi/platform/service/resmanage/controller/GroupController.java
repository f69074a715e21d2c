/*
 * Serves the user-group management endpoints: the list page, a search that returns groups as a
 * flat list ordered as a tree, and add, edit and delete. Search results are reordered by toTrees
 * and toTree, which follow parent ids recursively and mark each placed bean through its checkFlag
 * so it is added once. Edit and delete first pass mayOperate, the same rule that sets optFlag in
 * search: job A or being the group's creator. Delete gathers the group and all its descendants
 * with getSubGroupList and removes them in one module call.
 */
package org.bi.platform.service.resmanage.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.bi.bace.LabelBean;
import org.bi.platform.service.resmanage.bean.GroupConfigBean;
import org.bi.platform.service.resmanage.module.GroupModule;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/*
 * 用户分组管理
 */
@Controller
@RequestMapping(value = "/platform/resmanage/group")
public class GroupController extends ModelAndView {

	@Autowired
	private GroupModule GroupModule;

	/**
	 * 返回分组管理页面
	 */
	@RequestMapping(value = "/list/{funcId}")
	public ModelAndView fieldGroup(HttpSession httpSession) {// 跳转
		// 获取用户所属项目列表，供页面select显示使用
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(httpSession);
		// Builds code/name labels for the user's managed projects; an id missing from the session
		// map gets a null name, and no projects gives an empty list.
		List<String> pmProjectIdList = userSessBean.getPmProjectIdList();
		List<LabelBean> projectLabelBeanList = new ArrayList<LabelBean>();
		if (null != pmProjectIdList && pmProjectIdList.size() > 0) {
			Map<String, String> pjMap = userSessBean.getProjectIdMap();
			for (int i = 0; i < pmProjectIdList.size(); i++) {
				String pmId = pmProjectIdList.get(i);
				String pmName = pjMap.get(pmId);
				LabelBean labelBean = new LabelBean();
				labelBean.setLabelCode(pmId);
				labelBean.setLabelName(pmName);
				projectLabelBeanList.add(labelBean);
			}
		}
		ModelAndView mav = new ModelAndView();
		mav.addObject("projectLabelBeanList", projectLabelBeanList);
		mav.setViewName("view/platform/resmanage/group/group-list");
		return mav;
	}

	/**
	 * 获得分组信息
	 */
	@RequestMapping(value = "/search/{funcId}")
	@ResponseBody
	public List<Map<String, Object>> searchGroup(String groupName, String description, String creater,
			HttpSession session) {// 查询分组的所有信息
		try {
			// Parameters arrive URL-encoded; if decoding throws the encoding exception, the
			// undecoded values are kept and the search still runs.
			groupName = URLDecoder.decode(groupName, "UTF-8");
			description = URLDecoder.decode(description, "UTF-8");
			creater = URLDecoder.decode(creater, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// The creator filter is upper-cased after decoding, before it goes to the module.
		creater = creater.toUpperCase();
		String[] jobIdArray = userSessBean.getJobIdArray();
		List<String> jobIdList = Arrays.asList(jobIdArray);

		// Quoted comma list of the user's projects, e.g. P1 and P2 give 'P1','P2'; empty when the
		// user manages none.
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessBean.getPmProjectIdList();
		for (String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if (1 < sb.length()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		List<GroupConfigBean> list = GroupModule.searchGroup(groupName, description, creater,
				userSessBean.getCompanyId(), sb.toString());
		// Reorders the flat result so every group is directly followed by its descendants.
		list = toTrees(list);
		for (GroupConfigBean GroupBean : list) {
			Map<String, Object> group = new HashMap<String, Object>();
			group.put("group_id", GroupBean.getGroupId());
			group.put("group_name", GroupBean.getGroupName());
			group.put("description", GroupBean.getGroupDesc());
			group.put("user_name", GroupBean.getUserName());
			group.put("createId", GroupBean.getCreateId());
			group.put("createTime", GroupBean.getCreateTime());
			group.put("boss_id", GroupBean.getParentGroupId());
			group.put("level", GroupBean.getGroupLevel());
			group.put("isLeaf", GroupBean.getIsLeaf());
			group.put("proId", GroupBean.getProId());
			// Every row is sent as already loaded and expanded, since the whole ordered list is
			// returned at once.
			group.put("loaded", "true");
			group.put("expanded", "true");

			// optFlag is true only for job A or the group's creator, compared case-insensitively,
			// the same rule mayOperate enforces for edit and delete.
			if (!jobIdList.contains("A") && !userSessBean.getUserID().equalsIgnoreCase(GroupBean.getCreateId())) {
				group.put("optFlag", "false");
			} else {
				group.put("optFlag", "true");
			}

			resList.add(group);
		}

		return resList;
	}

	/**
	 * Roots with a null parent and their subtrees are placed first. Then each group's highest
	 * unplaced ancestor is found, and all unplaced children of that ancestor's parent are added
	 * with their subtrees. Groups whose parent is absent from the results therefore still appear.
	 * Example: results B, whose parent A is absent and which is not a leaf, and C with parent B. C
	 * climbs to B, and toTree with A adds B, then C.
	 */
	public List<GroupConfigBean> toTrees(List<GroupConfigBean> inList){// 将数据转变为树形结构
		List<GroupConfigBean> outList = new ArrayList<GroupConfigBean>();
		outList = toTree(null,inList,outList);// 获取根数据
		
		for (GroupConfigBean groupBean : inList) {
			if(null == groupBean.getParentGroupId()) {
				continue;
			} else {// 获得该数据根父级
				GroupConfigBean groupBeanRes = getTopParentId(groupBean,inList);
				if(null != groupBeanRes) {
					outList = toTree(groupBeanRes.getParentGroupId(),inList,outList);
				}
			}
		}
		
		return outList;
	}
	
	/**
	 * Climbs parent links through unplaced groups only and returns the highest one reached; a
	 * parent id that matches no unplaced group in the list ends the climb.
	 */
	public GroupConfigBean getTopParentId(GroupConfigBean groupBeanInit,List<GroupConfigBean> inList) {// 获得该数据根父级
		for (GroupConfigBean groupBean : inList) {
			if(groupBean.getCheckFlag()==1) {
				continue;
			}
			if(groupBeanInit.getParentGroupId().equals(groupBean.getGroupId())){
				groupBeanInit = getTopParentId(groupBean,inList);
			}
		}
		return groupBeanInit;
	}
	
	/**
	 * Appends, depth-first, every unplaced group whose parent id equals pId, or every root when
	 * pId is null, each followed by its subtree. checkFlag 1 marks a group as placed so it is
	 * never added twice, and recursion happens only when isLeaf is the string false.
	 */
	public List<GroupConfigBean> toTree(String pId, List<GroupConfigBean> inList ,List<GroupConfigBean> outList){// 判断层级关系
		
		// 初始化 outList
		if(null == outList) {
			outList = new ArrayList<GroupConfigBean>();
		}
		
		for (GroupConfigBean groupBean : inList) {
			if(groupBean.getCheckFlag() == 1) {
				continue;
			}
			if(null == pId && null == groupBean.getParentGroupId()) {// 根分组
				outList.add(groupBean);
				// The flag is set before recursing so the nested scan skips this group.
				groupBean.setCheckFlag(1);
				if(groupBean.getIsLeaf().equals("false")) {
					outList = toTree(groupBean.getGroupId(),inList,outList);
				}
				
			} else if(null != pId && null != groupBean.getParentGroupId()) {// 子分组
				if(groupBean.getParentGroupId().equals(pId)) {
					outList.add(groupBean);
					groupBean.setCheckFlag(1);
					if(groupBean.getIsLeaf().equals("false")){
						outList = toTree(groupBean.getGroupId(),inList,outList);
					}
				}
			}
		}
		return outList;
	}
	

	/*
	 * 分组添加信息
	 */
	@RequestMapping(value = "/add-group/{funcId}")
	@ResponseBody
	public JSONObject addGroup(HttpSession session, GroupConfigBean groupBean) {// 添加分组信息

		JSONObject retMsg = new JSONObject();
		UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);

		// A failed name check answers flag false without saving anything.
		if (!GroupModule.groupNameRepetitionCheck(groupBean, false)) {
			retMsg.put("flag", false);
		} else {
			GroupModule.addGroup(groupBean, userSessionBean);
			retMsg.put("flag", true);
		}

		return retMsg;
	}

	/*
	 * 分组修改信息
	 */
	@RequestMapping(value = "/edit-group/{funcId}")
	@ResponseBody
	public JSONObject editGroup(HttpSession session, GroupConfigBean groupBean) throws Exception {// 编辑分组信息

		JSONObject retMsg = new JSONObject();
		UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
		String userId = userSessionBean.getUserID();

		// Permission is checked first, so an unauthorized edit is refused before the name check;
		// on success the module's JSON reply is returned as is.
		if (!mayOperate(userSessionBean, groupBean.getGroupId()) || !GroupModule.groupNameRepetitionCheck(groupBean, true)) {
			retMsg.put("flag", false);
		} else {
			retMsg = GroupModule.editGroup(groupBean, userId);
		}

		return retMsg;
	}

	/*
	 * 分组删除信息，递归删除其全部子分组
	 */
	@Transactional(rollbackFor = { RuntimeException.class, Exception.class })
	@RequestMapping(value = "/delete-group/{funcId}")
	@ResponseBody
	public JSONObject deleteGroup(GroupConfigBean groupBean, HttpSession session) {// 删除分组信息

		JSONObject retMsg = new JSONObject();
		// Refuses with flag false before loading any groups when the user may not operate on this
		// group.
		if (!mayOperate(SessionInfoUtil.getUserSessBean(session), groupBean.getGroupId())) {
			retMsg.put("flag", false);
			return retMsg;
		}
		List<GroupConfigBean> groupList = GroupModule.getSublists();// 获取所有分组信息

		// 得到全部子节点信息
		List<GroupConfigBean> retList = getSubGroupList(groupBean.getGroupId(), groupList, null);

		// 将父节点加入
		String[] groupIds = new String[retList.size() + 1];
		// Slot 0 holds the chosen group and its descendants follow in depth-first order, e.g. G
		// with children C1 (which has child D1) and C2 gives G, C1, D1, C2.
		groupIds[0] = groupBean.getGroupId();
		if (null != retList && retList.size() > 0) {
			for (int i = 0; i < retList.size(); i++) {
				groupIds[i + 1] = retList.get(i).getGroupId();
			}
		}
		// 拼接待删除的分组ID
		String deleteIds = StringTools.arryToStr(groupIds);
		// The joined ids go to a single delete call; the annotation asks for rollback on any
		// exception.
		groupBean.setGroupIds(deleteIds);

		GroupModule.deleteGrouop(groupBean);
		retMsg.put("flag", true);

		return retMsg;
	}

	/*
	 * 与查询的操作标记相同：管理员或分组的创建人方可修改、删除
	 */
	private boolean mayOperate(UserSessionBean userSessBean, String groupId) {
		// Job A grants access without a lookup. Otherwise the group is found among all groups and
		// only its creator, compared case-insensitively, may operate; an id matching no group is
		// refused.
		if (Arrays.asList(userSessBean.getJobIdArray()).contains("A")) {
			return true;
		}
		for (GroupConfigBean group : GroupModule.getSublists()) {
			if (group.getGroupId().equals(groupId)) {
				return userSessBean.getUserID().equalsIgnoreCase(group.getCreateId());
			}
		}
		return false;
	}

	/**
	 * Collects descendants of parentGroupId depth-first, each child followed by its own
	 * descendants, rescanning the whole list at every level. With a null search bean, as
	 * deleteGroup passes, every descendant is returned; a non-null bean filters children by group
	 * name.
	 */
	public List<GroupConfigBean> getSubGroupList(String parentGroupId, List<GroupConfigBean> groupList,
			GroupConfigBean groupSearchBean) {// 获得此层级所有用户分组

		boolean indexOfTag = false;
		List<GroupConfigBean> retList = new ArrayList<GroupConfigBean>();
		GroupConfigBean depBean;
		for (int i = 0; i < groupList.size(); i++) {
			depBean = groupList.get(i);
			// equals is called on the requested id, so parentGroupId must not be null.
			if (parentGroupId.equals(depBean.getParentGroupId())) {
				List<GroupConfigBean> subRetList = getSubGroupList(depBean.getGroupId(), groupList, groupSearchBean);

				if (null != groupSearchBean) {
					if (StringTools.isNotEmpty(groupSearchBean.getGroupName())) {
						indexOfTag = (depBean.getGroupName().indexOf(groupSearchBean.getGroupName()) > -1);
					} else if (StringTools.isNotEmpty(groupSearchBean.getGroupName())) {
						indexOfTag = (depBean.getGroupName().indexOf(groupSearchBean.getGroupName()) > -1);
					}

					if (subRetList.size() > 0 || indexOfTag) {
						retList.add(depBean);
					}
				} else {
					retList.add(depBean);
				}
				retList.addAll(subRetList);
			}
		}

		return retList;
	}

}
