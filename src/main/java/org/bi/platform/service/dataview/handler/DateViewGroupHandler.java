/*
 * Builds a group tree from group rows streamed by a MyBatis query. Rows whose parent id is "root"
 * become top-level entries, and every other row is attached to the child list of a node with a
 * matching group id, searched depth-first. A parent must be handled before its children, because a
 * row whose parent is not yet in the tree is not added anywhere.
 */
package org.bi.platform.service.dataview.handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.bi.platform.service.dataview.bean.GroupInfoBean;

public class DateViewGroupHandler implements ResultHandler
{
    private List<GroupInfoBean> groupList = new ArrayList();
    
    @Override
    public void handleResult(ResultContext ctx)
    {
        GroupInfoBean groupBean = (GroupInfoBean)ctx.getResultObject();
        if("root".equals(groupBean.getParentGroupId()))
        {
            groupList.add(groupBean);
        }
        else
        {
            addChild(groupList, groupBean);
        }
    }

    /**
     * Walks one level in order; a node that does not match has its own children searched
     * recursively before the next sibling is tried, and a null child list ends that branch at
     * once.
     */
    private void addChild(List<GroupInfoBean> parentList,GroupInfoBean groupBean)
    {
        if(null == parentList)
        {
            return;
        }
        
        for(int i=0; i<parentList.size(); i++)
        {
            GroupInfoBean parentBean = parentList.get(i);
            if(parentBean.getGroupId().equals(groupBean.getParentGroupId()))
            {
                List<GroupInfoBean> childList = parentBean.getChildList();
                // Child lists are created lazily, so a node that never gets a child keeps a null
                // list.
                if(null == childList)
                {
                    childList = new ArrayList();
                    parentBean.setChildList(childList);
                }
                childList.add(groupBean);
                return;
            }
            else
            {
                List<GroupInfoBean> childList = parentBean.getChildList();
                addChild(childList, groupBean);
            }
        }
    }
    
    public List<GroupInfoBean> getGroupList()
    {
        return groupList;
    }

    public void setGroupList(List<GroupInfoBean> groupList)
    {
        this.groupList = groupList;
    }
}
