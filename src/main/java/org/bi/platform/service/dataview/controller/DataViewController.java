/*
 * Spring MVC controller for the real-time analysis pages, mapped under /platform/dataview with a
 * {funcId} path segment on every handler. Each handler that needs the user reads the
 * UserSessionBean from the HTTP session and copies its user or company id onto the request data.
 * Most work is delegated to DataViewModule and AnalysisModule; DataModule and NaviMoudle each
 * serve a single lookup. Page handlers return a ModelAndView with a view path and flags from the
 * company's OpenServiceBean, while @ResponseBody handlers return fastjson objects, beans or lists.
 * The export handlers build PNG, XLSX or PPT content in a temporary file, stream it into the
 * response, delete the file and, for images and slides, write a download log.
 */
package org.bi.platform.service.dataview.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.bi.bace.ApiBaseInfoBean;
import org.bi.bace.EmailBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.dataview.bean.AttrLevelBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.DataInfoBean;
import org.bi.platform.service.dataview.bean.DownLoadLogBean;
import org.bi.platform.service.dataview.bean.ReportInfoBean;
import org.bi.platform.service.dataview.bean.TplInfoBean;
import org.bi.platform.service.dataview.module.DataViewModule;
import org.bi.platform.service.frame.register.bean.OpenServiceBean;
import org.bi.platform.service.myreport.bean.ReportLabelBean;
import org.bi.platform.service.myreport.module.AnalysisModule;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.NaviConfigBean;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.platform.service.resmanage.module.NaviMoudle;
import org.bi.util.DateUtil;
import org.bi.util.EncryptByte;
import org.bi.util.FileUtil;
import org.bi.util.OpenAPIUtil;
import org.bi.util.SendEmail;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.util.excel.ExcelFactory;
import org.bi.util.excel.ExcelUtil;
import org.bi.webbace.bean.TreeParmaBean;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.InitParamUtil;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.ViewDataUitl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 实时分析控制层
 * 
 */
@Controller
@RequestMapping("/platform/dataview")
public class DataViewController extends ModelAndView {

	/**
	 * Logger for the runtime class, used for export errors and for tracing saves and open API
	 * calls.
	 */
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * Main service behind this controller: attribute trees, table and chart queries, report and
	 * level saving, labels, templates, email and download logs.
	 */
	@Autowired
	private DataViewModule module;
	/**
	 * Called only by findData, to list the data sources visible to the session user.
	 */
	@Autowired
	private DataModule dataModule;
	/**
	 * Provides the visit and edit permission checks, visit recording, thumbnail saving, and the
	 * per-company service switches that canCopy returns.
	 */
	@Autowired
	private AnalysisModule analysisModule;
	
	/**
	 * Called only by searchLevel, to fetch child navigation entries.
	 */
	@Autowired
	private NaviMoudle naviMoudle;


	/**
	 * 初始化属性树
	 * 
	 * @param attrBean
	 * @param session
	 * @return
	 */
	@RequestMapping("/initDataAttr/{funcId}")
	@ResponseBody
	public JSONObject getAttrList(DataAttrBean attrBean, HttpSession session) {
		// The admin id is set from the session after Spring binds attrBean, so any adminId sent in
		// the request is overwritten.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String userId = userSession.getUserID();
		attrBean.setAdminId(userId);
		JSONObject attrTree = module.getAttrTree(attrBean);
		return attrTree;
	}

