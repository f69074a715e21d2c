/*
 * Maintains user groups: fuzzy search, creation with a generated id and a level one deeper than
 * the parent's, sibling name checks, edits and deletion. A group with no parent id is level 1.
 * Otherwise the level is read from the parent's row through createGroupLevelById and incremented,
 * and addGroup and groupNameRepetitionCheck both compute it that way. Mapper statements are
 * reached through the DAO inherited from BaseModule.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.platform.service.resmanage.bean.GroupConfigBean;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组MODule
 *
 */

@Service
public class GroupModule extends BaseModule
{

    /**
     * 根据组名称、描述、创建人模糊匹配进行组查询
     *
     * @param groupName
     * @param description
     * @param creater
     * @param companyId 公司ID
     * @param proIdList 用户的项目列表，逗号分隔开。
     * @return
     */
    public List<GroupConfigBean> searchGroup(String groupName,
                                             String description, String creater, String companyId, String proIdList)
    {
        // Each non-empty criterion becomes a LIKE pattern, e.g. "ops" becomes "%ops%", while an
        // empty one is sent as the empty string. companyId and proIdList pass through unchanged.
        Map<String, String> params = new HashMap<String, String>();
        groupName = StringTools.isEmpty(groupName) ? "" : ("%" + groupName + "%");
        description = StringTools.isEmpty(description) ? "" : ("%" + description + "%");
        creater = StringTools.isEmpty(creater) ? "" : ("%" + creater + "%");

        params.put("groupName", groupName);
        params.put("description", description);
        params.put("creater", creater);
        params.put("companyId", companyId);
        params.put("proIdList", proIdList);

        SQLHelp.printSql(getDAO(), "GroupMapper.searchGroup", params);

        return getDAO().selectList("GroupMapper.searchGroup", params);
    }

    /**
     * 新增组
     *
     * @param groupBean
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public void addGroup(GroupConfigBean groupBean, UserSessionBean userSessionBean)
    {
        String userId = userSessionBean.getUserID();

        // The creating user and one timestamp fill both the create and the admin fields.
        String currentTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
        groupBean.setAdminId(userId);
        groupBean.setAdminTime(currentTime);
        groupBean.setCreateId(userId);
        groupBean.setCreateTime(currentTime);
        groupBean.setGroupId(createGroupId());

        // A missing parent makes a top-level group. Under a parent stored at level 2, the new
        // group gets level 3.
        if (StringTools.isEmpty(groupBean.getParentGroupId()))
        {
            groupBean.setGroupLevel(1);
        } else
        {
            groupBean.setGroupLevel(createGroupLevelById(
                    groupBean.getParentGroupId()).intValue() + 1);
        }

        // 新增组
        getDAO().insert("GroupMapper.addGroup", groupBean);
    }

    /**
     * 检查组名在同级下面是否重复
     *
     * @param groupBean
     * @return
     */
    public boolean groupNameRepetitionCheck(GroupConfigBean groupBean, boolean isEdit)
    {
        // Returns true when the name may be used. The level is derived as in addGroup and sent
        // with the name and parent id to a count query.
        Map<String, Object> params = new HashMap<String, Object>();
        // 先查当前的组名，在更组级别；然后在一个组级别里查询组名
        params.put("groupName", groupBean.getGroupName());
        params.put("parentGroupId", groupBean.getParentGroupId());
        if (StringTools.isEmpty(groupBean.getParentGroupId()))
        {
            params.put("groupLevel", 1);
        } else
        {
            params.put("groupLevel", createGroupLevelById(
                    groupBean.getParentGroupId()).intValue() + 1);
        }

        int count = (Integer) getDAO().selectOne("GroupMapper.getGroupNameCount", params);
        // When editing, a single match passes only if this group's stored name equals the
        // submitted one, so the match is taken to be the group itself, and two or more matches
        // fail. When adding, any match fails; a count of 0 passes in both modes.
        if (isEdit)
        {
            // 编辑时组名在同级的数量，只能等于0和1，不能大于1
            if (count == 1)
            {
                GroupConfigBean temp = (GroupConfigBean) getDAO().selectOne("GroupMapper.getGroupInfo", groupBean.getGroupId());
                if (groupBean.getGroupName().equals(temp.getGroupName()))
                {
                    return true;
                } else
                {
                    return false;
                }
            } else if (count > 1)
            {
                return false;
            }

        } else
        {
            if (count > 0)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * 通过父组ID，在表里面查询当前组的级别
     *
     * @param groupId
     * @return
     */
    public Integer createGroupLevelById(String groupId)
    {
        // Returns the level stored for the given id; callers pass a parent id and add 1 to the
        // result.
        return (Integer) getDAO().selectOne("GroupMapper.getGroupLevel", groupId);
    }

    /**
     * @return 添加组时分配groupID
     */
    public String createGroupId()
    {
        String groupId = "";
        try
        {
            // The checked SQLException is rethrown unchecked so callers need not declare it;
            // inside addGroup it propagates and triggers the rollback.
            groupId = UniqueCodeUtil.queryGroupId(getDAO());
        } catch (SQLException e)
        {
            throw new RuntimeException(e);
        }

        return groupId;
    }

    /**
     * 编辑组
     *
     * @param groupBean
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public JSONObject editGroup(GroupConfigBean groupBean, String userID)
    {
        // Stamps the editing user and time before the update. The reply always carries "success",
        // since a failure throws instead.
        groupBean.setAdminId(userID);
        groupBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
        getDAO().update("GroupMapper.editGroup", groupBean);

        JSONObject retMsg = new JSONObject();
        retMsg.put("flag", "success");
        return retMsg;
    }

    /**
     * 获取所有组数据
     *
     * @return
     */
    public List<GroupConfigBean> getSublists()
    {
        return getDAO().selectList("GroupMapper.getSublist");
    }

    /**
     * 删除组
     *
     * @param groupBean
     */
    public void deleteGrouop(GroupConfigBean groupBean)
    {
        // Logs the bean's group ids, then passes the whole bean to the delete statement.
        logger.info((groupBean.getGroupIds()));
        getDAO().delete("GroupMapper.deleteGroup", groupBean);
    }
}
