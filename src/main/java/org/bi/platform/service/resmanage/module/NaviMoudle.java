/*
 * Manages a three-level navigation menu whose code splits each entry's navi code into three
 * six-character segments, one per level, with unused trailing segments filled by zeros. addNavi
 * builds the code from the parent's code and the new id, and editNavi rewrites codes when an entry
 * is re-parented. deleteNavi counts rows under a code prefix and skips deletion when children
 * exist. Searches turn criteria into LIKE patterns, and new ids come from UniqueCodeUtil.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.platform.service.resmanage.bean.NaviConfigBean;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.codehaus.plexus.util.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 导航MODule
 *
 */

@Service
public class NaviMoudle extends BaseModule
{

    /**
     * 根据导航层级、名称、创建人模糊匹配进行导航查询
     *
     * @param level1
     * @return
     */
    public List<NaviConfigBean> searchNavi(String level1, String level2,
                                           String level3, String creater, String companyId)
    {
        // level3 and creater become "%...%" patterns, or "" when empty. The level filter is a
        // prefix pattern: level1 "A" with level2 "B" gives "AB%", and level1 alone gives "A%". No
        // level1 gives "" regardless of level2.
        Map<String, String> params = new HashMap<String, String>();
        level3 = StringTools.isEmpty(level3) ? "" : ("%" + level3 + "%");
        creater = StringTools.isEmpty(creater) ? "" : ("%" + creater + "%");

        if (StringUtils.isEmpty(level1))
        {
            params.put("level", "");
        } else if (StringUtils.isEmpty(level2))
        {
            params.put("level", level1 + "%");
        } else
        {
            params.put("level", level1 + level2 + "%");
        }
        params.put("level3", level3);
        params.put("creater", creater);
        params.put("companyId", companyId);

        return getDAO().selectList("NaviMapper.searchNavi", params);
    }

    /**
     * 根据导航的等级，以及在同级中查找
     *
     * @return
     */
    public List<NaviConfigBean> searchLevel(String level, String parentNaviId)
    {
        NaviConfigBean param = new NaviConfigBean();
        // Integer.valueOf throws NumberFormatException for a non-numeric level.
        param.setNaviLevel(Integer.valueOf(level));
        param.setParentNaviId(parentNaviId);
        return getDAO().selectList("NaviMapper.searchLevel", param);
    }

    /**
     * 新增菜单，初始化navicode
     *
     * @param naviBean
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public void addNavi(NaviConfigBean naviBean, UserSessionBean userSessionBean) throws SQLException
    {
        String userId = userSessionBean.getUserID();
        String currentTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
        naviBean.setAdminId(userId);
        naviBean.setAdminTime(currentTime);
        naviBean.setCreateId(userId);
        naviBean.setCreateTime(currentTime);
        // The id is assigned before the code is built, since every code embeds the entry's own id.
        naviBean.setNaviId(createNaviId());

        if (StringTools.isEmpty(naviBean.getParentNaviId()))
        {
            naviBean.setNaviLevel(1);
            // A root code is its id followed by twelve zeros, e.g. id "AAAAAA" gives
            // "AAAAAA000000000000".
            naviBean.setNaviCode(naviBean.getNaviId() + "000000000000");
        } else
        {
            // A parent without a stored code aborts with a NullPointerException, which rolls the
            // transaction back.
            String pNaviCode = (String) getDAO().selectOne("NaviMapper.searchParentForCode", naviBean.getParentNaviId());
            if (StringUtils.isEmpty(pNaviCode))
            {
                // 添加异常
                throw new NullPointerException("导航的父元素的navicode没有找到。");
            }
            int level = naviBean.getNaviLevel();

            // The level comes from the submitted bean, not from the parent. Level 2 keeps the
            // parent's first segment and appends the id plus six zeros, level 3 keeps the first
            // two segments and appends the id, and any other level leaves the code as supplied.
            // E.g. parent "AAAAAA000000000000" with id "BBBBBB" at level 2 gives
            // "AAAAAABBBBBB000000".
            if (level == 2)
            {
                String cNaviCode = pNaviCode.substring(0, 6)
                        + naviBean.getNaviId() + "000000";
                naviBean.setNaviCode(cNaviCode);
            } else if (level == 3)
            {
                String cNaviCode = pNaviCode.substring(0, 12) + naviBean.getNaviId();
                naviBean.setNaviCode(cNaviCode);
            }
        }

        // 新增菜单
        getDAO().insert("NaviMapper.addNavi", naviBean);
    }

    /**
     * 新增菜单
     *
     * @param naviBean
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public void addNavi(NaviConfigBean naviBean, String userId) throws SQLException
    {
        // Unlike the session overload, this one neither assigns an id nor builds a code; it
        // inserts the bean with whatever id and code it already holds.
        String currentTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
        naviBean.setAdminId(userId);
        naviBean.setAdminTime(currentTime);
        naviBean.setCreateId(userId);
        naviBean.setCreateTime(currentTime);

        // 新增菜单
        getDAO().insert("NaviMapper.addNavi", naviBean);
    }

    /**
     * @return 添加导航时分配naviId
     */
    public String createNaviId() throws SQLException
    {
        String naviID = UniqueCodeUtil.queryNaviId(getDAO());
        return naviID;
    }


