/*
 * Collects attribute rows streamed by a MyBatis query into lists keyed by each row's group id,
 * creating a group's list when its id first appears, so rows keep query order within a group;
 * callers read the map after the query finishes.
 */
package org.bi.platform.service.dataview.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.bi.platform.service.dataview.bean.DataAttrBean;

public class DateViewAttrHandler implements ResultHandler
{
    /** 属性分组Map*/
    private Map<String, List<DataAttrBean>> groupMap = new HashMap();
    
    @Override
    public void handleResult(ResultContext ctx)
    {
        DataAttrBean attrBean = (DataAttrBean)ctx.getResultObject();
        String groupId = attrBean.getGroupId();
        
        // A null group id is kept as an ordinary key, since HashMap accepts null keys.
        List<DataAttrBean> list = groupMap.get(groupId);
        if(null == list)
        {
            list = new ArrayList();
            groupMap.put(groupId, list);
        }

        list.add(attrBean);
    }

    public Map<String, List<DataAttrBean>> getGroupMap()
    {
        return groupMap;
    }

    public void setGroupMap(Map<String, List<DataAttrBean>> groupMap)
    {
        this.groupMap = groupMap;
    }
}
