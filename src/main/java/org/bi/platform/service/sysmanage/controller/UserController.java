/*
 * Serves the logged-in user's own account pages under /platform/sysmanage/user, and every handler
 * that needs the user resolves the id from the session bean returned by SessionInfoUtil. Page
 * handlers load data through UserModule into a ModelAndView and name a JSP-style view. The upload
 * and picture handlers write JSON or a redirect straight to the response. saveUserInfo runs in a
 * transaction that updates the profile and, when asked, crops the uploaded photo. Only when both
 * steps succeed does it copy the new user name into the session.
 */
package org.bi.platform.service.sysmanage.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.sysmanage.module.UserModule;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * 个人用户信息处理类
 *
 */
@Controller
@RequestMapping({"/platform/sysmanage/user"})
public class UserController extends ModelAndView
{
    // 获取日志对象
    private Logger logger = LogManager.getLogger(this.getClass());

    // Injected service that performs all user lookups, image handling and updates for this
    // controller.
    @Autowired
    private UserModule userModule;

    /**
     * 个人用户信息
     * 
     * @return ModelAndView
     */
    @RequestMapping("/info/{funcId}")
    public ModelAndView getUserInfo(HttpSession session,
        HttpServletResponse reponse)
    {
        ModelAndView mv = new ModelAndView();
        // Assumes a logged-in session: the session bean is dereferenced directly to get the user
        // id.
        String userId = SessionInfoUtil.getUserSessBean(session).getUserID();
        UserBean userBean = userModule.queryUserInfoList(userId);
        // 当标识为企业用户 时，页面展示企业部门和职业信息
        if ("1".equals(userBean.getCompanyFlag()))
        {
            // Department name and job list are loaded only for company users (flag "1"), so for
            // other users the view receives no userJobList attribute.
            String depName = userModule.queryUserDepName(userId);
            userBean.setDepName(depName);
            // 查询用户职位信息
            mv.addObject("userJobList", userModule.queryUserJobList(userId));
        }
        mv.addObject("userBean", userBean);
        // The view receives userBean in every case and userJobList only in the company case above.
        mv.setViewName("view/platform/sysmanage/user/user-info");
        return mv;
    }

    /**
     * 个人账息安全
     * 
     * @return ModelAndView
     */
    @RequestMapping("/safety/{funcId}")
    public ModelAndView companyPersonsafety(HttpSession session)
    {
        ModelAndView mv = new ModelAndView();
        mv.setViewName("view/platform/sysmanage/user/user-safety");
        // Phone and email come from the session bean, not from a fresh database read.
        UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
        String mobileNum = userSessBean.getMobileNum();
        String email = userSessBean.getEmail();
        // 模糊处理手机号
        mobileNum = StringTools.fuzzyMobileNO(mobileNum);
        // 将模糊处理后的手机号发送页面
        mv.addObject("mobileNum", mobileNum);
        // 手机是否绑定标识
        mv.addObject("mobileNumFlag", mobileNum != null);
        // 模糊处理Email
        email = StringTools.fuzzyEmail(email);
        // 模糊处理Email放入前台页面
        mv.addObject("email", email);
        // Email是否绑定标识
        mv.addObject("emailFlag", email != null);

        // 判断是否有过户权限
        UserBean userBean = userModule.checkUserInfo(userSessBean.getUserID());
        // Transfer permission requires both the company flag "1" and a jobIds value equal to "A"
        // exactly, not merely containing it.
        if ("1".equals(userBean.getCompanyFlag())
            && "A".equals(userBean.getJobIds()))
        {
            mv.addObject("transAuthFlag", true);
        }
        else
        {
            mv.addObject("transAuthFlag", false);
        }
        // 查询用户IP地址信息
        JSONObject ipAddress = userModule.findIpAddress(userSessBean.getUserID());
        // findIpAddress must return an object whose "ipFlag" entry is a Boolean, because it is
        // cast and unboxed here; the full object goes to the view only when that flag is true.
        if ((Boolean)ipAddress.get("ipFlag"))
        {
            mv.addObject("ipFlag", true);
            mv.addObject("ipAddress", ipAddress);
            
        }
        else
        {
            mv.addObject("ipFlag", false);
        }
        return mv;
    }

    /**
     * 账户信息
     * 
     * @return ModelAndView
     */
    @RequestMapping("/account/{funcId}")
    public ModelAndView account()
    {
        return new ModelAndView("view/platform/sysmanage/user/account-info");
    }