    /**
     * 修改导航，navicode修改，包括其所有子元素的navicode
     *
     * @param naviBean
     * @param userID
     * @return
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public JSONObject editNavi(NaviConfigBean naviBean, String userID)
    {
        naviBean.setAdminId(userID);
        naviBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
        // The entry is updated first with the submitted values, and the code rewrites below issue
        // further updates on top of that.
        getDAO().update("NaviMapper.editNavi", naviBean);

        // 父元素也修改了，即元素的层级进行了改变
        if (StringUtils.isNotEmpty(naviBean.getParentNaviId()) && Integer.valueOf(3).equals(naviBean.getNaviLevel()))
        {
            // A level-3 entry with a parent takes the parent's first twelve characters plus its
            // own id and is updated a second time.
            String pNaviCode = (String) getDAO().selectOne("NaviMapper.searchParentForCode", naviBean.getParentNaviId());
            naviBean.setNaviCode(pNaviCode.substring(0, 12) + naviBean.getNaviId());
            getDAO().update("NaviMapper.editNavi", naviBean);
        } else if (StringUtils.isNotEmpty(naviBean.getParentNaviId()))
        {
            // 生成查询的naviCode，模糊查询
            String naviCode = naviBean.getNaviCode().substring(0, 12) + "%";
            // 根据naviCode，查询所有当前父元素所有子元素
            List<NaviConfigBean> list = getDAO().selectList("NaviMapper.searchForUpdateCode", naviCode);
            // 将list元素的navicode修改
            for (NaviConfigBean bean : list)
            {
                // For other levels with a parent, every entry whose code starts with this entry's
                // first twelve characters is recoded as the parent id followed by characters 6 to
                // 17 of its old code. E.g. parent id "CCCCCC" and old code "AAAAAABBBBBB000000"
                // give "CCCCCCBBBBBB000000".
                String newNaviCode = naviBean.getParentNaviId()
                        + bean.getNaviCode().substring(6, 18);
                bean.setNaviCode(newNaviCode);
                getDAO().update("NaviMapper.editNavi", bean);
            }
        }

        JSONObject retMsg = new JSONObject();
        retMsg.put("flag", "success");
        return retMsg;
    }

    /**
     * 删除前，先查询当前删除的数据是否包含子元素
     *
     * @param naviBean
     * @return
     */
    @Transactional(rollbackFor =
            {RuntimeException.class, Exception.class})
    public JSONObject deleteNavi(NaviConfigBean naviBean)
    {
        JSONObject retMsg = new JSONObject();
        {
            Integer level = naviBean.getNaviLevel();
            String naviCode = null;

            // The child prefix keeps the first segment for level 1 and the first two for level 2,
            // e.g. "AAAAAA000000000000" at level 1 searches "AAAAAA%".
            if (level == 1)
            {
                naviCode = naviBean.getNaviCode().substring(0, 6) + "%";
            } else if (level == 2)
            {
                naviCode = naviBean.getNaviCode().substring(0, 12) + "%";
            }

            // The count includes the entry itself, so any result other than 1 is reported as
            // having children and nothing is deleted, though the reply still carries "success".
            Integer count = (Integer) getDAO().selectOne("searchForDelete", naviCode);

            // 如果有其他数据，则表示有子菜单
            if (count != 1)
            {
                retMsg.put("flag", "success");
                retMsg.put("isHasChild", true);

                return retMsg;
            }
        }

        // 删除全部
        getDAO().delete("NaviMapper.deleteNavi", naviBean.getNaviId());

        retMsg.put("flag", "success");
        return retMsg;
    }

    public boolean searchForSame(NaviConfigBean naviBean)
    {
        Integer count = (Integer) getDAO().selectOne("NaviMapper.searchForSame", naviBean);
        // Returns true for any count other than 0, i.e. when at least one matching entry exists.
        if (count == 0)
        {
            return false;
        }

        return true;
    }
}
