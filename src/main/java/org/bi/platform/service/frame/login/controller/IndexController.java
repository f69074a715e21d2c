/*
 * Serves the entry step after login and the image bytes the pages display. framePage reloads the
 * menu list for the session user's jobs into the session bean and redirects to the index URL of
 * that user's first job. Each of the three image handlers first picks a byte source: a module
 * lookup by a request id or by the session user or company, or a Base64 value cached in Redis
 * under the session user's id plus a suffix. Found bytes are sniffed by module.getFormatName, sent
 * as "image/<format>" and streamed out. When no bytes are found, the handler redirects to a fixed
 * image under RES_PATH.
 */
package org.bi.platform.service.frame.login.controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.service.frame.login.module.IndexModule;
import org.bi.redis.RedisManage;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value="/platform")
public class IndexController extends ModelAndView {
	/**
	 * Streaming errors are only logged, never rethrown, so a failed write can leave the client
	 * with a partial or empty body.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());
	
	@Autowired
	private IndexModule module;
	
	/**
	 * The {funcId} path segment is matched but never read by any handler here.
	 */
	@RequestMapping(value={"/frame/{funcId}"})
	public String framePage(HttpSession session,HttpServletRequest request) {
		// Requires a logged-in session, because the bean is dereferenced right away.
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		String[] jobIdArray = userSessBean.getJobIdArray();
		String companyFlag = userSessBean.getCompanyFlag();
		// The job ids are joined into one string by StringTools.arryToStr, and companyFlag narrows
		// the menu query.
		List<String> sysMenuList = module.querySysMenuList(StringTools.arryToStr(userSessBean.getJobIdArray()),companyFlag);
		userSessBean.setSysMenuList(sysMenuList);
		//为了解决菜单改变后，有session记录还是用原来，主要是修改角色权限等
		//要改变session的属性，才能实现update
		session.setAttribute("__changed__",System.currentTimeMillis());
		//直接跳转到job的对应页面，不进入framePage页面的初始化
		String jobIndexUrl = module.queryJobIndexUrl(jobIdArray[0]);
		// Only the first job id is used, so the array must hold at least one entry; the module's
		// URL is prefixed with "redirect:" to make Spring issue a redirect.
		return "redirect:"+jobIndexUrl;
	}
	
	@RequestMapping(value={"/readUserImg/{funcId}"})
	public void readUserHeaderImg(HttpSession session,HttpServletResponse reponse,String userImgId) {
		byte[] imgByte = null;
		// A non-empty userImgId request parameter takes priority, so any user's image can be read
		// by id; an empty or missing value falls back to the session user's own image.
		if(StringUtils.isNotEmpty(userImgId)) {
			imgByte = module.queryUserHeaderImg(userImgId);
		} else {
			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			imgByte = module.queryUserHeaderImg(userSessBean.getUserID());
		}
        if(null != imgByte) {
    		ByteArrayInputStream bis = new ByteArrayInputStream(imgByte);
    		// The map's "FORMAT" entry becomes the subtype, e.g. "png" gives the content type
    		// "image/png"; the content type must be set before the output stream is written.
    		Map<String,String> imageInfoMap = module.getFormatName(bis);
    		String fileFormat = imageInfoMap.get("FORMAT");
    		reponse.setContentType("image/"+fileFormat);
    		ServletOutputStream sos = null;
    		try {
    			sos = reponse.getOutputStream();
    			sos.write(imgByte);
    			sos.flush();
    		} catch (Exception e) {
    			logger.error("error:",e);
    		} finally {
    			try {
    				if(null != sos) {
    					sos.close();
    				}
    			} catch (Exception e) {
    				logger.error(e.toString());
    			}
    		}
		} else {
			try {
				// With no stored image the client is sent to a default JPEG instead of an empty
				// response.
				reponse.sendRedirect(InitParamUtil.RES_PATH+"/bace/img/default.jpg");
			} catch (Exception e) {
				logger.error(e.toString());
			}
		}
    }
	
	@RequestMapping(value={"/readByteImg/{funcId}"})
    public void readByteImg(HttpSession session, HttpServletResponse reponse, HttpServletRequest request) throws IOException {
        UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
        String tmpStr = null;
        String userFlag = request.getParameter("userFlag");
        String companyFlag = request.getParameter("companyFlag");
        // The flags are checked in order: companyFlag, then userFlag, then neither. For example,
        // user "u1" sending only userFlag reads the key "u1_upload_pic_user".
        if (StringTools.isNotEmpty(companyFlag)){
           tmpStr = RedisManage.get(userSessionBean.getUserID() + "_company_logo");
        } else if(StringTools.isNotEmpty(userFlag)) {
            tmpStr = RedisManage.get(userSessionBean.getUserID() + "_upload_pic_user");
        } else {
            tmpStr = RedisManage.get(userSessionBean.getUserID() + "_upload_pic");
        }
        // no cached image falls through to the default image
        byte[] imgByte = Base64.decodeBase64(null == tmpStr ? null : tmpStr.getBytes());
        if(null != imgByte) {
            ByteArrayInputStream bis = new ByteArrayInputStream(imgByte);
            Map<String,String> imageInfoMap = module.getFormatName(bis);
            String fileFormat = imageInfoMap.get("FORMAT");
            reponse.setContentType("image/"+fileFormat);
            ServletOutputStream sos = null;
            try {
                sos = reponse.getOutputStream();
                sos.write(imgByte);
                sos.flush();
            } catch (Exception e) {
                logger.error("error:",e);
            } finally {
                try {
                    if(null != sos) {
                        sos.close();
                    }
                } catch (Exception e) {
                    logger.error(e.toString());
                }
            }
        } else {
            try {
                reponse.sendRedirect(InitParamUtil.RES_PATH+"/bace/img/default.jpg");
            } catch (Exception e) {
                logger.error(e.toString());
            }
        }
    }

	@RequestMapping(value={"/read-theme/{funcId}"})
	public void readTheme(HttpSession session,HttpServletResponse reponse,String companyId) {
		byte[] imgByte = null;
		// The theme image is looked up by the companyId parameter when given, or otherwise by the
		// session user's company.
		if(StringUtils.isNotEmpty(companyId)) {
			imgByte = module.queryTheme(companyId);
		} else {
			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			imgByte = module.queryTheme(userSessBean.getCompanyId());
        }
        if(null != imgByte) {
    		ByteArrayInputStream bis = new ByteArrayInputStream(imgByte);
    		Map<String,String> imageInfoMap = module.getFormatName(bis);
    		String fileFormat = imageInfoMap.get("FORMAT");
    		reponse.setContentType("image/"+fileFormat);
    		ServletOutputStream sos = null;
    		try {
    			sos = reponse.getOutputStream();
    			sos.write(imgByte);
    			sos.flush();
    		} catch (Exception e) {
    			logger.error("error:",e);
    		} finally {
    			try {
    				if(null != sos) {
    					sos.close();
    				}
    			} catch (Exception e) {
    				logger.error(e.toString());
    			}
    		}
		} else {
			try {
				// This fallback is the system logo PNG, not the default user JPEG.
				reponse.sendRedirect(InitParamUtil.RES_PATH+"/resources/platform/sysmanage/theme/img/system-logo.png");
			} catch (Exception e) {
				logger.error(e.toString());
			}
		}
    }
}
