/*
 * Builds data for the main page through mapper statements run by the inherited DAO: the entry URL
 * of a job, the HTML of the side menu, a user's header image bytes and a company's theme image
 * bytes. querySysMenuList loads the subsystems, all folders and the permitted functions once, then
 * calls the recursive getMenuHTML for each subsystem, using the subsystem id as the root parent
 * id. getMenuHTML returns the HTML together with counts of nested folders and functions, and the
 * caller uses those counts to choose the wrapping markup. getFormatName reads width, height and
 * format of an image through ImageIO and keeps no state.
 */
package org.bi.platform.service.frame.login.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bi.platform.bean.FolderInfoBean;
import org.bi.platform.bean.FuncInfoBean;
import org.bi.platform.bean.SysInfoBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.util.StringTools;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

/**
* 功能描述：主页模块
 */
@Service
public class IndexModule extends BaseModule
{
	/**
	 * 获取作业功能入口URL来源
	 * @param jobId	作业ID
	 * @return 功能入口URL
	 */
	public String queryJobIndexUrl(String jobId) {
		String jobIndexUrl = "";
		FuncInfoBean funcBean = (FuncInfoBean) this.getDAO().selectOne("LoginMapper.queryJobIndexPage", jobId);
		// With no matching function, the configured index page is used when it is non-empty,
		// otherwise the 404 page.
		if (null == funcBean) {
			if (StringTools.isNotEmpty(DynamicParam.INDEX_PAGE_URL))
				jobIndexUrl = DynamicParam.INDEX_PAGE_URL;
			else
				jobIndexUrl = "/404.jsp";
		} else {
			String pageUrl = funcBean.getPageUrl();
			// The lowercase function id becomes an extra path segment placed before any query
			// string, e.g. "/rpt/view?x=1" with id "F01" gives "/rpt/view/f01?x=1", and
			// "/rpt/view" gives "/rpt/view/f01".
			int index = pageUrl.indexOf("?");
			if (index > -1)
				jobIndexUrl = pageUrl.substring(0, index) + "/" + funcBean.getFuncId().toLowerCase() + pageUrl.substring(index);
			else 
				jobIndexUrl = pageUrl + "/" + funcBean.getFuncId().toLowerCase();
		}
		
		return jobIndexUrl;
	}
	
	/**
	 * 合成主界面左侧树
	 * @param jobIds	作业IDs
	 * @param companyFlag	是否参照功能
	 * @return 左侧树模型
	 */
	public List<String> querySysMenuList(String jobIds, String companyFlag) {
		// 查询子系统列表
		List<SysInfoBean> sysList = this.getDAO().selectList("LoginMapper.querySysList", jobIds);
		// 查询功能目录
		List<FolderInfoBean> folderList = this.getDAO().selectList("LoginMapper.queryFolderList");
		// 查询功能
		UserBean userParam = new UserBean();
		// UserBean only carries the job ids and company flag as the parameter object of the
		// function query.
		userParam.setJobIds(jobIds);
		userParam.setCompanyFlag(companyFlag);
		List<FuncInfoBean> funcList = this.getDAO().selectList("LoginMapper.queryFuncList", userParam);
		
		List<String> sysMenuList = new ArrayList<String>();
		StringBuffer sysMenuBuf = new StringBuffer();
		for (int i = 0; i < sysList.size(); i++) {
			SysInfoBean sysBean = sysList.get(i);
			// Passing the subsystem id as parent id means top-level folders and functions must
			// have that id as their parent or folder id.
			JSONObject menuJson = getMenuHTML(sysBean.getSysId(), folderList, funcList);
			String menuHTML = menuJson.getString("menuHTML");
			int lowerFolder = menuJson.getIntValue("lowerFolder");
			int lowerFunc = menuJson.getIntValue("lowerFunc");
			// Subsystems whose tree yields no HTML are left out of the result.
			if (StringTools.isNotEmpty(menuHTML)) {
				// 根据包含情况,调整HTML子系统样式
				if (lowerFolder >= 1 || lowerFunc > 1) {
					String sysName = sysBean.getSysName();
					sysMenuBuf.append("<li class='parent' style='position: relative;'>");
					sysMenuBuf.append("<a data-toggle='dropdown'>");
					sysMenuBuf.append(sysName);
					// 系统下降箭头
					sysMenuBuf.append("<div class='fa fa-caret-down down'></div>");
					sysMenuBuf.append("</a>");
					sysMenuBuf.append("<ul class='dropdown-menu bi-nav-child'>").append(menuHTML).append("</ul>");
					sysMenuBuf.append("</li>");
					sysMenuList.add(sysMenuBuf.toString());
					// The buffer is reused across subsystems, so it is cleared after each entry.
					sysMenuBuf.setLength(0);
				} else {
					sysMenuList.add(menuHTML);
				}
			}
		}
		return sysMenuList;
	}
	
