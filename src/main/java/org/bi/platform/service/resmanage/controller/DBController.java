/*
 * Spring MVC controller under /platform/resmanage/db that serves the data-source pages and JSON
 * endpoints for registering data sources, granting users rights on them, and handling packaged
 * file downloads. Most handlers take the user from the session through SessionInfoUtil and pass
 * the work to DBModule; the DACP list instead calls an external service through DataModule and
 * maps its JSON into DBConfigBean objects. The download path runs in order: downFile writes a log
 * row under a new logId and publishes that id through DistributeMessage, ajaxQueryLog reads the
 * row back by id, downloadFile pulls "<logId>.zip" from FTP, HDFS or FastDFS into a per-logId
 * folder and streams it, and deleteDownFile removes the row and the folder. isWithinDir checks
 * every filesystem path built from logId or fileName.
 */
package org.bi.platform.service.resmanage.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.FastDFSBean;
import org.bi.bace.LabelBean;
import org.bi.kafka.logic.DistributeMessage;
import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DBRightBean;
import org.bi.platform.service.resmanage.bean.DownFileBean;
import org.bi.platform.service.resmanage.module.DBModule;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.DateUtil;
import org.bi.util.FTPUtil;
import org.bi.util.FastDFSUtil;
import org.bi.util.FileUtil;
import org.bi.util.HDFSUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.restful.RestfulUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

/**
 * @ClassName: DBController
 * @Description: 数据源与下载文件管理
 */
@Controller
@RequestMapping("/platform/resmanage/db")
public class DBController extends ModelAndView {

	/**
	 * 日志记录器
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	@Autowired
	private DBModule dbModule;

	@Autowired
	private DataModule dataModule;

	/**
	 * Only queryDacpDatabaseList uses this template, passing it to RestfulUtil.
	 */
	@Autowired
	private RestTemplate template;

	/**
	 * @Title: getDBPage 
	 * @Description: 跳转到数据库页面
	 * 为jsp传递开关标识 opType 及需要操作的数据库的id dbId
	 * @return
	 * @return ModelAndView
	 */
	@RequestMapping(value = { "/data-db/{funcId}" })
	public ModelAndView getDBPage(HttpServletRequest request) {
		ModelAndView mv = new ModelAndView();
		// Both values go to the view as they arrive, so they are null when the request omits them.
		String opType = request.getParameter("opType");
		String dbId = request.getParameter("dbId");
		mv.addObject("opType", opType);
		mv.addObject("dbId", dbId);

		List<LabelBean> projectList = new ArrayList<>();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		// Only the project ids in this list become options, each named from projectIdMap; an id
		// missing from the map gets a null name, and a null or empty list leaves projectList
		// empty.
		List<String> pmList = userSessBean.getPmProjectIdList();
		if (null != pmList && !pmList.isEmpty()) {
			Map<String, String> pjMap = userSessBean.getProjectIdMap();
			for (int i = 0; i < pmList.size(); i++) {
				String pmId = pmList.get(i);
				String pmName = pjMap.get(pmId);
				LabelBean labelBean = new LabelBean();
				labelBean.setLabelCode(pmId);
				labelBean.setLabelName(pmName);
				projectList.add(labelBean);
			}
		}
		mv.addObject("projectList", projectList);

		mv.setViewName("view/platform/resmanage/data/data-db");
		return mv;
	}

	/**
	 * @Title: getDataManage 
	 * @Description: 打开数据库管理的主页面
	 * @return
	 * @return ModelAndView
	 */
	@RequestMapping(value = { "/data-manage/{funcId}" })
	public ModelAndView getDataManage(HttpServletRequest request) {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/resmanage/data/data-manage");
		return mv;
	}
	
	/**
	 * @param dbConfigBean
	 * @param type
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @Title: editDB
	 * @Description: 新增/编辑数据库的保存
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/data-db-edit/{funcId}" })
	@ResponseBody
	public JSONObject editDB(DBConfigBean dbConfigBean, String type, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String userId = userSessBean.getUserID();
		// The type value reaches DBModule.editDB unchanged, and that method decides between adding
		// and editing; the session user id goes along as the acting user.
		JSONObject jsonObject = dbModule.editDB(dbConfigBean, type, userId);
		return jsonObject;
	}

	/**
	 * @Title: getDataDownfile 
	 * @Description: 打开文件下载页面
	 * @return
	 * @return ModelAndView
	 */
	@RequestMapping(value = { "/data-downfile/{funcId}" })
	public ModelAndView getDataDownfile(HttpServletRequest request) {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/resmanage/data/data-downfile");
		return mv;
	}
	