    /**
     * 账户信息
     * 
     * @return ModelAndView
     */
    @RequestMapping("/accountSa/{funcId}")
    public ModelAndView accountInfo()
    {
        return new ModelAndView("view/platform/sysmanage/user/account-sa");
    }
    
    /**
     * 上传个人用户图片
     */
    @RequestMapping("/upload-file/{funcId}")
    public void uploadFile(HttpServletRequest request,
        HttpServletResponse response)
    {
        // The resolver is built per request from the servlet context and is used only to test
        // whether the request is multipart; for any other request nothing is written to the
        // response.
        CommonsMultipartResolver commonsMultipartResolver = new CommonsMultipartResolver(
            request.getSession().getServletContext());
        // 判断文件是否含有文件数据
        if (commonsMultipartResolver.isMultipart(request))
        {
            // 上传保存图片
            JSONObject jsonObject = userModule.saveImage(request);
            // Write failures are only logged, so the client then gets an empty response instead of
            // an error.
            try
            {
                // 将个人用户图片信息前台页面
                response.getWriter().write(jsonObject.toJSONString());
            }
            catch (Exception e)
            {
                logger.error("error:", e);
            }
        }
    }

    /**
     * 获取上传个人用户图片
     */
    @RequestMapping("/get-upload-pic/{funcId}")
    public void getUploadPic(HttpServletRequest request,
        HttpServletResponse response)
    {
        // Both request parameters are passed to the module as received; the module returns the
        // JSON whose "picPath" decides the redirect target.
        String serverFilePath = request.getParameter("serverFilePath");
        String fileName = request.getParameter("fileName");
        JSONObject jsonObject = userModule.getDownLoadPic(request,
            serverFilePath,
            fileName);
        try
        {
            // Redirects to the application base path joined with the returned picPath, for example
            // WEB_PATH "/app" and picPath "/img/a.png" give "/app/img/a.png".
            response.sendRedirect(InitParamUtil.WEB_PATH
                + jsonObject.getString("picPath"));
        }
        catch (Exception e)
        {
            logger.error("error:", e);
        }
    }

    /***
     * 修改个人用户信息
     * <pre>
     * 1.将个人用户基本信息保存到数据库中
     *   1-1.个人用户名保存更改后更新会话中的用户名
     * 2.当用户上传照片时，保存前台传送的坐标信息将图片进行跪切保存
     * </pre>
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param userBean 前台修改后的个人用户信息
     * @param operType 是否切割图片标识，1：切割
     * @return JSONObject
     */
    @RequestMapping(value = "/save-user-info/{funcId}", method = RequestMethod.POST)
    @Transactional(rollbackFor =
    { Exception.class })
    @ResponseBody
    public JSONObject saveUserInfo(HttpServletRequest request,
        HttpServletResponse response,
        UserBean userBean,
        String operType) throws IOException
    {
        // 获取当前会话对象
        HttpSession session = request.getSession();
        JSONObject json = new JSONObject();
        // The user id always comes from the session, overriding any userID bound from the posted
        // form.
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
        // 将当前 登录人信息放入个人用户对象中
        userBean.setUserID(userSessionBean.getUserID());

        // saveFlag becomes true only if the update succeeds and, when cropping is requested, the
        // crop succeeds too.
        boolean saveFlag = false;

        if (userModule.updateUserInfo(userBean))
        {
            // operType "1" requests cropping the uploaded photo with the posted coordinates; any
            // other value, including null, saves the text fields only.
            if ("1".equals(operType))
            {
                if (userModule.cropImage(request, userBean.getUserID()))
                {
                    saveFlag = true;
                }
                else
                {
                    // Marks the surrounding transaction rollback-only so the profile update above
                    // is undone while the method still returns normally with "fail"; this needs
                    // the @Transactional proxy to have opened a transaction.
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                }
            }
            else
            {
                saveFlag = true;
            }
        }
        // The session name changes only after a successful save, so a failed save leaves the page
        // showing the old name.
        if (saveFlag)
        {
            // 用户信息保存后，更新会话中用户名，在页面上显示更新操作
            userSessionBean.setUserName(userBean.getUserName());
            // Stores the current time in milliseconds under "__changed__" to record that the
            // session's user data was just changed.
            session.setAttribute("__changed__", System.currentTimeMillis());
        }
        // The client reads only "flag", which is "succeed" or "fail".
        json.put("flag", saveFlag ? "succeed" : "fail");
        
        return json;
    }
}