	/**
	 * 合成主界面左侧树排版HTML
	 * @param parentId	父结点ID
	 * @param folderList	功能目录列表
	 * @param funcList	功能列表
	 * @return 排版HTML串
	 */
	private JSONObject getMenuHTML(String parentId, List<FolderInfoBean> folderList, List<FuncInfoBean> funcList) {
		JSONObject retJson = new JSONObject();
		int lowerFolder = 0;
		int lowerFunc = 0;
		// Stays true unless a direct child folder or function carries parentId as its sys id,
		// meaning parentId is the subsystem itself.
		boolean parentIsFolder = true;
		//循环子功能目录
		StringBuffer folderBuf = new StringBuffer();
		for (int i = 0; i < folderList.size(); i++) {
			FolderInfoBean folderBean = folderList.get(i);
			if (parentId.equals(folderBean.getParentId())) {
				// Every direct child folder is counted even if its own HTML turns out empty, while
				// nested counts are added only for non-empty children.
				lowerFolder++;
				if (parentId.equals(folderBean.getSysId()))
					parentIsFolder = false;
				
				// Folder parent links must form a tree; a cycle would recurse without end.
				JSONObject menuJson = getMenuHTML(folderBean.getFolderId(), folderList, funcList);
				String menuHTML = menuJson.getString("menuHTML");
				if (!StringTools.isEmpty(menuHTML)) {
					lowerFolder += menuJson.getIntValue("lowerFolder");
					lowerFunc += menuJson.getIntValue("lowerFunc");
					
					String folderName = folderBean.getFolderName();
					folderBuf.append("<li>");
					folderBuf.append("<div class='nav-list-title'>").append(folderName).append("</div>");
					folderBuf.append(menuHTML);
					folderBuf.append("</li>");
				}
			}
		}
		//循环子功能
		StringBuffer menuBuf = new StringBuffer();
		for (int i = 0; i < funcList.size(); i++) {
			FuncInfoBean funcBean = funcList.get(i);
			if (parentId.equals(funcBean.getFolderId())) {
				lowerFunc++;
				if (parentId.equals(funcBean.getSysId()))
					parentIsFolder = false;
				String funcName = funcBean.getFuncName();
				String pageUrl = funcBean.getPageUrl();
				String icon = funcBean.getIcon();
				// Same id-segment rewriting as in queryJobIndexUrl, giving each menu link the
				// lowercase function id before its query string.
				int tagIndex = pageUrl.indexOf("?");
				if (tagIndex > 0)
					pageUrl = pageUrl.substring(0, tagIndex) + "/" + funcBean.getFuncId().toLowerCase() + pageUrl.substring(tagIndex);
				else 
					pageUrl = pageUrl + "/" + funcBean.getFuncId().toLowerCase();
				
				// An empty target writes the bare attribute "tag"; otherwise the link opens in a
				// new window.
				menuBuf.append("<a ").append(StringTools.isEmpty(funcBean.getFuncTarget()) ? "tag" : "target='_blank'");
				menuBuf.append(" href='").append(InitParamUtil.WEB_PATH).append(pageUrl).append("'>");
				menuBuf.append("<i ");
				if (StringTools.isNotEmpty(icon))
					menuBuf.append("class='").append(icon).append("' ");
				menuBuf.append("style='width: 14px; height: 14px;'>");
				menuBuf.append("</i>");
				menuBuf.append("<span>");
				menuBuf.append(funcName);
				menuBuf.append("</span>");
				menuBuf.append("</a>");
			}
		}
		//有功能目录及无功能直接归属于子系统,或多个功能
		if (parentIsFolder || lowerFolder >= 1 || lowerFunc > 1) {
			if (menuBuf.length() > 0) {
				menuBuf.insert(0, "<div class='nav-list'>");
				menuBuf.append("</div>");
			}
		}
		//无目录,单个功能直接归属于子系统,左侧有缩进效果
		if (!parentIsFolder) {
			if (menuBuf.length() > 0) {
				menuBuf.insert(0, "<li>");
				menuBuf.append("</li>");
			}
		}
		//添加目录
		if (folderBuf.length() > 0)
			menuBuf.insert(0, folderBuf);
		
		// The counts travel with the HTML so parent calls and querySysMenuList can sum them and
		// pick the layout.
		retJson.put("menuHTML", menuBuf.toString());
		retJson.put("lowerFolder", lowerFolder);
		retJson.put("lowerFunc", lowerFunc);
		
		return retJson;
	}
	
