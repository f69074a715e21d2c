/*
 * Reads and writes company data through the shared DAO from BaseModule, using named mapper
 * statements under "CompanyMapper". Lookups return the mapper result directly. The write methods
 * are each @Transactional with rollback on any Exception, so their several updates commit or roll
 * back together. sendJoinAuthMsg links the steps in order: it withdraws the user's earlier join
 * requests, finds the company's admins, messages them, and then records the new request.
 */
package org.bi.platform.service.sysmanage.module;

import java.sql.SQLException;
import java.util.List;

import org.bi.bace.UserBaceBean;
import org.bi.platform.bean.CompanyBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.sysmanage.bean.CompanyAuthBean;
import org.bi.platform.service.sysmanage.bean.CompanyTypeBean;
import org.bi.util.ManageDBUtil;
import org.bi.util.MsgUtil;
import org.bi.util.StringTools;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业基本信息管理
 *
 */
@Service
public class CompanyModule extends BaseModule
{
    /**
     * 根据企业id查询企业基本信息
     * 
     * @param companyId
     * @return CompanyBean
     */
    public CompanyBean queryCompanyInfo(String companyId)
    {
        // Returns null when no company matches, because the single-row lookup result is passed
        // through unchanged.
        CompanyBean companyInfo = (CompanyBean) this.getDAO().selectOne("CompanyMapper.queryCompanyInfo",
            companyId);
        return companyInfo;
    }
    
    /**
     * 个人账号相关的认证申请信息
     * 
     * @param userID
     * @return List<CompanyAuthBean>
     */
    public List<CompanyAuthBean> haveHandleAuthMsg(String userID)
    {
        List<CompanyAuthBean> authMsgList = this.getDAO().selectList("CompanyMapper.queryUserHandleAuthMsg",
            userID);
        return authMsgList;
    }
    
    /**
     * 判断用户是否在黑名单中
     * 
     * @param companyId
     * @param userID
     * @return boolean
     */
    public boolean userInBlacklist(String companyId, String userID)
    {
        // A UserBean carries both ids so a single parameter object can feed the blacklist
        // statement.
        UserBean userBean = new UserBean();
        userBean.setUserID(userID);
        userBean.setCompanyId(companyId);
        CompanyBean companyInfo = (CompanyBean) this.getDAO().selectOne("CompanyMapper.userInBlacklist",
            userBean);
        // Any returned row counts as blacklisted; no row means not blacklisted.
        if (companyInfo == null)
        {
            return false;
        }
        return true;
    }
    
    /**
     * 保存企业基本信息
     * 
     * @param companyBean
     * @return void
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCompanyInfo(CompanyBean companyBean)
    {
        // 更新企业基本信息
        this.getDAO().update("CompanyMapper.updateCompanyInfo",
            companyBean);
        // 更新部门基本信息
        this.getDAO().update("CompanyMapper.updateDeptInfo",
            companyBean);
        
    }
    
    /**
     * 更新企业相关信息
     * 
     * @param companyBean 
     * @return void
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCompanyFlag(CompanyBean companyBean)
    {
        // 更新管理员之前发送的加入认证信息
        this.getDAO().update("CompanyMapper.updateOtherJoinAuthMsg",
            companyBean.getAdminId());
        
        // 更新企业基本信息
        this.getDAO().update("CompanyMapper.updateCompanyFlag",
            companyBean);
        
        // 更新用户基本信息
        this.getDAO().update("CompanyMapper.updateUserCompanyFlag",
            companyBean);
        
        // 更新用户对应归属部门信息
        this.getDAO().update("CompanyMapper.updateUserDepName",
            companyBean);
        
    }
    
    /**
     * 发送加入企业认证信息
     * 
     * @param companyAuthBean 
     * @return void
     * @throws SQLException 
     */
    @Transactional(rollbackFor = Exception.class)
    public void sendJoinAuthMsg(CompanyAuthBean companyAuthBean) throws SQLException
    {
        // 将之前发送的加入认证信息修改为撤回
        this.getDAO().update("CompanyMapper.updateOtherJoinAuthMsg",
            companyAuthBean.getUserId());
        
       
        // 查询企业管理员
        List<UserBaceBean> adminList = ManageDBUtil.queryCompanyAdmin(companyAuthBean.getCompanyId(), 
                                                                      this.getDAO());
        
        // With no admins to notify, the method returns before saving a message or inserting the
        // join request, though the withdrawal update above has already run.
        if(adminList == null || adminList.size() == 0)
            return;
        
        // Collects the admins' user ids into an array in list order, the form
        // MsgUtil.saveMsgByInfo takes for its recipients.
        String[] acceptUserIdArray = new String[adminList.size()];
        // 获取管理员用户ID
        for(int i = 0; i < adminList.size(); i++)
        {
            acceptUserIdArray[i] = adminList.get(i).getUserId();
        }
        
        // 加入企业消息发送
        String msgTitle = "认证信息";
        String webpath = InitParamUtil.WEB_PATH;
        // The message body is HTML whose link points to the company authentication page under
        // WEB_PATH.
        String sendMsg = "有新用户申请加入企业，请到<a href='"+webpath+"/platform/sysmanage/company/cisaw/manage_cisaw'>认证信息</a>中查看";
        String msgLevel = "1";
        // The applying user is passed as sender, and the message is saved before the join request
        // row is inserted.
        MsgUtil.saveMsgByInfo(msgTitle,
            sendMsg,
            acceptUserIdArray,
            msgLevel,
            companyAuthBean.getUserId(),
            this.getDAO());
        // 信息保存后,在企业信息认证表执行插入操作,向企业管理员发送加入企业的信息
        this.getDAO().insert("CompanyMapper.sendToJoinAuthMsg",
            companyAuthBean);
        
    }

    /**
     * Lists company types, filtered by name only when a name is given.
     */
    public List<CompanyTypeBean> queryCompanyType(String companyTypeName)
    {
        List<CompanyTypeBean> dataList = null;
        // An empty name selects the unfiltered statement, which takes no parameter; otherwise the
        // "Ext" statement receives the name.
        if(StringTools.isEmpty(companyTypeName))
        {
            // The statement and parameter go to SQLHelp.printSql before each query runs.
            SQLHelp.printSql(this.getDAO(), "CompanyMapper.queryCompanyType",companyTypeName);
            dataList = this.getDAO().selectList("CompanyMapper.queryCompanyType");
        }
        else
        {
            SQLHelp.printSql(this.getDAO(), "CompanyMapper.queryCompanyTypeExt",companyTypeName);
            dataList = this.getDAO().selectList("CompanyMapper.queryCompanyTypeExt",companyTypeName);
        }
        
        
        return dataList;
    }
    
    
}
