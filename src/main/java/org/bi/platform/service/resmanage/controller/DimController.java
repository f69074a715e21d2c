/*
 * Serves the web endpoints for managing shared dimensions. It renders the list and edit pages,
 * answers paged and tree queries, and previews dimension data taken from imported data sets or
 * from SQL. It also validates and saves dimension definitions and deletes them. Each handler reads
 * the logged-in user from the session to scope the call by company, user, job or managed projects,
 * then hands the work to the injected DimModule, which does all data access. JSON handlers build
 * fastjson objects keyed by result, msg, dataList or titleList.
 */
package org.bi.platform.service.resmanage.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bi.bace.DBInfoBean;
import org.bi.bace.LabelBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.platform.service.resmanage.module.DimModule;
import org.bi.platform.service.resmanage.util.resConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/platform/resmanage/dim")
public class DimController extends ModelAndView{

	@Autowired
	private DimModule dimMoudle;
	
	/**
	 * 跳转公共维度管理页面
	 */
	@RequestMapping(value ="/dim-list/{funcId}")
	public ModelAndView getDataInfoPage() {
		// Only picks the list view; the funcId path segment is matched but never read.
		ModelAndView mv = new ModelAndView();
		mv.setViewName("view/platform/resmanage/dim/dim-list");
        return mv;
	}
	
	/**
	 * 查询数据维度结果列表
	 * @param dimInfo
	 * @param session
	 * @param page
	 * @param rows
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value="/query-dim-list/{funcId}")
	@ResponseBody
	public List<DimBean> getDimInfoList(DimBean dimInfo,HttpSession session,@RequestParam(required=false,defaultValue="1") int page,@RequestParam(required=false,defaultValue="10") int rows) throws Exception{
		
		// Name and description are read before the bean is rewritten so they can become
		// contains-style patterns: a name sales becomes %sales%, while an empty value stays an
		// empty string rather than a pattern.
		String dimName = dimInfo.getDimName();
		String dimDesc = dimInfo.getDimDesc();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		
		// Scope comes from the session, not the request, so company and admin id are overwritten
		// even if the client sent them.
		dimInfo.setCompanyId(userSessBean.getCompanyId());
		dimInfo.setDimName(StringTools.isEmpty(dimName) ? "":"%"+dimName+"%");
		dimInfo.setDimDesc(StringTools.isEmpty(dimDesc) ? "":"%"+dimDesc+"%");
		dimInfo.setAdminId(userSessBean.getUserID());
		
		String[] jobIdArray = userSessBean.getJobIdArray();
		List<String> jobIdList = Arrays.asList(jobIdArray);
		// Job id A marks a super administrator; the flag is always set explicitly, so a value
		// bound from the request never survives.
		if(jobIdList.contains("A")) {
			dimInfo.setSuperAdmin(true);
		} else {
			dimInfo.setSuperAdmin(false);
		}
		
		// Builds a quoted, comma-separated project list for the query, e.g. projects P1 and P2
		// give 'P1','P2'. The trailing comma is dropped only when something was appended, so no
		// projects yields an empty string.
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessBean.getPmProjectIdList();
		for(String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if(1 < sb.length()) {
			sb.deleteCharAt(sb.length()-1);
		}
		dimInfo.setProIdList(sb.toString());

		// Page defaults to 1 and rows to 10; the module's list is returned unchanged as the JSON
		// body.
		List<DimBean> dimInfoList = dimMoudle.getDimInfoListPage(dimInfo, page, rows);
		
		return dimInfoList;
	}
	
	/**
	 * 显示公共维度操作页面
	 * @param request
	 * @return
	 */
	@RequestMapping(value="/dim-page/{funcId}")
	public ModelAndView showDimOptPage(HttpServletRequest request) {
		
		ModelAndView mv = new ModelAndView();
		
		// The edit page needs the company's databases; the user id and connect flag are passed
		// along for the module to select them.
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		DBConfigBean dBConfigInfo = new DBConfigBean();
		dBConfigInfo.setCompanyId(userSessBean.getCompanyId());
		dBConfigInfo.setUserID(userSessBean.getUserID());
		dBConfigInfo.setInterfaceFlag(Constant.INTERFACE_FLAG_CONNECT);
		
		String[] jobIdArray= userSessBean.getJobIdArray();
		// Only the first job id is used, so the session must hold at least one job or this
		// indexing throws.
		String jobId = jobIdArray[0];
		
		// dimId is handed to the view unchanged, and is null when the parameter is absent.
		String dimId = request.getParameter("dimId");
		List<DBInfoBean> dbList = dimMoudle.getDbInfoList(dBConfigInfo, jobId);
		
		mv.addObject("dbList", dbList);
		mv.addObject("dimId", dimId);
		
		// Turns managed project ids into code/name labels using the session's id-to-name map; an
		// id missing from the map gets a null name, and no projects gives an empty list.
		List<LabelBean> projectList = new ArrayList<LabelBean>();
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
		
		mv.setViewName("view/platform/resmanage/dim/dim-opt");
		return mv;
	}
	
