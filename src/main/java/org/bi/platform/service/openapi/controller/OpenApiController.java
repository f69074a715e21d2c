/*
 * Spring MVC endpoints under /platform/openapi for browsing open APIs, looking up dimension values
 * for one parameter, saving an API as a table and marking one invalid. User id and company id
 * always come from the session bean, never from request parameters. The data endpoints hand their
 * work to APIUtil or OpenApiModule and return the result as the response body.
 */
package org.bi.platform.service.openapi.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.ApiBaseInfoBean;
import org.bi.platform.service.openapi.bean.ApiDimBean;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.service.openapi.module.OpenApiModule;
import org.bi.platform.service.openapi.util.APIUtil;
import org.bi.platform.service.resmanage.bean.ClassifyBean;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/platform/openapi")
public class OpenApiController {
    protected Logger logger = LogManager.getLogger(getClass());

    @Autowired
    private OpenApiModule openApiModule;

    /**
     * Copies the ApiCode request parameter into the model under the same key and renders the list
     * view. The funcId path segment is matched but never read.
     */
    @RequestMapping("/openapi-queryone/{funcId}")
    public ModelAndView openApiQueryOne(HttpServletRequest request) {
        String ApiCode = request.getParameter("ApiCode");
        logger.info("openApiQueryOne:" + ApiCode);
        ModelAndView mv = new ModelAndView();
        mv.addObject("ApiCode", ApiCode);
        mv.setViewName("view/platform/openapi/openapi-list");
        return mv;
    }

    /**
     * 逻辑页面
     */
    @RequestMapping("/openapi-list-page/{funcId}")
    public String openApiPage(HttpServletRequest request) {
        return "/view/platform/openapi/openapi-list";
    }

    @RequestMapping("/query-openapi-list/{funcId}")
    @ResponseBody
    public List<ApiBaseInfoBean> queryOpenApiList(HttpServletRequest request, String ApiCode)
            throws IOException {
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(request.getSession());
        logger.info("queryOpenApiList-ApiCode:" + ApiCode);
        // The first argument is passed as null. Only the code filter and the session user's id
        // narrow the query.
        List<ApiBaseInfoBean> listAPI = APIUtil.queryOpenApi(null, ApiCode, userSessionBean.getUserID());
        return listAPI;
    }

    @RequestMapping("/query-dim-info/{funcId}")
    @ResponseBody
    public List<ApiDimBean> queryDimInfo(HttpSession session,
                                         HttpServletRequest request,
                                         String paramInfoStr,
                                         String paramCode,
                                         String apiBaseInfoStr) throws UnsupportedEncodingException{
        /**
         * 1.获得apibace信息
         *   2.获得parm
         *   3.判断类型
         *   4.返回
         *
         */
        paramInfoStr = new String(paramInfoStr.getBytes("ISO-8859-1"), "UTF-8");

        // Both strings are rebuilt by reading their chars as ISO-8859-1 bytes and decoding them as
        // UTF-8. This recovers UTF-8 text that was decoded as Latin-1: one Chinese character sent
        // as three bytes arrives as three chars and comes back as one. A null argument throws
        // here, outside the try, so it is not caught.
        apiBaseInfoStr = new String(apiBaseInfoStr.getBytes("ISO-8859-1"),"UTF-8");

        logger.info("queryDimInfo-paramInfoStr:" + paramInfoStr);
        List<ApiDimBean> listDim = new ArrayList<ApiDimBean>();
        String reqSystem = null;
        try{
            JSONObject object = JSONObject.parseObject(apiBaseInfoStr);
            ApiBaseInfoBean apiBaseInfoBean = new ApiBaseInfoBean();
            // String.valueOf turns a missing key into the text "null", not a Java null.
            apiBaseInfoBean.setApiUrl(String.valueOf(object.get("apiUrl")));
            apiBaseInfoBean.setClientId(String.valueOf(object.get("clientId")));
            apiBaseInfoBean.setPassWord(String.valueOf(object.get("passWord")));
            // sysId wins unless it is absent or its text is empty. For example, {"sysId":"S1"}
            // gives S1, {"sysId":"","reqSystem":"A"} gives A, and neither key gives "null".
            if (null == object.get("sysId")){
                reqSystem = String.valueOf(object.get("reqSystem"));
            }else {
                reqSystem = String.valueOf(object.get("sysId"));
                if(reqSystem.isEmpty()){
                    reqSystem = String.valueOf(object.get("reqSystem"));
                }
            }
            apiBaseInfoBean.setReqSystem(reqSystem);
            apiBaseInfoBean.setIsDes(String.valueOf(object.get("isDes")));
            apiBaseInfoBean.setAccessKey(String.valueOf(object.get("accessKey")));

            List<ParamInfoBean> listParam = JSONObject.parseArray(paramInfoStr, ParamInfoBean.class);
            // The loop does not stop at the first match, so if several entries qualify, the last
            // lookup's result is returned.
            for (ParamInfoBean paramInfo : listParam) {
                if (paramCode.equals(paramInfo.getParamCode())
                        && "2".equals(paramInfo.getParamRuleType())){
                    logger.info("paramInfoStr:" + paramInfo.getParamRuleData());

                    listDim = APIUtil.queryDimInfo(paramInfo,apiBaseInfoBean);
                }
            }

        }catch (Exception e){
            logger.error("error:",e);
        }
        return listDim;
    }


    @RequestMapping("/query-business-type-info/{funcId}")
    @ResponseBody
    public List<ClassifyBean> queryBusinessTypeInfo(HttpServletRequest request){
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(request.getSession());
        String companyId = userSessionBean.getCompanyId();
        return openApiModule.queryBusinessTypeInfo(companyId);
    }

    @RequestMapping("/save-openapi-table/{funcId}")
    @ResponseBody
    public JSONObject saveOpenApiTable(HttpSession session,ApiBaseInfoBean apiBaseInfo,
            String tableName,
            String updateType,
            String updateTime,
            String storageType,
            String businessType,
            String description) throws SQLException{
        JSONObject retMsg = new JSONObject();
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
        String userId = userSessionBean.getUserID();
        String companyId = userSessionBean.getCompanyId();

        // Spring binds apiBaseInfo from the request parameters. An SQLException from the module
        // propagates, so the fixed success flag is sent only when the save returns normally.
        openApiModule.saveOpenApiTable(userId,
                companyId,
                apiBaseInfo,
                tableName,
                updateType,
                updateTime,
                storageType,
                businessType,
                description);
        retMsg.put("resFlag","success");
        return retMsg;
    }

    @RequestMapping("/set-openapi-invalid/{funcId}")
    @ResponseBody
    public JSONObject setOpenApiInvalid(HttpSession session,String serviceApiId){
        JSONObject json = new JSONObject();
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
        String companyId = userSessionBean.getCompanyId();
        // The module's JSON replaces the empty object created above and is returned as is.
        json = openApiModule.setOpenApiInvalid(serviceApiId,companyId);
        return json;
    }
}