	/**
	 * 查询用户头像
	 * @param userID	用户编号
	 * @return 头像byte数组
	 */
	public byte[] queryUserHeaderImg(String userID) {
		UserBean userBean = (UserBean) this.getDAO().selectOne("LoginMapper.queryUserImg", userID);
		// Null when no row matches the user id.
		if (null == userBean)
			return null;
		
		return userBean.getImageByte();
	}
	
	/**
	 * 检测图片格式
	 * @param input	图片内容inputStream,byte数组,byte数组的流,File
	 * @return WIDTH,HEIGHT,FORMAT
	 */
	public Map<String, String> getFormatName(Object input) {
		Map<String, String> map = new HashMap<String, String>();
		ImageInputStream iis = null;  
		try {
			//创建图片输入流
			iis = ImageIO.createImageInputStream(input);
			//获取所有扫描仪读取器:jpeg、gif等
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			// When no reader recognises the data, an empty map is returned; the finally block
			// still closes the stream.
			if (!iter.hasNext()) {
				logger.info("没有找到reader");
				return map;
			}
			//将文件流交于读取
			ImageReader reader = iter.next();
			//接收流
			reader.setInput(iis, true);
			//获取图片格式
			map.put("WIDTH", reader.getWidth(0) + "");
			// Only the first image, index 0, is measured.
			map.put("HEIGHT", reader.getHeight(0) + "");
			map.put("FORMAT", reader.getFormatName());
			reader.dispose();
		} catch(Exception e) {
			// Any failure is logged and the map is returned with whatever keys were already put,
			// possibly none.
			logger.error("error:", e);  
		} finally {
			// The stream is closed on every path that opened it, and a close failure is only
			// logged.
			if (null != iis)
			try {  
				iis.close();  
			} catch (Exception e) {
				logger.error(e.toString());
			}    
		}
		return map;
	}

	/**
	 * 查询主题背景
	 * @param companyId  客户ID
	 * @return 背景图片
	 */
	public byte[] queryTheme(String companyId) {
		UserBean userBean = (UserBean) this.getDAO().selectOne("LoginMapper.queryTheme",companyId);
		// Null when no theme row matches the company id; otherwise the stored image bytes are
		// returned.
		if (null == userBean)
			return null;
		return userBean.getImageByte();
	}
}