	@RequestMapping(value="/upper-dim-tree/{funcId}")
	@ResponseBody
	public JSONArray queryUpperDimTree(HttpServletRequest request,HttpSession session) throws Exception {
		
		DimBean dimInfo = new DimBean();
		String dimName = request.getParameter("dimName");
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		dimInfo.setCompanyId(userSessBean.getCompanyId());
		
		// Same quoted project list as getDimInfoList builds, e.g. 'P1','P2', or empty when the
		// user has no projects.
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessBean.getPmProjectIdList();
		for(String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if(1 < sb.length()) {
			sb.deleteCharAt(sb.length()-1);
		}
		dimInfo.setProIdList(sb.toString());
		
		List<DimBean> dimInfoList = new ArrayList<DimBean>();
		
		// Without a search name the company's full list is fetched; with one, a %name% pattern
		// goes to getDimInfoTree instead. Both results are shaped into the JSON tree by
		// buildDimInfoTree.
		if(StringTools.isEmpty(dimName)) {
			dimInfoList = dimMoudle.getDimInfoList(dimInfo);
		} else {
			dimName = "%" + dimName + "%";
			dimInfo.setDimName(dimName);
			dimInfoList = dimMoudle.getDimInfoTree(dimInfo);
		}
		
		return dimMoudle.buildDimInfoTree(dimInfoList);
	}
	
	@RequestMapping(value="/import-data-tree/{funcId}")
	@ResponseBody
	public JSONArray getImportDataTreeInfo(HttpServletRequest request,HttpSession session) throws Exception {
		
		String dataName = request.getParameter("dataName");
		UserSessionBean userSessionBean = SessionInfoUtil.getUserSessBean(session);
		String userId = userSessionBean.getUserID();
		String companyId = userSessionBean.getCompanyId();
		// Only the first job id is used; the session must hold at least one job.
		String jobId = userSessionBean.getJobIdArray()[0];
		
		List<DimBean> importDataList = new ArrayList<DimBean>();
		
		// An empty search becomes a lone %, so the pattern still matches every name instead of
		// being left blank as in getDimInfoList.
		if(StringTools.isNotEmpty(dataName)) {
			dataName = "%" + dataName + "%";
		} else {
			dataName = "%";
		}
		DimBean dimInfo = new DimBean();
		dimInfo.setDataName(dataName);
		dimInfo.setCreateId(userId);
		dimInfo.setCompanyId(companyId);
		dimInfo.setJobId(jobId);
		importDataList = dimMoudle.getImportDataList(dimInfo);
		
		return dimMoudle.buildImportDataTree(importDataList);
	}
	
	@RequestMapping(value="/dim-import-data/{funcId}")
	@ResponseBody
	public JSONObject getDataByDataId(HttpServletRequest request,HttpSession session,DimBean dimInfo) throws Exception {
		
		JSONObject obj = new JSONObject();
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// Column attributes are loaded first because both the data fetch and the header build
		// below depend on the same list.
		List<DataAttrBean> dataAttrList = dimMoudle.getDataAttrByDataId(dimInfo.getDataId());
		List<List<String>> dataList = dimMoudle.getDataByDataId(dimInfo,userSessBean.getCompanyId(),dataAttrList);
		List<String> titleList = new ArrayList<String>();
		for(int i=0; i<dataAttrList.size(); i++) {
			DataAttrBean attrInfo = dataAttrList.get(i);
			// Each header cell carries the attribute id as key and the name as both value and
			// text; the name is HTML-escaped in both places because it is embedded in markup
			// returned inside JSON.
			String html = "<div class='data-head' key='"+attrInfo.getAttrId()+"' value='"+HtmlUtils.htmlEscape(attrInfo.getAttrName())+"' >";
			html += HtmlUtils.htmlEscape(attrInfo.getAttrName());
			html += "<b class='caret' /></div>";
			titleList.add(html);
		}
		
		// titleLength is computed by the module from the same attribute list used for the headers.
		obj.put("titleLength", dimMoudle.getTitleLength(dataAttrList));
		obj.put("titleList", titleList);
		obj.put("dataList", dataList);
		return obj;
	}
	
	@RequestMapping(value="/get-import-result/{funcId}")
	@ResponseBody
	public JSONObject getDataDimResult(HttpServletRequest request,HttpSession session,DimBean dimInfo) throws Exception {
		JSONObject obj = new JSONObject();
		// Unlike dim-import-data, the columns come from the submitted bean via buildTitleList
		// rather than from the stored attributes of the data set.
		List<DataAttrBean> dataAttrList = dimMoudle.buildTitleList(dimInfo);
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		List<List<String>> dataList = dimMoudle.getDataByDataId(dimInfo,userSessBean.getCompanyId(),dataAttrList);
		obj.put("dataList", dataList);
		return obj;
	}
	
	@RequestMapping(value="/get-sql-result/{funcId}")
	@ResponseBody
	public JSONObject getSqlDimResult(HttpServletRequest request,HttpSession session,DimBean dimInfo) throws Exception {
		
		JSONObject obj = new JSONObject();
		List<DataAttrBean> dataAttrList = dimMoudle.buildTitleList(dimInfo);
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// Same flow as get-import-result, but rows come from getDataBySql using the submitted
		// bean.
		List<List<String>> dataList = dimMoudle.getDataBySql(dimInfo, userSessBean.getCompanyId(), dataAttrList);
		obj.put("dataList", dataList);
		return obj;
	}
	
	@RequestMapping(value="/getInputDimResult/{funcId}")
	@ResponseBody
	public JSONObject getInputDimResult(HttpServletRequest request,HttpSession session) throws Exception {
		
		JSONObject obj = new JSONObject();
		
		return obj;
	}
	
	@Transactional(rollbackFor = { RuntimeException.class, Exception.class })
	@RequestMapping(value="/save-dim-info/{funcId}")
	@ResponseBody
	public JSONObject saveDimResult(HttpServletRequest request,HttpSession session,DimBean dimInfo) throws Exception {
		
		JSONObject json = new JSONObject();
		String tableData = request.getParameter("tableData");
		// The timestamp is taken once so create and admin times are the same string.
		String today = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// Creator and admin are always the session user, overwriting anything bound from the
		// request.
		dimInfo.setCreateId(userSessBean.getUserID());
		dimInfo.setCreateTime(today);
		dimInfo.setAdminId(userSessBean.getUserID());
		dimInfo.setAdminTime(today);
		
		// Manually entered dimensions have no source data set, so all import and column-mapping
		// fields are blanked before saving.
		if(resConstant.DIM_CREATE_TYPE_INPUT.equals(dimInfo.getCreateType())) {
			dimInfo.setDataId(resConstant.STRING_BLANK);
			dimInfo.setImportType(resConstant.STRING_BLANK);
			dimInfo.setLastUpdateTime(resConstant.STRING_BLANK);
			dimInfo.setDimCodeAttr(resConstant.STRING_BLANK);
			dimInfo.setDimLabelAttr(resConstant.STRING_BLANK);
			dimInfo.setParentCodeAttr(resConstant.STRING_BLANK);
			dimInfo.setDimOrderAttr(resConstant.STRING_BLANK);
		}
		
		// tableData is passed as the raw request string. The annotation asks for rollback on any
		// exception, and succeed is only returned if saving does not throw.
		dimMoudle.saveDimResult(dimInfo,tableData,userSessBean);
		json.put("result", "succeed");
		
		return json;
	}
	
	@RequestMapping(value="/query-dim-info/{funcId}")
	@ResponseBody
	public DimBean getDimInfoByDimId(HttpServletRequest request) throws Exception {
		String dimId = request.getParameter("dimId");
		return dimMoudle.getDimInfoByDimId(dimId);
	}
	
	@RequestMapping(value="/dim-edit-data/{funcId}")
	@ResponseBody
	public JSONObject getDimDataByDimId(HttpServletRequest request,HttpSession session) throws Exception {
		
		JSONObject json = new JSONObject();
		String dimId = request.getParameter("dimId");
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		List<List<String>> dataList = dimMoudle.getDimDataByDimId(dimId,userSessBean.getCompanyId());
		json.put("dataList", dataList);
		
		return json;
	}
	
	@Transactional(rollbackFor = { RuntimeException.class, Exception.class })
	@RequestMapping(value="/del-dim-info/{funcId}")
	@ResponseBody
	public JSONObject delDimInfo(HttpServletRequest request,HttpSession session) throws Exception {
		
		JSONObject json = new JSONObject();
		String dimId = request.getParameter("dimId");
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
		// Deletion is refused with result disable while getDataNameByDimId returns any entries;
		// those entries are sent back in dataList.
		List<DimBean> dataList = dimMoudle.getDataNameByDimId(dimId);
		if(dataList.size()>0) {
			json.put("dataList", dataList);
			json.put("result", "disable");
		} else {
			dimMoudle.delDimResult(dimId,userSessBean.getCompanyId());
			json.put("result", "succeed");
		}
		return json;
	}
	
	@RequestMapping(value="/check-dim-data/{funcId}")
	@ResponseBody
	public JSONObject checkDimData(HttpServletRequest request,HttpSession session,DimBean dimInfo,String dataList) throws Exception {
		
		JSONObject json = new JSONObject();
		String msg = "";
		// createType 2 checks an import mapping and 3 a configured SQL, both against columns built
		// from the submitted bean; any other type checks manually entered rows.
		if("2".equals(dimInfo.getCreateType())) {
			List<DataAttrBean> dataAttrList = dimMoudle.buildTitleList(dimInfo);
			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			msg = dimMoudle.checkDataImport(dimInfo, userSessBean.getCompanyId(), dataAttrList);
		} else if("3".equals(dimInfo.getCreateType())) {
			List<DataAttrBean> dataAttrList = dimMoudle.buildTitleList(dimInfo);
			UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(session);
			msg = dimMoudle.checkConfigSql(dimInfo, userSessBean.getCompanyId(), dataAttrList);
		}	else {
			// dataList is a JSON array of rows, each an array of value, name and parent cells;
			// every cell must be a JSON string or the cast fails.
			JSONArray list = JSONArray.parseArray(dataList);
			int i=0;
			for(; i<list.size(); i++) {
				JSONArray dataObj = (JSONArray) list.get(i);
				String dimValue = (String) dataObj.get(0);
				String dimName = (String) dataObj.get(1);
				String parentDim = (String) dataObj.get(2);
				DimBean checkInfo = new DimBean();
				checkInfo.setDimId(dimValue);
				checkInfo.setDimName(dimName);
				// An empty parent leaves parentDimId unset rather than setting it to an empty
				// string.
				if(StringTools.isNotEmpty(parentDim)) {
					checkInfo.setParentDimId(parentDim);
				}
				// Rows are numbered from 1 in the check, and the loop stops at the first row that
				// yields a message, so only the first error is reported.
				msg = dimMoudle.checkDimValue(checkInfo,i+1);
				if(StringTools.isNotEmpty(msg)) {
					break;
				}
			}
		}
		// An empty message from any branch means valid; otherwise the message is returned with
		// result invalid.
		if(StringTools.isEmpty(msg)) {
			json.put("result", "valid");
		} else {
			json.put("result", "invalid");
			json.put("msg",msg);
		}
		return json;
	}
}
