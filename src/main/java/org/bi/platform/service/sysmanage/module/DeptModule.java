/*
 * Manages company departments through mapper statements under "DeptMapper". queryCompanyDepList
 * does the most work here: it takes the flat department rows from the query, sums employee counts
 * up the parent chain, reorders each child beneath its parent, and marks which rows have children.
 * checkDepArrayHaveUser is the check meant to run before deleteDepArray: it refuses when a
 * department in the tree has users and otherwise returns the de-duplicated ids to delete.
 * saveCompanyDepInfo performs an add or update as a delete followed by an insert inside one
 * transaction.
 */
package org.bi.platform.service.sysmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.platform.bean.DepBean;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业部门信息处理类
 *
 */
@Service
public class DeptModule extends BaseModule
{
    /**
     * 查询当前登录人所属公司的部门信息<br>
     * 1.查询出部门的员工数<br>
     * 2.统计上级部门的员工数<br>
     * 3.按父子关系排序<br>
     * 4.设置部门是否为叶子节点及父级部门名称
     * 
     * @param paramBean 查询的部门参数
     * @return List<DepBean> 返回查询结果
     */
    public List<DepBean> queryCompanyDepList(DepBean paramBean)
    {
        // 查询部门员工信息
        List<DepBean> depList = this.getDAO().selectList("DeptMapper.queryCompanyDepList",
            paramBean);
        // A null result is turned into an empty list so callers can always iterate.
        if (null == depList)
        {
            return new ArrayList<DepBean>();
        }
        // Walks from last to first so that, when children come after their parents, a child's
        // total is complete before it is added to its parent. Example with allUserCount starting
        // at 0: [A 2 users, B under A 3, C under B 1] gives C=1, B=1+3=4, A=4+2=6.
        for (int m = depList.size() - 1; m >= 0; m--)
        {
            // 统计本部门的员工数
            DepBean depBean = depList.get(m);
            // 统计部门下的所有员工 总数
            depBean.setAllUserCount(depBean.getAllUserCount()
                + depBean.getUserCount());
            // 统计上级部门的员工
            for (int n = 0; n < m; n++)
            {
                DepBean tempBean = depList.get(n);
                // Only earlier rows are checked as parents, so a parent listed after its child
                // never receives that child's count.
                if (tempBean.getDepId().equals(depBean.getParentDepId()))
                {
                    tempBean.setAllUserCount(tempBean.getAllUserCount()
                        + depBean.getAllUserCount());
                }
            }
        }
        // 对部门结果进行排序
        // 第一条为顶级部门,下面的数据按父级部门进行重新排序
        for (int i = 1; i < depList.size(); i++)
        {
            // Index 0 is taken to be the top department and is never moved.
            DepBean depBean = depList.get(i);
            for (int j = 0; j < i; j++)
            {
                DepBean tempBean = depList.get(j);
                if (tempBean.getDepId().equals(depBean.getParentDepId()))
                {
                    // Only rows found to have a child are set to "false"; every other row keeps
                    // the isLeaf value from the query.
                    tempBean.setIsLeaf("false");
                    // 设置父级部门名称
                    depBean.setParentDepName(tempBean.getDepName());
                    // When the parent is not directly above, the child is moved to just below it,
                    // so a sibling moved later ends up above siblings moved earlier.
                    if (j + 1 < i)
                    {
                        depList.remove(i);
                        depList.add(j + 1, depBean);
                    }
                }
            }
        }
        return depList;
    }

    /**
     * 根据部门ID查询部门信息
     * 
     * @param depId
     * @return DepBean
     */
    public DepBean queryDepInfoById(String depId)
    {
        // Reads a list and returns its first row, so the result is null when nothing matches.
        List<DepBean> depList = this.getDAO().selectList("DeptMapper.queryDepByDepId",
            depId);
        
        if(null != depList && depList.size() >0)
        {
            return depList.get(0);
        }
        return null;
    }
    
    /**
     * 产生新部门的部分唯一ID
     * 
     * @return String
     * @throws SQLException 
     */
    public String queryDepId() throws SQLException
    {
        // Generates the new department's id through UniqueCodeUtil using this module's DAO.
        String depId = UniqueCodeUtil.queryDepId(this.getDAO());
        return depId;
    }