	/**
	 * 查询表格数据
	 * 
	 * @param session
	 * @return
	 */
	@RequestMapping("/viewTableData/{funcId}")
	@ResponseBody
	public JSONObject viewTableData(String dataId, String chartType,
			String dataType, String dimAttrJsonStr, String filterJsonStr,String chartLinkJsonStr,String clickJsonStr, String tabTitle,
			HttpSession session, String containerid, String isViewPage) {
		// Positional call: the four nulls after tabTitle fill the slots that viewTableDetData
		// fills with page, rows, sort and order, so this query is made without those values.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		JSONObject dataJson = module.viewTableData(dataId, chartType, dataType,
				dimAttrJsonStr, filterJsonStr,chartLinkJsonStr,clickJsonStr, companyId, tabTitle,
				null, null, null, null, userId, containerid, isViewPage);
		return dataJson;
	}

	/**
	 * 查询明细表格数据
	 * 
	 * @param dataId
	 * @param chartType
	 * @param dataType
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param page
	 * @param rows
	 * @param sort
	 * @param order
	 * @param session
	 * @param containerid
	 * @param isViewPage
	 * @return
	 */
	@RequestMapping("/viewTableDetData/{funcId}")
	@ResponseBody
	public JSONObject viewTableDetData(String dataId, String chartType,
			String dataType, String dimAttrJsonStr, String filterJsonStr, String chartLinkJsonStr,
			String page, String rows, String sort, String order,
			HttpSession session, String containerid, String isViewPage) {
		// Detail variant of the same module call: clickJsonStr and tabTitle are passed as null,
		// and the paging and sorting values come straight from the request as unparsed strings.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		JSONObject dataJson = module.viewTableData(dataId, chartType, dataType,
				dimAttrJsonStr, filterJsonStr, chartLinkJsonStr, null, companyId, null, page,
				rows, sort, order, userId, containerid, isViewPage);
		return dataJson;
	}

	/**
	 * 表格下钻
	 * 
	 * @param dataId
	 * @param chartType
	 * @param dataType
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param clickJsonStr
	 * @param tabTitle
	 * @param session
	 * @param containerid
	 * @param isViewPage
	 * @return
	 */
	@RequestMapping("/drillTableData/{funcId}")
	@ResponseBody
	public JSONArray drillTableData(String dataId, String chartType,
			String dataType, String dimAttrJsonStr, String filterJsonStr, String chartLinkJsonStr, String clickJsonStr,
			String tabTitle, HttpSession session, String containerid,
			String isViewPage) {
		// Runs the same query as viewTableData with identical arguments; only the shape of the
		// reply differs.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		JSONObject dataJson = module.viewTableData(dataId, chartType, dataType,
				dimAttrJsonStr, filterJsonStr,chartLinkJsonStr, clickJsonStr, companyId, tabTitle,
				null, null, null, null, userId, containerid, isViewPage);
		// Only the 'rows' array is returned; fastjson's getJSONArray gives null when the key is
		// absent, which is then written as an empty body.
		return dataJson.getJSONArray("rows");
	}

	/**
	 * 查询图表数据
	 * 
	 * @param dataId
	 * @param chartType
	 * @param dataType
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param session
	 * @param containerid
	 * @param isViewPage
	 * @return
	 */
	@RequestMapping("/viewChartData/{funcId}")
	@ResponseBody
	public String viewChartData(String dataId, String chartType,
			String dataType, String dimAttrJsonStr, String filterJsonStr, String chartLinkJsonStr,
			HttpSession session, String containerid, String isViewPage) {
		// The module already returns serialized chart data, so this handler passes the string
		// through to the response body unchanged.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		String dataJson = module.viewChartData(dataId, chartType, dataType,
				dimAttrJsonStr, filterJsonStr, chartLinkJsonStr,companyId, userId, containerid, isViewPage);
		return dataJson;
	}

	@RequestMapping("/query-tree-data/{funcId}")
	@ResponseBody
	public JSONObject getTreeData(TreeParmaBean paramBean, HttpSession session) {
		// Company and user ids are set on the bound bean before the lookup, so the tree or area
		// data is filtered for the session user.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		paramBean.setCompanyId(companyId);
		paramBean.setUserId(userId);
		String filterType = paramBean.getFilterType();
		// Filter types "A", "B" and "C" go to the area lookup; any other value, including null,
		// goes to the generic tree lookup.
		if ("A".equals(filterType) || "B".equals(filterType)
				|| "C".equals(filterType)) {
			return ViewDataUitl.getAreaData(paramBean);
		} else {
			return ViewDataUitl.getTreeData(paramBean);
		}

	}

	/**
	 * 报表编辑-初始化
	 * 
	 * @param reportId
	 * @param session
	 * @return
	 */
	@RequestMapping("/queryViewInfo/{funcId}")
	@ResponseBody
	public ReportInfoBean queryViewInfo(String reportId,String appType,
			HttpSession session) {
		// Loads the report for editing with the full session bean, then checks the state of the
		// report's data source.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		ReportInfoBean reportBean = module.queryViewInfo(reportId,appType,
				userSession);
		String dataId = reportBean.getDataId();
		// The int count from dataIsDelete for the report's dataId is stored on the returned bean
		// as DataDeletaFlag.
		int count = module.dataIsDelete(dataId);
		reportBean.setDataDeletaFlag(count);
		return reportBean;
	}

	/**
	 * 保存报表
	 * 
	 * @param reportBean
	 * @param session
	 * @return
	 */
	@RequestMapping("/saveViewInfo/{funcId}")
	@ResponseBody
	public JSONObject saveViewInfo(ReportInfoBean reportBean,
			HttpSession session) {
		// The admin id is taken from the session, overriding any adminId bound from the request.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		reportBean.setAdminId(userSession.getUserID());
		JSONObject jsob = module.saveViewInfo(reportBean);

		// The thumbnail is saved after module.saveViewInfo, using whatever report id and thumbnail
		// URL the bean holds at that point.
		analysisModule.saveImg(reportBean.getReportId(), reportBean.getThumbURL());
		logger.info("saveViewInfo-jsob:" + jsob.toJSONString());
		return jsob;
	}

	@RequestMapping("/saveLevelInfo/{funcId}")
	@ResponseBody
	public JSONObject saveLevelInfo(AttrLevelBean levelBean,
			HttpSession session) {
		// Admin id comes from the session before the level is saved, overriding any bound value.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		levelBean.setAdminId(userSession.getUserID());
		JSONObject jsob = module.saveLevelInfo(levelBean);
		return jsob;
	}

	@RequestMapping("/delLevelInfo/{funcId}")
	@ResponseBody
	public JSONObject delLevelInfo(String levelId) {
		JSONObject jsob = module.delLevelInfo(levelId);
		return jsob;
	}

	/**
	 * 保存报表页面
	 * 
	 * @return
	 */
	@RequestMapping("/saveViewPage/{funcId}")
	public ModelAndView saveViewPage(HttpSession session) {
		// Labels offered in the save dialog are the ones queryLabelList returns for this user id
		// and company id, the same list isOwnLabel checks against.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		List<ReportLabelBean> labelList = module.queryLabelList(
				userSession.getUserID(), userSession.getCompanyId());
		ModelAndView mv = new ModelAndView();
		mv.addObject("list", labelList);
		// 是否开启分享到导航栏
		mv.addObject("isNavyShow", DynamicParam.IS_NAVY_SHOW);
		mv.setViewName("view/platform/dataview/component/save_report");
		return mv;
	}

	/**
	 * 创建层级页面
	 * 
	 * @return
	 */
	@RequestMapping("/saveLevelPage/{funcId}")
	public ModelAndView saveLevelPage() {
		return new ModelAndView("view/platform/dataview/component/save_level");
	}

	/**
	 * 数据来源页面
	 * 
	 * @return
	 */
	@RequestMapping("/dataInfoPage/{funcId}")
	public ModelAndView dataInfoPage() {
		return new ModelAndView("view/platform/dataview/component/data_info");
	}

	@RequestMapping("/chooseDataPage/{funcId}")
	public ModelAndView chooseDataPage() {
		return new ModelAndView("view/platform/dataview/component/choose_data");
	}

	/**
	 * 样式控制
	 * 
	 * @return
	 */
	@RequestMapping("/tpl-page/{funcId}")
	public ModelAndView tplPage() {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/dataview/component/tpl_info");
		return mv;
	}

	/**
	 * 返回实时分析页面
	 * 
	 * @param dataId
	 * @param dataName
	 * @param dataType
	 * @param tplId
	 * @return
	 */
	@RequestMapping("/create/{funcId}")
	public ModelAndView createReport(String dataId, String dataName,
			String dataType, String tplId, HttpSession session) {
		// Echoes the chosen data source and template ids back into the editor page so it can open
		// with them.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		ModelAndView mv = new ModelAndView();
		mv.addObject("dataId", dataId);
		mv.addObject("dataName", dataName);
		mv.addObject("dataType", dataType);
		mv.addObject("tplId", tplId);
		// 水印 是否可复制报表功能
		OpenServiceBean openServiceBean = analysisModule.canCopy(userSession
				.getCompanyId());
		// Watermark and email/export switches are read per company through canCopy and passed to
		// the page.
		mv.addObject("waterFlag", openServiceBean.getOpenWatermark());
		mv.addObject("openEmailFlag", openServiceBean.getOpenEmailFlag());// 邮件功能，导出功能是否打开
		mv.setViewName("view/platform/dataview/index");
		return mv;
	}
	
	/**
	 * 判断邮件功能是否打开
	 * return
	 */
	@RequestMapping("/is-send-email/{funcId}")
	@ResponseBody
	public JSONObject isSendEmail(HttpSession session){
		// Returns only the company's email/export switch, for pages that need to check it after
		// load.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		
		OpenServiceBean openServiceBean = analysisModule.canCopy(userSession
				.getCompanyId());
		JSONObject dataObj = new JSONObject();
		dataObj.put("openEmailFlag", openServiceBean.getOpenEmailFlag());// 邮件功能，导出功能是否打开
		return dataObj;
	}

	/**
	 * 查看报表
	 * 
	 * @param reportId
	 * @param session
	 * @param request
	 * @return
	 */
	@RequestMapping("/view/{funcId}")
	public ModelAndView view(String reportId, String appType, String previewKey,
			HttpSession session, HttpServletRequest request) {

		// Resolves which report to show, checks visit permission unless a valid forward key is
		// given, records the visit and picks the PC or large-screen view.
		ModelAndView mv = new ModelAndView();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		String forwardReportId = request.getParameter("forwardReportId");// id
		String forwardReportKey = request.getParameter("forwardReportKey");// 加密id
		// checkFlag turns false only when forwardReportKey decrypts to exactly forwardReportId,
		// which skips the canVisit check below.
		boolean checkFlag = true;// 权限检验标识
		// Both forward parameters must be non-empty; when they are, reportId is replaced by
		// forwardReportId even if the key does not match, and in that case the normal permission
		// check still runs on the new id.
		if (StringTools.isNotEmpty(forwardReportId)
				&& StringTools.isNotEmpty(forwardReportKey)) {
			// 如果用户传输了相关id信息
			// 后台解密
			String decryptKey = EncryptByte.decrypt(forwardReportKey);
			// 比较相应参数的加密情况是否一致
			if (forwardReportId.equals(decryptKey)) {
				checkFlag = false;
			}
			// 加密一致，则通过权限验证查看权限
			reportId = forwardReportId;
		}
		// A preview key takes precedence over everything else: only previewKey goes into the
		// model, the pc view is used, and no permission check or visit record happens.
		if (StringTools.isNotEmpty(previewKey)) {
			mv.addObject("previewKey", previewKey);
			mv.setViewName("view/platform/dataview/pc");
		} else {

			// A failed canVisit returns the '/501' view before the service flags are read or the
			// visit is recorded.
			if (checkFlag) {
				boolean flag = analysisModule.canVisit(reportId,
						userSessBean.getUserID(), userSessBean.getJobIdArray());
				if (!flag) {
					mv.setViewName("/501");
					return mv;
				}
			}
			// copyFlag, waterFlag, smsCaptcha and openEmailFlag all come from one canCopy lookup
			// on the user's company.
			OpenServiceBean openServiceBean = analysisModule
					.canCopy(userSessBean.getCompanyId());
			// (true:"不可复制"，false:"不显示复制选项")
			mv.addObject("copyFlag", openServiceBean.getDataNoCopy());
			mv.addObject("waterFlag", openServiceBean.getOpenWatermark());
			mv.addObject("smsCaptcha", openServiceBean.getSmsCaptcha());
			mv.addObject("openEmailFlag", openServiceBean.getOpenEmailFlag());// 邮件功能，导出功能是否打开
			// 记录用户的访问
			analysisModule.recordVisit(reportId, userSessBean.getUserID(),
					request);
			// When the caller omits appType, it is read from the stored report, so a link without
			// the parameter still opens the right view.
			if (StringTools.isEmpty(appType)) {
				appType = module.queryReportInfoById(reportId).getAppType();
			}

			// appType "1" gets the large-screen view with isView 1 and returns early; any other
			// value uses the pc view, which also receives the user's mobile number.
			if ("1".equals(appType)) {
				// 大屏
				mv.setViewName("view/platform/dataview/real-time-app");
				mv.addObject("isView", 1);
				mv.addObject("appType", appType);
				mv.addObject("reportId", reportId);
				return mv;
			} else {
				mv.addObject("reportId", reportId);
				mv.addObject("mobileNum",userSessBean.getMobileNum());
				mv.setViewName("view/platform/dataview/pc");
			}
		}
		return mv;
	}
	
	/**
	 * 查看报表
	 * 
	 * @param reportId
	 * @param session
	 * @param request
	 * @return
	 */
	@RequestMapping("/penetrate-show/{funcId}")
	public ModelAndView penetrateShow(String reportId, String appType, String previewKey,
			HttpSession session, HttpServletRequest request) {

		// Same flow as view, except that both the preview and the normal PC case render
		// penetrate-show, and a missing appType is not looked up, so it always falls to
		// penetrate-show.
		ModelAndView mv = new ModelAndView();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		String forwardReportId = request.getParameter("forwardReportId");// id
		String forwardReportKey = request.getParameter("forwardReportKey");// 加密id
		boolean checkFlag = true;// 权限检验标识
		if (StringTools.isNotEmpty(forwardReportId)
				&& StringTools.isNotEmpty(forwardReportKey)) {
			// 如果用户传输了相关id信息
			// 后台解密
			String decryptKey = EncryptByte.decrypt(forwardReportKey);
			// 比较相应参数的加密情况是否一致
			if (forwardReportId.equals(decryptKey)) {
				checkFlag = false;
			}
			// 加密一致，则通过权限验证查看权限
			reportId = forwardReportId;
		}
		// Preview key again bypasses the permission check and visit recording and puts only
		// previewKey in the model.
		if (StringTools.isNotEmpty(previewKey)) {
			mv.addObject("previewKey", previewKey);
			mv.setViewName("view/platform/dataview/penetrate-show");
		} else {
			if (checkFlag) {
				boolean flag = analysisModule.canVisit(reportId,
						userSessBean.getUserID(), userSessBean.getJobIdArray());
				if (!flag) {
					mv.setViewName("/501");
					return mv;
				}
			}
			OpenServiceBean openServiceBean = analysisModule
					.canCopy(userSessBean.getCompanyId());
			// (true:"不可复制"，false:"不显示复制选项")
			mv.addObject("copyFlag", openServiceBean.getDataNoCopy());
			mv.addObject("waterFlag", openServiceBean.getOpenWatermark());
			mv.addObject("smsCaptcha", openServiceBean.getSmsCaptcha());
			mv.addObject("openEmailFlag", openServiceBean.getOpenEmailFlag());// 邮件功能，导出功能是否打开
			// 记录用户的访问
			analysisModule.recordVisit(reportId, userSessBean.getUserID(),
					request);
			// Only an explicit appType "1" reaches the large-screen view here.
			if ("1".equals(appType)) {
				// 大屏
				mv.setViewName("view/platform/dataview/real-time-app");
				mv.addObject("isView", 1);
				mv.addObject("appType", appType);
				mv.addObject("reportId", reportId);
				return mv;
			} else {
				mv.addObject("reportId", reportId);
				mv.addObject("mobileNum",userSessBean.getMobileNum());
				mv.setViewName("view/platform/dataview/penetrate-show");
			}
		}
		return mv;
	}

	/**
	 * 编辑报表
	 * 
	 * @param reportId
	 * @param appType
	 * @param session
	 * @return
	 */
	@RequestMapping("/edit/{funcId}")
	public ModelAndView editReport(String reportId, String appType,
			String chartId, HttpSession session) {
		// Edit permission is checked against the user id and job ids; without it the '/501' view
		// is returned before anything else is loaded.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		boolean flag = analysisModule.canEdit(reportId,
				userSession.getUserID(), userSession.getJobIdArray());
		ModelAndView mv = new ModelAndView();
		if (!flag) {
			mv.setViewName("/501");
			return mv;
		}
		// Large-screen editing returns early with isView 0 and does not receive the company email
		// or watermark flags that the index editor gets.
		if ("1".equals(appType)) {
			// 大屏
			mv.setViewName("view/platform/dataview/real-time-app");
			mv.addObject("reportId", reportId);
			mv.addObject("appType", appType);
			// 实时分析大屏，编辑标识
			mv.addObject("isView", 0);
			return mv;
		}
		// chartId is handed to the editor with the report id, together with the company switches
		// from canCopy.
		OpenServiceBean openServiceBean = analysisModule.canCopy(userSession
				.getCompanyId());
		mv.addObject("openEmailFlag", openServiceBean.getOpenEmailFlag());// 邮件功能，导出功能是否打开
		mv.addObject("waterFlag", openServiceBean.getOpenWatermark());// 报表，水印是否打开
		mv.addObject("reportId", reportId);
		mv.addObject("chartId", chartId);
		mv.setViewName("view/platform/dataview/index");
		return mv;

	}

	@RequestMapping("/findData/{funcId}")
	@ResponseBody
	public JSONObject findData(HttpSession session, String dataName) {
		// Data source listing is scoped by the whole session bean, with dataName passed through as
		// given.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		JSONObject dataObj = dataModule.getAllDataJObj(userSession, dataName);
		return dataObj;
	}

	@RequestMapping("/addNewLabel/{funcId}")
	@ResponseBody
	public JSONObject addNewLabel(HttpSession session, ReportLabelBean labelBean) {
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		// A non-empty labelId names an existing label, so ownership is checked first and {result:
		// fail} is returned without calling the module; an empty labelId goes straight to
		// module.addNewLabel.
		if (StringTools.isNotEmpty(labelBean.getLabelId()) && !isOwnLabel(userSession, labelBean.getLabelId())) {
			JSONObject failObj = new JSONObject();
			failObj.put("result", "fail");
			return failObj;
		}
		JSONObject dataObj = module.addNewLabel(userSession, labelBean);
		return dataObj;
	}

	@RequestMapping("/deleteLabelById/{funcId}")
	@ResponseBody
	public JSONObject deleteLabelById(HttpSession session, String labelId) {
		// Ownership is checked on every delete, so a null or unknown labelId matches no label and
		// yields {result: fail}.
		if (!isOwnLabel(SessionInfoUtil.getUserSessBean(session), labelId)) {
			JSONObject failObj = new JSONObject();
			failObj.put("result", "fail");
			return failObj;
		}

		JSONObject dataObj = module.deleteLabelById(labelId);

		return dataObj;
	}

	// 标签属于其创建人：只能修改、删除本人的标签
	private boolean isOwnLabel(UserSessionBean userSession, String labelId) {
		// Ownership is decided by a linear scan over the full label list for the user and company;
		// it returns true on the first label whose id equals labelId, and false on an empty list.
		for (ReportLabelBean labelBean : module.queryLabelList(userSession.getUserID(), userSession.getCompanyId())) {
			if (labelBean.getLabelId().equals(labelId)) {
				return true;
			}
		}
		return false;
	}

	@RequestMapping("/findLevelListByAttrId/{funcId}")
	@ResponseBody
	public JSONObject findLevelListByAttrId(HttpSession session, String attrId) {
		// The level list is wrapped under 'rows' for the client.
		List<AttrLevelBean> list = module.findLevelListByAttrId(attrId);
		JSONObject object = new JSONObject();
		object.put("rows", list);
		return object;
	}

	/**
	 * 数据来源界面
	 * 
	 * @param dataId
	 * @param session
	 * @return
	 */
	@RequestMapping("/viewDataSrcInfo/{funcId}")
	@ResponseBody
	public DataInfoBean viewDataInfo(String dataId, HttpSession session) {
		// Data source details are fetched for the session user id.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String userId = userSession.getUserID();
		DataInfoBean dataInfo = module.viewDataInfo(dataId, userId);
		return dataInfo;
	}

	@RequestMapping("/preViewDataSrc/{funcId}")
	@ResponseBody
	public JSONObject preViewDataSrc(String dataId, String dataType,
			String page, String pagesize, HttpSession session) {
		// page and pagesize are passed through as unparsed strings along with the session's
		// company and user ids.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		JSONObject dataJson = module.preViewDataSrc(dataId, dataType, page,
				pagesize, companyId, userId);
		return dataJson;
	}

	@RequestMapping("/downImageFile/{funcId}")
	public void downImageFile(String reportId, String fileName,
			String imgBaseStr, HttpServletResponse response,
			HttpSession session) {
		// Turns a base64 data URL into a file download: decodes it into a temp file, copies that
		// to the response, deletes it and logs the download; when decoding or IO fails, a default
		// image is sent instead.
		ServletOutputStream stream = null;
		FileInputStream is = null;
		// reset clears headers and buffered output left from earlier processing before the
		// no-cache and download headers are set.
		response.reset();
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -10);
		response.setContentType("application/x-download");
		// When imgBaseStr is empty, nothing else is written; the response carries only the headers
		// above and no download is logged.
		if (StringTools.isNotEmpty(imgBaseStr)) {

			try {
				// 解析base64图片头部，获取图片后缀
				logger.info("imgBaseStr:" + imgBaseStr);
				// The first comma splits header from payload: 'data:image/jpeg;base64,AAAA' gives
				// header 'data:image/jpeg;base64,' and payload 'AAAA'. With no comma, index is -1,
				// so the payload is the whole string and the header is empty.
				int index = imgBaseStr.indexOf(',');
				String imgStr = imgBaseStr.substring(index + 1);
				String imgInfo = imgBaseStr.substring(0, index + 1);
				// Default extension, kept when the header holds no 'image/<letters>' type.
				String imgSuffix = "png";
				String regex = "image/[a-zA-Z]+";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(imgInfo);
				String tmpSuffix = "";
				// For header 'data:image/jpeg;base64,' the regex matches 'image/jpeg' and
				// substring(6) strips 'image/' to leave 'jpeg'; 'image/svg+xml' stops at the '+'
				// and gives 'svg'.
				if (matcher.find()) {
					tmpSuffix = matcher.group();
				}
				if (StringTools.isNotEmpty(tmpSuffix)) {
					imgSuffix = tmpSuffix.substring(6);
				}
				// 生成
				File dirFile = new File("tempFile");
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				// A random UUID name keeps concurrent downloads from sharing a temp file.
				String filePath = "tempFile/" + UniqueCodeUtil.getRandomUUID()
						+ "." + imgSuffix;
				// The boolean from generateImage chooses between streaming the decoded file and
				// falling back to createImgFail.
				if (FileUtil.generateImage(imgStr, filePath)) {

					// The name is encoded as GBK bytes and re-read as ISO-8859-1, so the raw GBK
					// bytes pass unchanged through the header; the client must read them as GBK
					// for non-ASCII names to show correctly.
					response.setHeader("Content-disposition", "attachment;"
							+ "filename="
							+ new String(fileName.getBytes("gbk"),
									"ISO-8859-1") + "." + imgSuffix);
					File imgFile = new File(filePath);
					stream = response.getOutputStream();
					is = new FileInputStream(imgFile);
					// 8 KB copy buffer; read returns -1 at end of file, which ends the loop.
					byte[] buf = new byte[8192];
					int num = -1;
					// 读取图片
					while ((num = is.read(buf)) > -1) {
						stream.write(buf, 0, num);
					}
					// 写输出文件
					stream.flush();
					// The temp file is removed after the copy and flush; the streams are closed
					// later in the finally block.
					imgFile.delete();
					// 下载log记录
					UserSessionBean userSessBean = SessionInfoUtil
							.getUserSessBean(session);
					// Only this success path logs the download, with the session's IP address and
					// user id and the current time; the fallback image is not logged.
					DownLoadLogBean downLoadLogBean = new DownLoadLogBean();
					downLoadLogBean.setLogId(UniqueCodeUtil.getLogId());
					downLoadLogBean.setReportId(reportId);
					downLoadLogBean.setIpAddress(userSessBean.getIpAddress());
					downLoadLogBean.setAdminId(userSessBean.getUserID());
					downLoadLogBean.setAdminTime(DateUtil.getDateTime());
					module.insertDownLoadLog(downLoadLogBean);
				} else {
					createImgFail(response, session, fileName, stream, is);
				}
			} catch (FileNotFoundException e) {
				// Both catch branches send the default image; an UnsupportedEncodingException from
				// the GBK name conversion is an IOException and lands in the second one.
				logger.error("error:", e);
				createImgFail(response, session, fileName, stream, is);
			} catch (IOException e) {
				logger.error("error:", e);
				createImgFail(response, session, fileName, stream, is);
			} finally {
				// Close failures are ignored, so cleanup never throws out of the handler.
				if (null != stream) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 报表组件导出excel数据
	 * 
	 * @param dataId
	 * @param chartType
	 * @param dataType
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param clickJsonStr
	 * @param tabTitle
	 * @param response
	 * @param request
	 * @param session
	 * @param containerid
	 * @param isViewPage
	 */
	@RequestMapping("/down-table-data/{funcId}")
	public void downloadTableData(String dataId, String chartType,
			String dataType, String dimAttrJsonStr, String filterJsonStr,
			String chartLinkJsonStr, String clickJsonStr, String tabTitle,
			HttpServletResponse response, HttpServletRequest request,
			HttpSession session, String containerid, String isViewPage) {
		// Exports the same data as the on-screen table to XLSX, with one layout for flat detail
		// tables and another for pivot tables with multi-row headers.
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		String companyId = userSession.getCompanyId();
		String userId = userSession.getUserID();
		// 导出表格不做分页
		String rows = "infinite";
		// Both JSON strings arrive URL-encoded and are decoded before the query and the header
		// parsing below; decoding also turns '+' into a space. UTF-8 is always supported, so the
		// catch only logs.
		try {
			dimAttrJsonStr = URLDecoder.decode(dimAttrJsonStr, "UTF-8");
			filterJsonStr = URLDecoder.decode(filterJsonStr, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error("error:", e1);
		}
		// Same argument order as viewTableData, differing only in the rows value.
		JSONObject dataJson = module.viewTableData(dataId, chartType, dataType,
				dimAttrJsonStr, filterJsonStr, chartLinkJsonStr, clickJsonStr, companyId, tabTitle,
				null, rows, null, null, userId, containerid, isViewPage);
		ServletOutputStream stream = null;
		FileInputStream inputStream = null;
		response.reset();
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -10);
		response.setContentType("application/x-download");

		// The download name is fixed as report.xlsx for both branches.
		response.setHeader("Content-disposition", "attachment;" + "filename="
				+ "report.xlsx");
		/* 处理明细表格导出 */
		if ("tableDet".equals(chartType)) {
			// 'tableDet' has flat rows keyed by attribute id and goes through ExcelUtil; other
			// chart types return a pivot structure built by createExcelFile. Temp files go to a
			// temp folder under the web app's real path, with backslashes turned into forward
			// slashes so the appended '/temp/' forms one consistent path.
			String fileDir = request.getSession().getServletContext()
					.getRealPath("");
			fileDir = fileDir.replace("\\", "/");
			fileDir += "/temp/";
			String fileName = UniqueCodeUtil.getRandomUUID() + ".xlsx";
			File excelFile = new File(fileDir, fileName);
			try {
				// 拿到返回数据jsonobject
				// 判断表头和列
				JSONArray rowsArray = dataJson.getJSONArray("rows");
				// When 'rows' is missing or empty, no file is written and the response carries
				// only the headers set above.
				if (rowsArray != null && rowsArray.size() > 0) {
					// Headers come from the decoded dimAttrJsonStr's rowsData: each entry's
					// attrName is the column title and its attrId is the key read from every data
					// row, in the same order.
					JSONObject headerObject = JSON.parseObject(dimAttrJsonStr);
					JSONArray headerArray = headerObject.getJSONArray("rowsData");
					List<String> headNames = new ArrayList<String>();
					List<String> headIds = new ArrayList<String>();
					for (int i = 0; i < headerArray.size(); i++) {
						JSONObject dimJson = headerArray.getJSONObject(i);
						String headName = dimJson.getString("attrName");
						String headId = dimJson.getString("attrId");
						headNames.add(headName);
						headIds.add(headId);
					}
					// One extra row for the header: 3 data rows with 4 attributes give a 4 x 4
					// array with titles in row 0; values missing from a row stay null.
					int rowCount = rowsArray.size() + 1;
					String[][] contens = new String[rowCount][headerArray
							.size()];
					// 设置表头
					for (int i = 0; i < headNames.size(); i++) {
						contens[0][i] = headNames.get(i);
					}
					// 设置内容
					for (int i = 0; i < rowsArray.size(); i++) {
						for (int j = 0; j < headIds.size(); j++) {
							JSONObject rowObject = rowsArray.getJSONObject(i);
							String rowData = rowObject
									.getString(headIds.get(j));
							contens[i + 1][j] = rowData;
						}
					}
					// The directory and an empty file are created before ExcelUtil writes to the
					// same path.
					if (!excelFile.exists()) {
						excelFile.getParentFile().mkdirs();
						excelFile.createNewFile();
					}
					// The filled array is written by the ExcelUtil created for this full path, and
					// the finished file is then streamed back.
					ExcelUtil excelUtil = ExcelFactory.getInstance(fileDir
							+ fileName);
					excelUtil.write(contens);
					inputStream = new FileInputStream(excelFile);
					stream = response.getOutputStream();
					byte[] bytes = new byte[1024];
					int count = 0;
					while ((count = inputStream.read(bytes)) != -1) {
						stream.write(bytes, 0, count);
					}
					stream.flush();
				}
			} catch (Exception e) {
				// Any failure is logged; the response becomes a bare 500 only if nothing is
				// committed yet, since once bytes reach the client the status can no longer
				// change.
				logger.error("error:", e);
				if (!response.isCommitted()) {
					response.reset();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error("error:", e);
					}
				}
				// The temp file is deleted whether the export succeeded or not, after the input
				// stream is closed.
				excelFile.delete();
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						logger.error("error:", e);
					}
				}
			}
		} else {
			// Same temp location and naming as the detail branch.
			String fileDir = request.getSession().getServletContext()
					.getRealPath("");
			fileDir = fileDir.replace("\\", "/");
			fileDir += "/temp/";
			String fileName = UniqueCodeUtil.getRandomUUID() + ".xlsx";
			File excelFile = new File(fileDir, fileName);
			try {
				// 拿到返回数据jsonobject
				// 判断表头和列
				JSONObject dataObject = dataJson.getJSONObject("data");
				// Pivot results nest data rows and footer under 'data', and describe headers with
				// a top-level 'firstColumn' and a 'columns' array of header rows.
				JSONArray rowsArray = dataObject.getJSONArray("rows");
				if (rowsArray != null && rowsArray.size() > 0) {
					List<String> headerTitles = new ArrayList<String>();
					List<String> headerFields = new ArrayList<String>();
					// The first column holds row labels: it becomes sheet column 0 and its field
					// is the first data key, while the header cells from 'columns' start at column
					// 1.
					JSONObject firstColumn = dataJson
							.getJSONObject("firstColumn");// 第一列
					String firstField = firstColumn.getString("field");
					String firstTitle = firstColumn.getString("title");
					headerTitles.add(firstTitle);
					headerFields.add(firstField);
					List<List<String>> excelHeaders = new ArrayList<List<String>>();
					List<String> excelFields = new ArrayList<String>();
					List<List<Integer>> excelColspans = new ArrayList<List<Integer>>();
					// Each entry of 'columns' is one header row; every cell adds its title and
					// colspan, and cells with a non-empty field are leaf columns whose fields, in
					// order, are the data keys for columns 1 onward.
					JSONArray columns = dataJson.getJSONArray("columns");// 表头
					for (int i = 0; i < columns.size(); i++) {
						List<String> columnTitles = new ArrayList<String>();
						List<Integer> colspans = new ArrayList<Integer>();
						JSONArray jsonArray = columns.getJSONArray(i);
						for (int j = 0; j < jsonArray.size(); j++) {
							JSONObject columnInfo = jsonArray.getJSONObject(j);
							String title = columnInfo.getString("title");
							String field = columnInfo.getString("field");
							Integer colspan = columnInfo.getInteger("colspan");
							columnTitles.add(title);
							colspans.add(colspan);
							if (StringUtils.isNotEmpty(field)) {
								excelFields.add(field);
							}
						}
						excelHeaders.add(columnTitles);
						excelColspans.add(colspans);
					}
					// Footer rows are appended to the data rows, so they are written after them in
					// the same sheet.
					JSONArray footerArray = dataObject.getJSONArray("footer");// 底部合计
					rowsArray.addAll(footerArray);
					if (!excelFile.exists()) {
						excelFile.getParentFile().mkdirs();
						excelFile.createNewFile();
					}
					// fileName now holds the full path; createExcelFile writes the workbook there
					// and excelFile reads it back below.
					fileName = fileDir + fileName;
					// headerFields becomes [firstField, leaf fields...], matching sheet columns 0
					// to n for the data rows.
					headerFields.addAll(excelFields);
					createExcelFile(headerTitles, headerFields, excelHeaders,
							excelColspans, fileName, rowsArray, response);
					inputStream = new FileInputStream(excelFile);
					stream = response.getOutputStream();
					byte[] bytes = new byte[1024];
					int count = 0;
					while ((count = inputStream.read(bytes)) != -1) {
						stream.write(bytes, 0, count);
					}
					stream.flush();
				}
			} catch (Exception e) {
				logger.error("error:", e);
				if (!response.isCommitted()) {
					response.reset();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error("error:", e);
					}
				}
				excelFile.delete();
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						logger.error("error:", e);
					}
				}
			}
		}

	}

	/**
	 * 组装excel文件
	 * 
	 * @param titleHeader
	 * @param fieldHeader
	 * @param excelHeaders
	 * @param excelColspans
	 * @param fileName
	 * @param excelData
	 * @param response
	 */
	private void createExcelFile(List<String> titleHeader,
			List<String> fieldHeader, List<List<String>> excelHeaders,
			List<List<Integer>> excelColspans, String fileName,
			JSONArray excelData, HttpServletResponse response) {
		// Builds a streaming XLSX in three passes: merged regions for the header area, then the
		// title rows, then one sheet row per data object; the workbook is written to fileName, and
		// any failure is logged and rethrown as RuntimeException so the caller can answer with a
		// 500.
		Sheet sheet = null;
		SXSSFWorkbook book = null;
		OutputStream outputStream = null;
		Row row = null;
		Cell cell = null;
		CellRangeAddress cra = null;
		try {
			book = new SXSSFWorkbook();
			SXSSFSheet sheet1 = book.createSheet("sheet-1");
			// With more than one header row, each titleHeader column is merged vertically over all
			// header rows; with 2 header rows, column 0 spans rows 0 to 1. With one header row
			// nothing is merged here.
			for (int i = 0; excelHeaders.size() > 1 && i < titleHeader.size(); i++) {
				cra = new CellRangeAddress(0, excelHeaders.size() - 1, i, i);
				// 在sheet里增加合并单元格
				sheet1.addMergedRegion(cra);
			}
			for (int i = 0; i < excelHeaders.size(); i++) {
				// firstCol and lastCol count columns already covered in this header row, not
				// counting column 0; a cell with colspan n spans sheet columns 1+firstCol to
				// lastCol. Colspans [2,1,3] give merges 1-2 and 4-6, and the single cell at column
				// 3 is not merged.
				int firstCol = 0;// 合并开始单元格序列
				int lastCol = 0;// 合并结束单元格序列
				List<String> excelHeader = excelHeaders.get(i);
				List<Integer> excelColspan = excelColspans.get(i);
				for (int j = 0; j < excelHeader.size(); j++) {
					int colspan = excelColspan.get(j);
					lastCol += colspan;
					if (colspan > 1) {
						cra = new CellRangeAddress(i, i, 1 + firstCol, lastCol);
						// 在sheet里增加合并单元格
						sheet1.addMergedRegion(cra);
					}
					firstCol += colspan;
				}
			}
			// One centred style is created and shared by every header cell.
			XSSFCellStyle style = (XSSFCellStyle) book.createCellStyle();
			style.setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER);// 居中
			// Row 0 is created here for the first-column titles and reused by the next loop for
			// header row 0, so both sets of cells sit on the same sheet row.
			row = sheet1.createRow(0);
			for (int i = 0; i < titleHeader.size(); i++) {
				String title = titleHeader.get(i);
				cell = row.createCell(i);
				cell.setCellValue(title);
				cell.setCellStyle(style);
				// POI widths are in 1/256ths of a character: byte length x 2 x 256, so a 4-byte
				// title gives 2048 units. getBytes uses the platform default charset, so widths
				// for non-ASCII titles depend on it.
				sheet1.setColumnWidth(i, title.getBytes().length * 2 * 256);// 设置列宽
			}
			for (int i = 0; i < excelHeaders.size(); i++) {
				List<String> excelHeader = excelHeaders.get(i);
				List<Integer> excelColspan = excelColspans.get(i);
				int cellCount = 0;
				// Rows after 0 are created fresh; row 0 already exists from the title loop.
				if (i > 0) {
					row = sheet1.createRow(i);
				}
				for (int j = 0; j < excelHeader.size(); j++) {
					int colspan = excelColspan.get(j);
					String header = excelHeader.get(j);
					// Each title goes in the first column of its span, at 1 + cellCount; with
					// colspans [2,1,3] the titles land in columns 1, 3 and 4, matching the merges
					// above.
					cell = row.createCell(1 + cellCount);
					cell.setCellValue(header);
					cell.setCellStyle(style);
					sheet1.setColumnWidth(1 + cellCount,
							header.getBytes().length * 2 * 256);// 设置列宽
					cellCount += colspan;
				}
			}
			if (excelData != null && excelData.size() > 0) {
				for (int i = 0; i < excelData.size(); i++) {
					// Data rows start right after the header rows, so with 2 header rows the first
					// data row is sheet row 2, footer rows included at the end.
					row = sheet1.createRow(excelHeaders.size() + i);
					JSONObject rowData = excelData.getJSONObject(i);
					for (int j = 0; j < fieldHeader.size(); j++) {
						cell = row.createCell(j);
						String textValue = rowData.getString(fieldHeader.get(j));
						if (null == textValue) continue;// 交叉表中没有数据的单元格留空
						// Only unsigned decimals such as '12' or '3.50' become numeric cells;
						// '-5', '1e3' or '1,000' stay text.
						Pattern pattern = Pattern.compile("^\\d+(\\.\\d+)?$"); // 判断是否为数字的正则表达式
						Matcher matcher = pattern.matcher(textValue);
						if (matcher.matches()) {
							// 是数字当作double处理
							cell.setCellValue(Double.parseDouble(textValue));
						} else {
							cell.setCellValue(textValue);
						}
					}
				}
			}
			// The caller has already created an empty file at this path, and writing replaces it.
			File excelFile = new File(fileName);
			outputStream = new FileOutputStream(excelFile);
			book.write(outputStream);
			outputStream.flush();
		} catch (Exception e) {
			logger.error("error:", e);
			// Wrapping lets the checked failure leave this void method and reach the caller's
			// catch-all.
			throw new RuntimeException(e);
		} finally {
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (Exception e) {
					logger.error("error:", e);
				}
				outputStream = null;
			}
			if (null != book) {
				try {
					book.close();
				} catch (Exception e) {
					logger.error("error:", e);
				}
				book = null;
			}
		}
	}

	/**
	 * 生成图片失败，返回默认图片
	 * 
	 * @param response
	 * @param session
	 * @param fileName
	 * @param ops
	 * @param is
	 */
	private void createImgFail(HttpServletResponse response,
			HttpSession session, String fileName, OutputStream ops,
			FileInputStream is) {
		// Fallback for downImageFile: sends upload/creat_fail.png from the web app root as
		// '<fileName>.png', writing to the response's output stream and closing only the input
		// stream opened here; IO errors are logged and otherwise ignored.
		try {
			response.setHeader("Content-disposition", "attachment;" + "filename="
					+ fileName + ".png");
			String filePath = session.getServletContext().getRealPath("/")
					+ "/upload/creat_fail.png";
			File imgFile = new File(filePath);
			ServletOutputStream outputStream = response.getOutputStream();
			is = new FileInputStream(imgFile);
			byte[] buf = new byte[8192];
			int num = -1;
			// 读取图片
			while ((num = is.read(buf)) > -1) {
				outputStream.write(buf, 0, num);
			}
			// 写输出文件
			outputStream.flush();
		} catch (FileNotFoundException e) {
			logger.error("error:", e);
		} catch (IOException e) {
			logger.error("error:", e);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 下载PPT
	 */
	@RequestMapping("/download-ppt-file/{funcId}")
	private void downPPTFile(String reportId, String fileName, String pptStr,
			HttpServletResponse response,HttpSession session) throws Exception {
		// 获得所有图片的字符串数据（分割后数组，每一项都是一个图片字符串）
		String[] arr = pptStr.split("&&");
		// 去掉图片数组头部
		arr = handleArr(arr);
		// 创建ppt
		XMLSlideShow ppt = new XMLSlideShow();
		// 设置大小
		ppt.setPageSize(new Dimension(800, 450));
		// 为图片新建页面
		XSLFSlideMaster master = ppt.getSlideMasters().get(0);
		// 遍历图片编码数组，生成PPT
		for (int i = 0; i < arr.length; i++) {
			// PPT页面
			XSLFSlideLayout layout = master.getLayout(SlideLayout.BLANK);
			// pptStr is split on '&&' and handleArr strips each entry's data-URL header before
			// this loop; each remaining base64 string gets its own blank-layout slide on the 800 x
			// 450 page.
			XSLFSlide slide = ppt.createSlide(layout);
			// The decoded bytes are always registered as PNG, whatever type the stripped header
			// named.
			byte[] pictureData = Base64.decodeBase64(arr[i].getBytes());
			XSLFPictureData pd = ppt.addPicture(pictureData,
					PictureData.PictureType.PNG);
			XSLFPictureShape pic = slide.createPicture(pd);
			// 调整图片大小，位置
			double imgWidth = pic.getAnchor().getWidth();
			// The picture's initial anchor size is the starting point for fitting it to the page.
			double imgHeight = pic.getAnchor().getHeight();
			double pptWidth = ppt.getPageSize().width;
			double pptHeight = ppt.getPageSize().height;
			// 页面四周留白
			double padding = 20;
			// 页面位置
			int X = 0;
			int Y = 0;
			// 默认图片size与原size相同
			int width = (int) imgWidth;
			// Fitting runs in two passes, width then height. A 1600 x 600 image is wider than 800,
			// so width becomes 800 - 40 = 760 and height 760 x 600 / 1600 = 285; that fits under
			// 450, so it is centred at X = 20, Y = 82.
			int height = (int) imgHeight;
			// 若图片宽度过大，设置图片位置，缩放图片size
			if (imgWidth > pptWidth) {
				// Padding is applied only on the side that overflows; an image that already fits
				// keeps its own size.
				width = (int) (pptWidth - padding * 2);
				height = (int) (width * imgHeight / imgWidth);
			}
			// 若图片高度过大，设置图片位置，缩放图片size
			if (height > pptHeight) {
				// Checks the possibly scaled height: a 400 x 900 image gets height 450 - 40 = 410
				// and width 410 x 400 / 900 = 182.
				height = (int) (pptHeight - padding * 2);
				width = (int) (height * imgWidth / imgHeight);
			}
			// 计算位置
			X = (int) (pptWidth - width) / 2;
			// The cast applies to the difference before the integer division, so centring drops
			// any half point, e.g. (450 - 285) / 2 = 82.
			Y = (int) (pptHeight - height) / 2;
			pic.setAnchor(new Rectangle2D.Float(X, Y, width, height));
		}
		OutputStream ops = null;
		FileInputStream is = null;
		// Download headers are set before the deck is written; Content-disposition is added only
		// after ppt.write succeeds.
		response.reset();
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -10);
		response.setContentType("application/x-download");
		String imgSuffix = "ppt";
		// 生成
		File dirFile = new File("tempFile");
		// Same relative tempFile folder as downImageFile, resolved against the working directory.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		String filePath = "tempFile/" + UniqueCodeUtil.getRandomUUID() + "."
				+ imgSuffix;
		File pptFile = new File(filePath);
		FileOutputStream out = null;
		// There is no catch, so a failure while writing or copying propagates out of the handler
		// after the finally block runs.
		try {
			out = new FileOutputStream(filePath);
			ppt.write(out);

			response.setHeader("Content-disposition", "attachment;" + "filename="
					+ new String(fileName.getBytes("gbk"), "ISO-8859-1") + "."
					+ imgSuffix);
			// 得到输出流
			ServletOutputStream outputStream = response.getOutputStream();
			is = new FileInputStream(pptFile);
			byte[] buf = new byte[8192];
			int num = -1;
			// 读取文件
			while ((num = is.read(buf)) > -1) {
				outputStream.write(buf, 0, num);
			}
			// 写输出文件
			outputStream.flush();
		} finally {
			// Cleanup closes both streams, deletes the temp file and closes the slideshow whether
			// or not the export succeeded.
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			pptFile.delete();
			ppt.close();
		}
		// 下载记录
		UserSessionBean userSessBean = SessionInfoUtil
				.getUserSessBean(session);
		// The download is logged only after the try block completes without an exception, so
		// failed exports leave no log entry.
		DownLoadLogBean downLoadLogBean = new DownLoadLogBean();
		downLoadLogBean.setLogId(UniqueCodeUtil.getLogId());
		downLoadLogBean.setReportId(reportId);
		downLoadLogBean.setIpAddress(userSessBean.getIpAddress());
		downLoadLogBean.setAdminId(userSessBean.getUserID());
		downLoadLogBean.setAdminTime(DateUtil.getDateTime());
		module.insertDownLoadLog(downLoadLogBean);
	}

	/**
	 * 
	 * 将数组头部json去掉，数组中只留下base64编码
	 * 
	 * @param arr
	 * @return
	 */
	private static String[] handleArr(String[] arr) {
		// Strips everything up to and including the first comma of each entry, in place, and
		// returns the same array; 'data:image/png;base64,AAAA' becomes 'AAAA', and an entry with
		// no comma is kept whole because indexOf returns -1.
		for (int i = 0; i < arr.length; i++) {
			arr[i] = arr[i].substring(arr[i].indexOf(",") + 1);
		}
		return arr;
	}

	/**
	 * 保存模板
	 * 
	 * @param tplBean
	 * @param session
	 * @return
	 */
	@RequestMapping("/save-tpl/{funcId}")
	@ResponseBody
	public JSONObject saveTpl(TplInfoBean tplBean, HttpSession session) {
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		// The module's int result goes back to the client as 'flag' without interpretation here.
		int i = module.saveTpl(tplBean, userSession);
		JSONObject json = new JSONObject();
		json.put("flag", i);
		return json;
	}

	/**
	 * 查询模板
	 * 
	 * @param tplBean
	 * @param session
	 * @return
	 */
	@RequestMapping("/query-tpl/{funcId}")
	@ResponseBody
	public List<TplInfoBean> queryTpl(TplInfoBean tplBean,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows,
			HttpSession session) {
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		// createId is forced to the session user before either query runs.
		tplBean.setCreateId(userSession.getUserID());
		String [] jobIdArray = userSession.getJobIdArray();
		List<String> jobIdList = Arrays.asList(jobIdArray);
		
		List<TplInfoBean> list = null;

		// A user holding job id "A" gets queryTplSuper with the session company id set; everyone
		// else gets queryTpl with only the createId set above.
		if(jobIdList.contains("A")){
			/*超级管理员*/
			tplBean.setCompanyId(userSession.getCompanyId());
			list = module.queryTplSuper(tplBean, page, rows);
		}else{
			list = module.queryTpl(tplBean, page, rows);
		}
		
		return list;
	}

	/**
	 * 根据模板id查询模板配置数据
	 * 
	 * @param tplBean
	 * @return
	 */
	@RequestMapping("/queryTplConfigById/{funcId}")
	@ResponseBody
	public JSONObject queryTplConfigById(TplInfoBean tplBean) {
		JSONObject json = new JSONObject();
		String tplConfig = module.queryTplConfigById(tplBean);
		json.put("tplConfig", tplConfig);
		return json;
	}

	/**
	 * 跳转到邮件推送界面
	 * 
	 * @param img
	 * @return
	 */
	@RequestMapping("/to-email/{funcId}")
	public ModelAndView toEmail(String reportId, String img) {
		ModelAndView mv = new ModelAndView();
		org.bi.platform.service.dataview.bean.ReportInfoBean rep = module
				.getImg(reportId);
		// If no report is found, the email page still renders, just without img, title, desc or
		// reportId.
		if (rep != null) {
			mv.addObject("img", img);
			mv.addObject("title", rep.getReportName());
			mv.addObject("desc", rep.getReportDesc());
			mv.addObject("reportId", reportId);
		}

		mv.setViewName("view/platform/dataview/component/email");
		return mv;
	}

	/**
	 * 发邮件
	 * 
	 * @param theme
	 * @param emailAddress
	 * @param img
	 * @param content
	 * @param reportId
	 * @param session
	 * @return
	 */
	@RequestMapping("/send-email/{funcId}")
	@ResponseBody
	public JSONObject sendEmail(String theme, String emailAddress, String img,
			String content, String reportId, HttpSession session) {
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		JSONObject json = new JSONObject();
		EmailBean emailBean = new EmailBean();
		// Server and sender credentials come from DynamicParam; only subject, body and attachment
		// vary per request.
		emailBean.setEmailSmpt(DynamicParam.EMAIL_SMPT);// 邮箱服务器
		emailBean.setFromAddress(DynamicParam.EMAIL_FROM_ADDRESS);// 发件人邮箱
		emailBean.setSendLoginName(DynamicParam.EMAIL_SEND_LOGIN_NAME);// 邮箱登录用户名
		emailBean.setSendLoginPwd(DynamicParam.EMAIL_SEND_LOGIN_PWD);// 邮箱密码
		emailBean.setEmailSubject(theme);// 邮箱主题
		// Newlines become <br/> so line breaks show when the body is rendered as HTML, and the
		// sender's user name is appended as a closing line.
		content = content.replaceAll("\n", "<br/>");
		content += "<br/><br/>本邮件由" + userSession.getUserName() + "推送";
		emailBean.setEmailBody(content);// 邮件正文
		// The attachment is decoded to a random-named PNG in the web app root and deleted once
		// every recipient has been sent to.
		String path = session.getServletContext().getRealPath("/")
				+ UniqueCodeUtil.getRandomUUID() + ".png";
		// Same comma split as downImageFile: everything after the first comma is the base64
		// payload.
		int index = img.indexOf(',');
		String imgStr = img.substring(index + 1);
		// If decoding fails, the email is still sent, only without the attachment.
		if (FileUtil.generateImage(imgStr, path)) {
			emailBean.setFileAffixPath(path);// 邮件报表图片路径
			emailBean.setFileAffixName(theme + ".png");// 邮件报表图片名称
		}
		// Addresses are comma separated; the same bean is reused with one sendEmail call per
		// address, so each recipient gets a separate message.
		String[] arr = emailAddress.split(",");
		for (int i = 0; i < arr.length; i++) {
			emailBean.setSendToAddress(arr[i]);// 收件人邮箱
			SendEmail.sendEmail(emailBean);
		}
		File f1 = new File(path);
		f1.delete();
		// One log row covers all recipients, with commas turned into semicolons, stamped in
		// yyyy-MM-dd HH:mm:ss format.
		module.addEmailLog(UniqueCodeUtil.getRandomUUID(), reportId,
				emailAddress.replaceAll(",", ";"), userSession.getUserID(),
				DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		json.put("flag", 0);
		return json;
	}

	@RequestMapping("/count-email/{funcId}")
	@ResponseBody
	public JSONObject countEmail(String reportId) throws IOException {
		JSONObject json = new JSONObject();
		// Email and download counts for one report are returned together.
		int emailCount = module.countEmail(reportId);
		int downLoadCount = module.countDownLoad(reportId);
		json.put("emailCount", emailCount);
		json.put("downLoadCount", downLoadCount);
		return json;
	}

	/**
	 * 返回设置全局数据框
	 * 
	 * @return
	 */
	@RequestMapping("/set-global-filter/{funcId}")
	public ModelAndView setGlobalFilterPage(HttpServletRequest request) {
		ModelAndView mv = new ModelAndView();
		// type is passed to the page unchanged.
		String type = request.getParameter("type");
		mv.addObject("type", type);
		mv.setViewName("view/platform/dataview/component/global-filter");
		return mv;
	}

	/**
	 * 获取联动选中数据对应的列
	 * 
	 * @return
	 */
	@RequestMapping("/get-column-info/{funcId}")
	@ResponseBody
	public JSONObject getColumnInfo(String dataIds){
		JSONObject json = new JSONObject();
		List<AttrConfigBean> list = module.getColumnInfo(dataIds);
		// resFlag is 'fail' for a null or empty list and 'success' otherwise; attrList is present
		// only on success.
		if(list != null && list.size() >0){
			json.put("resFlag", "success");
			json.put("attrList", list);
		}else{
			json.put("resFlag", "fail");
		}
		return json;
	}
	@RequestMapping("/get-chart-link/{funcId}")
	@ResponseBody
	public JSONObject getChartLink(String linkJsonStr){
		JSONObject json = new JSONObject();
		// The link description is handed to the module, and the chart ids it returns go back under
		// 'chartIds'.
		List<String> chartIds = module.getChartLink(linkJsonStr);
		json.put("chartIds", chartIds);
		return json;
	}
	
	/**
	 * 获取链接设置界面
	 * @return
	 */
	@RequestMapping("/url-setting/{funcId}")
	public ModelAndView urlSetting(){
		ModelAndView modelAndView = new ModelAndView();
		// Limits for navigation and info links come from InitParamUtil.
		modelAndView.addObject("urlNavNum", InitParamUtil.URL_NAVIGATION_NUM);
		modelAndView.addObject("urlInfoNum",InitParamUtil.URL_INFO_NUM);
		modelAndView.setViewName("view/platform/dataview/component/url-setting");
		return modelAndView;
	}

	/**
	 * 截图上传
	 */
	@RequestMapping("/image-handle/{funcId}")
	@ResponseBody
	public JSONObject imageHandle(HttpServletRequest request){
		JSONObject jsonObject = module.imageHandle(request);
		return jsonObject;
	}
	
	/**
	 * 实时分析大屏
	 * @param session
	 * @return
	 */
	@RequestMapping("/real-time-app/{funcId}")
    public ModelAndView realTimeApp(HttpSession session) {
		ModelAndView mv = new ModelAndView();
        mv.setViewName("view/platform/dataview/real-time-app");
        return mv;
    }
	
	/**
	 * 接口申请返回可分配参数表单
	 */
	@RequestMapping("/openapi-grid/{funcId}")
    public ModelAndView openApiGrid() {
		ModelAndView mv = new ModelAndView();
        mv.setViewName("view/platform/dataview/component/openapi-grid");
        return mv;
    }
	
	@RequestMapping("/openapi-apply/{funcId}")
    @ResponseBody
    public JSONObject openApiApply(ApiBaseInfoBean apiBaseInfoBean,int page) {
		logger.info("openApiApply:"+apiBaseInfoBean.toString());
		logger.info("openApiApply-page:"+page);
		JSONObject jsonObject = new JSONObject();
		//调用第三方接口
		StringBuilder paramInfoSB = new StringBuilder();
		// paramInfoStr arrives as a JSON array of parameter definitions and is rebuilt as
		// 'code=value,code=value', each value passed through paramEncrypt with that entry's isDes
		// flag and the bean's access key.
		List<ParamInfoBean> paramInfoList = JSONObject.parseArray(apiBaseInfoBean.getParamInfoStr(), ParamInfoBean.class);
		
		ParamInfoBean paramInfo = null;
		String value = "";
		// A null list from fastjson, e.g. for a null paramInfoStr, leaves the parameter string
		// empty.
		if(paramInfoList!= null){
			for(int i=0;i<paramInfoList.size();i++){
				paramInfo = paramInfoList.get(i);
				paramInfoSB.append(paramInfo.getParamCode()+"=");
				//按需加密
				value = OpenAPIUtil.paramEncrypt(paramInfo.getIsDes(), apiBaseInfoBean.getAccessKey(), paramInfo.getParamRuleData());
				paramInfoSB.append(value);
				paramInfoSB.append(",");
			}
		}
		// Drops the trailing comma: 'a=1,b=2,' becomes 'a=1,b=2'.
		if (0 < paramInfoSB.length()) {			
			paramInfoSB.deleteCharAt(paramInfoSB.length() - 1);
		}
		// The encoded string replaces the JSON in the bean, so both the count call and the page
		// call below see the encoded form.
		apiBaseInfoBean.setParamInfoStr(paramInfoSB.toString());
		//统计总条目
		int totalNum = OpenAPIUtil.getTotalNum(apiBaseInfoBean);
		// The total and the page of rows come from two separate calls to OpenAPIUtil.
		String retJson = OpenAPIUtil.resetFulAPIByPage(apiBaseInfoBean,page);
		
		JSONObject jsonObject1 = JSONObject.parseObject(retJson);
		// Rows sit in BodyResp.RespData, either as a JSON array or as a DES-encrypted string.
		JSONObject subJsonObject = (JSONObject)jsonObject1.get("BodyResp");
		JSONArray array = null;
		// isDes "1" means RespData is decrypted with the access key and then parsed; any other
		// value reads it as a JSON array directly.
		String isDes = apiBaseInfoBean.getIsDes().trim();
		logger.info("isDes:"+isDes);
		if("1".equals(isDes)){
			String str = DesUtils.decrypt(subJsonObject.get("RespData").toString(), apiBaseInfoBean.getAccessKey());
			logger.info("decrypt:"+str);
			array = JSONObject.parseArray(str);
		}else{
			array = subJsonObject.getJSONArray("RespData");
		}
		logger.info("openApiApply-RespData:"+array.toJSONString());
		
		logger.info("realTime----------->Result from openApi："+ array + "\n" + "Total number:" + totalNum);
		// Rows and total are returned side by side for the paged client grid.
		jsonObject.put("rows", array);
		jsonObject.put("total", totalNum);
		
        return jsonObject;
    }
	
	/**
	 * 推广报表有效期
	 * @return
	 */
	@RequestMapping("/report-expiredate/{funcId}")
	public ModelAndView reportExpireDate() {
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/myreport/report-expiredate");
		return mv;
	}
	
	@RequestMapping("/query-report-expireDate/{funcId}")
	@ResponseBody
	public List<ReportInfoBean> queryReportExpireDate(ReportInfoBean reportBean,
			@RequestParam(required = false, defaultValue = "1") int page,
			@RequestParam(required = false, defaultValue = "10") int rows,
			HttpSession session) {
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);

		// Role-based scoping is left to the module, which receives the whole session bean.
		List<ReportInfoBean> list = null;
		// 超管，用户
		list = module.queryReportExpireDate(userSessBean, reportBean, page, rows);
		return list;
	}
	
	@RequestMapping("/edit-report-expireDate/{funcId}")
	@ResponseBody
	public JSONObject editReportExpireDate(ReportInfoBean reportBean) {
		JSONObject jsonObject = new JSONObject();
		// result is always 'success'; a failure surfaces only as an exception from the module.
		module.editReportExpireDate(reportBean);
		jsonObject.put("result", "success");
        return jsonObject;
	}
	
	@RequestMapping("/indicator-filter/{funcId}")
	public ModelAndView indicatorFilter() {
		return new ModelAndView("view/platform/dataview/component/indicator-filter");
	}
	/**
	 * 获指标端层级信息
	 * @return
	 */
	@RequestMapping("/get-navi-info/{funcId}")
	@ResponseBody
	public Map<String,Object> getNaviInfo(String naviId,HttpSession session){
		UserSessionBean userSession = SessionInfoUtil.getUserSessBean(session);
		return module.getNaviInfo(naviId, userSession);
	}
	
	/**
	 * 获取下级指标信息
	 */
	@RequestMapping("/get-navi-level/{funcId}")
	@ResponseBody
	public List<NaviConfigBean> searchLevel(String level,String parentNaviId,HttpSession session){
		
		// level and parentNaviId go straight to NaviMoudle, and its list is returned unchanged.
		List<NaviConfigBean> resList =naviMoudle.searchLevel(level,parentNaviId);
		
		return resList;
	}

}