	/**
	 * @param request
	 * @return
	 * @Title: queryDBList
	 * @Description: 检查是否已有数据库被注册过
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/data-db-list/{funcId}" })
	@ResponseBody
	public JSONObject queryDBList(HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();

		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		List<DBConfigBean> resList = dbModule.queryDBList(userSessBean);

		// A null or empty result yields only resFlag "fail", with no dbList or companyFlag keys in
		// the response.
		if (null != resList && resList.size() > 0) {
			jsonObject.put("dbList", resList);
			jsonObject.put("companyFlag", userSessBean.getCompanyFlag());
			jsonObject.put("resFlag", "success");
		} else {
			jsonObject.put("resFlag", "fail");
		}

		return jsonObject;
	}

	/**
	 * @param request
	 * @param session
	 * @param dbConfigBean
	 * @param page
	 * @param rows
	 * @param dbName
	 * @param dbType
	 * @return
	 * @throws Exception
	 * @Title: queryDMList
	 * @Description: 查询数据库和文件信息列表
	 * @return List<DBConfigBean>
	 */
	@RequestMapping(value = { "/data-manage-list/{funcId}" })
	@ResponseBody
	public List<DBConfigBean> queryDMList(HttpServletRequest request, HttpSession session, DBConfigBean dbConfigBean,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows, String dbName, String dbType)
			throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());

		// A new bean is built, so the filter holds only the session's company and user plus the
		// dbName and dbType request values; fields bound into the dbConfigBean parameter are not
		// used.
		DBConfigBean dBConfigBean = new DBConfigBean();
		dBConfigBean.setCompanyId(userSessBean.getCompanyId());
		dBConfigBean.setUserID(userSessBean.getUserID());
		dBConfigBean.setDbName(dbName);
		dBConfigBean.setDbType(dbType);

		// page and rows default to 1 and 10 when the request omits them.
		List<DBConfigBean> resList = dbModule.queryDMList(page, rows, dBConfigBean, userSessBean);
		return resList;
	}

	/**
	 * @param dbId
	 * @param request
	 * @param response
	 * @return
	 * @Title: getDBInfo
	 * @Description: 获取某一数据库信息
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/data-db-singleInfo/{funcId}" })
	@ResponseBody
	public JSONObject getDBInfo(String dbId, HttpServletRequest request, HttpServletResponse response) {
		JSONObject jsonObject = new JSONObject();

		DBConfigBean dbInfo = new DBConfigBean();
		List<DBConfigBean> dbList = dbModule.querySingleDB(dbId);
		// When nothing matches, dbInfo stays an empty DBConfigBean, so the response always has a
		// dbInfo key and never a null one.
		if (null != dbList && dbList.size() > 0) {
			dbInfo = dbList.get(0);
		}
		jsonObject.put("dbInfo", dbInfo);

		return jsonObject;
	}
	
	/**
	 * @param dbId
	 * @param interfaceFlag
	 * @param request
	 * @return
	 * @Title: deleteDB
	 * @Description: 删除数据源
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/data-db-delete/{funcId}" })
	@ResponseBody
	public JSONObject deleteDB(String dbId, String interfaceFlag, HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		dbModule.deleteDB(dbId, interfaceFlag);
		// deleteDB returns nothing that is checked, so success is reported whenever the call
		// returns without throwing.
		jsonObject.put("resFlag", "success");
		return jsonObject;
	}

	/**
	 * @Title: getUserSelectPage 
	 * @Description: 用户选择页面
	 * @return
	 * @return ModelAndView
	 */
	@RequestMapping(value = { "/data-user-select/{funcId}" })
	public ModelAndView getUserSelectPage() {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/resmanage/data/user-select");
		return mv;
	}
	
	/**
	 * @param userBean
	 * @param request
	 * @param page
	 * @param rows
	 * @return
	 * @throws Exception
	 * @Title: queryUserList
	 * @Description: 查询不属于此数据库权限的所有人员列表
	 * @return List<UserBean>
	 */
	@RequestMapping(value = { "/query-unright-user/{funcId}" })
	@ResponseBody
	public List<UserBean> queryUserList(UserBean userBean, HttpServletRequest request,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows) throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		String userId = userSessBean.getUserID();

		// Company and user come from the session and replace any values bound from the request, so
		// the unassigned-user query is scoped to the caller's company.
		userBean.setCompanyId(companyId);
		userBean.setUserID(userId);

		List<UserBean> list = dbModule.queryUserList(userBean, page, rows);
		return list;
	}

	/**
	 * @param request
	 * @param dbId
	 * @param page
	 * @param rows
	 * @return
	 * @throws Exception
	 * @Title: queryRightUserList
	 * @Description: 查询已有数据库权限的所有人员列表
	 * @return List<UserBean>
	 */
	@RequestMapping(value = { "/query-right-user/{funcId}" })
	@ResponseBody
	public List<UserBean> queryRightUserList(HttpServletRequest request, String dbId,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows) throws Exception {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();

		// The company comes from the session, while dbId comes from the request.
		List<UserBean> list = dbModule.queryRightUserList(companyId, dbId, page, rows);
		return list;
	}
	
	/**
	 * @param dbRightBean
	 * @param request
	 * @return
	 * @Title: saveUserRight
	 * @Description: 保存为人员分配数据库权限
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/save-user-right/{funcId}" })
	@ResponseBody
	public JSONObject saveUserRight(DBRightBean dbRightBean, HttpServletRequest request) {
		JSONObject json = new JSONObject();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String userId = userSessBean.getUserID();
		// The session user id is passed as the user who makes the grant.
		dbModule.saveUserRight(dbRightBean, userId);
		json.put("resFlag", "success");
		return json;
	}

	/**
	 * @Title: dacpDatabaselistPage
	 * @Description: dacp数据源页面
	 * @return
	 * @return ModelAndView
	 */
	@RequestMapping(value = { "/dacp-database-list-page/{funcId}" })
	public ModelAndView dacpDatabaselistPage() {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/resmanage/data/dacp-database-list");
		return mv;
	}
	
	/**
	 * @param request
	 * @return
	 * @Title: queryDacpDatabaseList 
	 * @Description: 查询dacp平台的数据源列表
	 * @return List<DBConfigBean>
	 */
	@RequestMapping(value = { "/query-dacp-database-list/{funcId}" })
	@ResponseBody
	public List<DBConfigBean> queryDacpDatabaseList(HttpServletRequest request) {
		RestfulUtil.getDBSourceByProject(template, "aa");

		List<DBConfigBean> dacpDatabaseList = new ArrayList<DBConfigBean>();
		
		HashMap<String, String> params = new HashMap<String, String>();
		// The DACP service gets the session user id as its userName parameter.
		params.put("userName", SessionInfoUtil.getUserSessBean(request.getSession()).getUserID());
		logger.info("userName="+SessionInfoUtil.getUserSessBean(request.getSession()).getUserID());
		logger.info("DACP_DB_URL="+DynamicParam.DACP_DB_URL);
		
		// The URL is DACP_DB_URL with "?" appended, and the params map goes to getDacpData
		// alongside it.
		String result = dataModule.getDacpData(DynamicParam.DACP_DB_URL+"?", params);
		
		logger.info("result3="+result);
		
		// An empty reply, a non-zero status or empty content each leave the list empty, and an
		// empty list is returned rather than an error.
		if(StringTools.isNotEmpty(result)) {
			JSONObject resultObj = JSONObject.parseObject(result);
			logger.info("status="+resultObj.getIntValue("status"));
			// getIntValue yields 0 for an absent status as well, so a reply with no status field
			// is handled like a success.
			if(resultObj.getIntValue("status") == 0) {
				String dbArrayStr = resultObj.getString("content");
				logger.info("dbArrayStr"+dbArrayStr);
				if(StringTools.isNotEmpty(dbArrayStr)) {
					// Each array element becomes one DBConfigBean, in array order.
					JSONArray dbArray = JSONArray.parseArray(dbArrayStr);
					DBConfigBean dbConfigBean = null;
					JSONObject dbObj = null;
					for(int i=0; i<dbArray.size(); i++) {
						dbObj = dbArray.getJSONObject(i);
						dbConfigBean = new DBConfigBean();
						dbConfigBean.setDbName(dbObj.getString("dbName"));
						dbConfigBean.setDbDriver(dbObj.getString("driverClassName"));
						dbConfigBean.setDbUser(dbObj.getString("userName"));
						// The password arrives encrypted and is decrypted through DataModule
						// before it is stored in the bean.
						dbConfigBean.setDbPassword(dataModule.getDecryptedValue(dbObj.getString("password")));
						// The DACP alias is stored as dbType, and dbName fills both the name and,
						// below, the description.
						dbConfigBean.setDbType(dbObj.getString("alias"));
						dbConfigBean.setDbUrl(dbObj.getString("url"));
						dbConfigBean.setDbDesc(dbObj.getString("dbName"));
						
						dacpDatabaseList.add(dbConfigBean);
					}
				}
			}
		}

		return dacpDatabaseList;
	}

	/**
	 * @Title: downFile 
	 * @Description: 记录下载文件日志并发送下载消息
	 * @param downFileBean
	 * @param session
	 * @return
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/down-file/{funcId}" })
	@ResponseBody
	public JSONObject downFile(DownFileBean downFileBean, HttpSession session) {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		
		String downType = downFileBean.getDownType();
		
		// Code "4" is rewritten to "7", while "1", "2" and "3" keep their value; any other value,
		// null included, passes through untouched. For example, downType "4" is saved as "7".
		if("1".equals(downType)) {
			 downFileBean.setDownType("1");
		}
		
		if("2".equals(downType)) {
			downFileBean.setDownType("2");
		}
		if("4".equals(downType)) {
		 downFileBean.setDownType("7");
		}
		if("3".equals(downType)) {
			downFileBean.setDownType("3");
		}

		// The "L" plus random UUID id later serves as the remote archive name "<logId>.zip" and as
		// the local download folder name in downloadFile.
		downFileBean.setLogId("L" + UniqueCodeUtil.getRandomUUID());
		// These set the starting state of the job: online (offlineFlag "0"), fileState "1",
		// progress 0, fileType "1", not deleted, with no expiry or description, stamped with the
		// current user and time.
		downFileBean.setOfflineFlag("0");
		downFileBean.setFileState("1");
		downFileBean.setFileProgress(0);
		downFileBean.setFileType("1");
		downFileBean.setDelFlag("0");
		downFileBean.setExpireDate(null);
		downFileBean.setLogDesc(null);
		downFileBean.setAdminID(userSessBean.getUserID());
		downFileBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));

		// The row is written before the id is published, so it already exists when the message
		// goes out; the message carries only the logId.
		String result = dbModule.insertDownFileLog(downFileBean);
		//通知kafka  data表  唯一编码
		LinkedList<String> queue = new LinkedList<String>();
		queue.add(downFileBean.getLogId());
		DistributeMessage distributeMessage = DistributeMessage.getInstance();
		boolean retVal = distributeMessage.sendDataPacket(queue, 60);
		// A failed send is only logged, and the response still returns the insert result and the
		// logId.
		if(!retVal){
			logger.error("发送下载文件消息失败");
		}
		
		JSONObject jsonObject = new JSONObject();

		// flag is the string that insertDownFileLog returned.
		jsonObject.put("flag", result);
		jsonObject.put("logId", downFileBean.getLogId());

		return jsonObject;
	}

	/**
	 * @Title: ajaxQueryLog 
	 * @Description: 按logId查询下载日志
	 * @param request
	 * @param session
	 * @param logId
	 * @return
	 * @throws Exception
	 * @return List<DownFileBean>
	 */
	@RequestMapping(value = { "/ajax-query-log/{funcId}" })
	@ResponseBody
	public List<DownFileBean> ajaxQueryLog(HttpServletRequest request, HttpSession session, String logId)
			throws Exception {
		DownFileBean downFileBean = new DownFileBean();
		// logId is the only filter set, so the query matches by id alone.
		downFileBean.setLogId(logId);  

		List<DownFileBean> downFileBeanList = null;

		downFileBeanList = dbModule.ajaxQueryLog(downFileBean);
		return downFileBeanList;
	}

	/**
		 * @Title: modifyDownloadoffLine 
		 * @Description: 标识下载离线
		 * @param request
		 * @param session
		 * @param logId
		 * @param fileName
		 * @return
		 * @return JSONObject
		 */
	@RequestMapping(value = { "/modify-download/{funcId}" })
	@ResponseBody
	public JSONObject modifyDownloadoffLine(HttpServletRequest request, HttpSession session, String logId,
			String fileName) {
		DownFileBean downFileBean = new DownFileBean();

		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);

		downFileBean.setFileName(fileName);
		downFileBean.setLogId(logId);
		// offlineFlag "1" marks the job offline, and the supplied fileName is stored on the same
		// row.
		downFileBean.setOfflineFlag("1");
		downFileBean.setAdminID(userSessBean.getUserID());
		downFileBean.setAdminTime(DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));

		String result = dbModule.modifyDownloadoffLine(downFileBean);

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("flag", result);

		return jsonObject;
	}
	
	/**
	 * @Title: downloadFile 
	 * @Description: 从文件服务器取得zip文件并输出给前端
	 * @param fileName
	 * @param logId
	 * @param response
	 * @param session
	 * @param request
	 * @return void
	 */
	@RequestMapping(value = { "/download-file/{funcId}" })
	public void downloadFile(String fileName, String logId, HttpServletResponse response, HttpSession session,
			HttpServletRequest request) {
		// retVal starts true, so a file already present locally is streamed without fetching; it
		// also stays true for a FILE_HANDLE_MODE other than 0, 1 or 2, and then opening the
		// missing file throws and the catch sets status 500.
		boolean retVal = true;
		String srcFile = null;
		String dstFile = null;

		try {

			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			String companyId = userSessBean.getCompanyId();

			// The download root is the real path of DATA_BACKSLASH in the servlet context plus
			// "download/".
			String downloadBasePath = request.getSession().getServletContext().getRealPath(DataConstant.DATA_BACKSLASH)
					+ "download/";
			String fileDownLoadPath = downloadBasePath + logId;
			// A logId that resolves outside the root is rejected with an empty response, for
			// example "../x". An empty logId is rejected too, because the path equals the root
			// itself.
			if (!isWithinDir(new File(downloadBasePath), new File(fileDownLoadPath))) {
				logger.error("downloadFile-invalid logId:" + logId);
				return;
			}
			File f = new File(fileDownLoadPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			// 服务器先将重命名zip下载到自己的服务器中，然后转给前端
			fileName += ".zip";
			logger.info("downloadFile-fileName:" + fileName);
			logger.info("downloadFile-logId:" + logId);

			dstFile = fileDownLoadPath + File.separator + fileName;
			logger.info("dstFile：" + dstFile);
			// The file must stay inside this logId's folder. With logId "L1", fileName "../L2/a"
			// gives download/L2/a.zip, which lies under download but not under download/L1, so it
			// is rejected.
			if (!isWithinDir(new File(fileDownLoadPath), new File(dstFile))) {
				logger.error("downloadFile-invalid fileName:" + fileName);
				return;
			}

			f = new File(dstFile);

			// A file already fetched earlier for this logId and name is reused as a local cache.
			if (!f.exists()) {
				FTPUtil fTPUtil = null;
				if (1 == DynamicParam.FILE_HANDLE_MODE) {// FTP
					logger.info("文件下载方式是FTP");
					fTPUtil = new FTPUtil();
					retVal = fTPUtil.login(DynamicParam.FTP_SERVER_IP, DynamicParam.FTP_SERVER_PORT,
							DynamicParam.FTP_SERVER_USER, DynamicParam.FTP_SERVER_PASSWORD);
					if (retVal) {
						// The remote file is named by company and logId,
						// FTP_DIR/companyId/logId.zip, while the local copy uses the caller's
						// fileName.
						srcFile = DynamicParam.FTP_DIR + File.separator + companyId + File.separator + logId + ".zip";
						retVal = fTPUtil.downloadFile(dstFile, srcFile);
					} else {
						// After a failed login the object is set to null so close is skipped, and
						// retVal stays false.
						fTPUtil = null;
					}
					if (fTPUtil != null) {
						fTPUtil.close();
					}
				} else if (0 == DynamicParam.FILE_HANDLE_MODE) {// hdfs
					logger.info("文件下载方式是HDFS");
					// HDFS uses the same company/logId.zip layout under HDFS_DIR.
					srcFile = DynamicParam.HDFS_DIR + File.separator + companyId + File.separator + logId + ".zip";
					retVal = HDFSUtil.downloadFile(false, srcFile, dstFile);
				} else if (2 == DynamicParam.FILE_HANDLE_MODE) {
					logger.info("文件服务器是fastfdfs");
					FastDFSBean fastDFSBean = new FastDFSBean();
					fastDFSBean.setListTrackerServer(DynamicParam.FASTDFS_TRACKER_SERVER);
					fastDFSBean.setConnectTimeout(DynamicParam.FASTDFS_CONNECT_TIMEOUT);
					fastDFSBean.setNetworkTimeout(DynamicParam.FASTDFS_NETWORK_TIMEOUT);
					fastDFSBean.setCharset(DynamicParam.FASTDFS_CHARSET);
					FastDFSUtil fastDFSUtil = new FastDFSUtil();
					retVal = fastDFSUtil.login(fastDFSBean);
					if (retVal) {
						// FastDFS looks the file up by logId alone, with no company path.
						retVal = fastDFSUtil.downloadFile(dstFile, logId);
					} else {
						logger.error("登录fastfdfs失败");
					}

					// close runs whether login succeeded or failed.
					fastDFSUtil.close();
				}
			}

			if (retVal) {
				// 获取文件
				try (FileInputStream fis = new FileInputStream(dstFile)) {
					// The name is URL-encoded for the header, so a space becomes "+".
					fileName = URLEncoder.encode(fileName, "utf-8");
					// The buffer is sized from available() and the file is sent in one write, so
					// the whole file is held in memory.
					byte[] b = new byte[fis.available()];
					fis.read(b);
					response.setCharacterEncoding("utf-8");
					response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "");
					ServletOutputStream out = response.getOutputStream();
					out.write(b);
					out.flush();
					out.close();
					fis.close();
				}
				retVal = true;
			} else {
				logger.error("下载远程：" + srcFile + "失败");
			}
		} catch (Exception e) {
			logger.error("error:", e);
			// The status can be changed only while the response is uncommitted; once bytes have
			// been written, the error is only logged.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * @Title: queryDownFileList 
	 * @Description: 分页查询下载文件列表
	 * @param downFileBean
	 * @param request
	 * @param session
	 * @param page
	 * @param rows
	 * @return
	 * @throws Exception
	 * @return List<DownFileBean>
	 */
	@RequestMapping(value = { "/query-downfile-list/{funcId}" })
	@ResponseBody
	public List<DownFileBean> queryDownFileList(DownFileBean downFileBean, HttpServletRequest request,
			HttpSession session,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows)
			throws Exception {

		String fileName = request.getParameter("fileName");
		// A non-empty name is wrapped for a LIKE match: "abc" becomes "%abc%".
		fileName = StringTools.isEmpty(fileName) ? "" : "%" + fileName + "%";

		DownFileBean paramBean = new DownFileBean();
		paramBean.setFileName(fileName);

		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		// The query receives the request-bound downFileBean and the session bean, with page and
		// rows defaulting to 1 and 10.
		List<DownFileBean> list = dbModule.queryDownFileList(page, rows, userSessBean, downFileBean);
		return list;
	}
	
	/**
	 * @param logId
	 * @param request
	 * @return
	 * @Title: deleteDownFile
	 * @Description: 删除下载文件记录及本地下载目录
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/delete-downfile/{funcId}" })
	@ResponseBody
	public JSONObject deleteDownFile(String logId, HttpServletRequest request) {

		JSONObject jsonObject = new JSONObject();
		// The database row is deleted before the path check and regardless of its outcome.
		dbModule.deleteDownFile(logId);

		// This root is built from InitParamUtil.REAL_WEB_PATH, not from the servlet context as
		// downloadFile builds it.
		String basePath = InitParamUtil.REAL_WEB_PATH + File.separator + "download";
		String path = basePath + File.separator + logId;
		// An empty logId resolves to the root itself and fails the check, so the whole download
		// folder can never be passed for deletion.
		if (isWithinDir(new File(basePath), new File(path))) {
			FileUtil.deletDirs(path, true, 0L);
		} else {
			logger.error("deleteDownFile-invalid logId:" + logId);
		}

		jsonObject.put("resFlag", "success");

		return jsonObject;
	}
	
	/**
	 * @param request
	 * @return
	 * @Title: deleteDownfileList
	 * @Description: 批量删除下载文件
	 * @return JSONObject
	 */
	@RequestMapping(value = { "/delete-downfile-list/{funcId}" })
	@ResponseBody
	public JSONObject deleteDownfileList(HttpServletRequest request) {

		JSONObject jsonObject = new JSONObject();

		// The ids arrive as a repeated parameter named with trailing brackets. When the parameter
		// is missing or empty nothing is deleted, yet delFlag is still "true".
		String[] logIdArray = request.getParameterValues("logIdArray[]");
		if (null != logIdArray && logIdArray.length > 0) {
			dbModule.deleteDownfileList(logIdArray);
		}

		jsonObject.put("delFlag", "true");

		return jsonObject;
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links. The target must then
	 * begin with the base plus a separator: the base itself fails, and a sibling such as
	 * "download2" does not match "download/". An IOException counts as outside.
	 */
	private boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The separator is not added twice when the base already ends with one, as with a
			// filesystem root "/".
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			logger.error("error:", e);
			return false;
		}
	}
	
}