    /**
     * 添加或更新部门信息
     * 
     * @param depBean 
     * @return void
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveCompanyDepInfo(DepBean depBean)
    {
        // 先删除部门信息，再插入
        this.getDAO().delete("DeptMapper.deleteDepInfoById", depBean);
        // Deleting first makes the same call serve both add and update; with rollback on any
        // Exception, a failed insert also undoes the delete.
        this.getDAO().insert("DeptMapper.insertCompanyDepInfo", depBean);
    }
    
    /**
     * 验证部门名称
     * 
     * @param depBean
     * @param type
     * @return String
     */
    public String checkDeptName(DepBean depBean, String type)
    {
        // Sets type on the caller's bean, which the count query then receives.
        depBean.setType(type);
        String countDeptName = (String) this.getDAO().selectOne("DeptMapper.CheckDeptName",
            depBean);
        // The count comes back as a String; any value other than "0", including null, reports "1",
        // meaning the name is already taken.
        if (!"0".equals(countDeptName))
        {
            return "1";
        }
        else
        {
            return "0";
        }
    }

    /**
     * 校验部门信息是否有用户信息<br>
     * 当有用户信息时，返回true<br>
     * 1.根据用户传来的部门Id，查询部门子部门的信息， 如果其中一个部门有用户，返回true<br>
     * 2.把不重复的子部门ID信息放入Map，再转向成数组
     * 
     * @param depIdArray
     * @param companyId
     * @return JSONObject haveFlag true：部分信息包含用户信息<br>
     *                false：部门信息不包含用户信息<br>
     *                depIdArray：相关部门Id数组信息
     */
    public JSONObject checkDepArrayHaveUser(String[] depIdArray,
        String companyId)
    {

        JSONObject retObject = new JSONObject();
        // 使用Map存储部门Id
        Map<String, DepBean> depIdMap = new HashMap<String, DepBean>();
        // Each given id is expanded through queryDepLowerList, and ids that return no rows are
        // skipped.
        for (int i = 0; i < depIdArray.length; i++)
        {
            // 查询部门下面的所有部门信息
            List<DepBean> depList = this.getDAO().selectList("DeptMapper.queryDepLowerList",
                depIdArray[i]);
            if (null == depList || depList.size() < 1)
            {
                continue;
            }

            for (int j = 0; j < depList.size(); j++)
            {
                // 查询部门用户信息
                DepBean depBean = depList.get(j);
                // Stops at the first row that has users, but returns the first row of that id's
                // list as depBean, which is not always the row that had the users.
                if (depBean.getUserCount() > 0)
                {
                    retObject.put("haveFlag", true);
                    retObject.put("depBean", depList.get(0));
                    return retObject;
                }
                // 将本企业的部门 唯一Id放入到Map中
                if (companyId.equals(depBean.getCompanyId()))
                {
                    // Only rows of the given company are kept, and the map key removes duplicates
                    // when the expanded trees overlap.
                    depIdMap.put(depBean.getDepId(), depBean);
                }
            }
        }
        // 将Set的数据转为数组
        depIdArray = depIdMap.keySet().toArray(new String[depIdMap.size()]);
        // 设置当前 不包含部门数据标识
        retObject.put("haveFlag", false);
        // 将转换后的部门唯一Id传给前台
        retObject.put("depIdArray", depIdArray);
        // On the no-user path the returned ids follow HashMap order, not input order; an empty
        // input gives an empty array with haveFlag false.
        return retObject;
    }
    
    /**
     * 删除部门信息
     * 
     * @param depIdArray
     * @param companyId 
     * @return void
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteDepArray(String[] depIdArray ,String companyId)
    {
        // A null or empty array deletes nothing.
        if(null == depIdArray || depIdArray.length <1)
        {
            return;
        }
        // 将部门id变为，分隔的字符串
        String depIdStr = StringTools.arryToStr(depIdArray);
        // Drops the first and last character of the joined string before it is used as the depId
        // value.
        depIdStr = depIdStr.substring(1, depIdStr.length() -1);
        // 删除部门信息
        DepBean depBean = new DepBean();
        depBean.setDepId(depIdStr);
        depBean.setCompanyId(companyId);
        // Reuses the same delete statement as saveCompanyDepInfo, passing the joined ids as depId
        // and scoping them by companyId.
        this.getDAO().delete("DeptMapper.deleteDepInfoById", depBean);
    }
    
}
