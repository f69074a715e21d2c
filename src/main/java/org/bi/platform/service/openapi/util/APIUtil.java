/*
 * Static helpers that fetch open-API definitions from a subscription web service and read
 * dimension values from an API. queryOpenApi queries all of a client's subscriptions or one by
 * code, and maps each returned record into an ApiBaseInfoBean whose parameter and result lists are
 * stored as JSON strings, the form OpenApiModule.saveOpenApiTable parses back. queryDimInfo reads
 * a parameter's rule JSON for a URL and two field names, calls the API, decrypts the data when
 * flagged, and turns each element into a code/value pair. The test methods build fixed sample data
 * without any remote call.
 */
package org.bi.platform.service.openapi.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openapi.encrypt.DesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.ApiBaseInfoBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.openapi.bean.ApiDimBean;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.service.openapi.bean.ResultInfoBean;
import org.bi.platform.service.openapi.util.api.ApiBaseInfo;
import org.bi.platform.service.openapi.util.api.HeaderResp;
import org.bi.platform.service.openapi.util.api.ParamInfo;
import org.bi.platform.service.openapi.util.api.RequestMessage;
import org.bi.platform.service.openapi.util.api.RequestMessageOne;
import org.bi.platform.service.openapi.util.api.RespMessage;
import org.bi.platform.service.openapi.util.api.ResultInfo;
import org.bi.platform.service.openapi.util.api.SubInfoServiceProxy;
import org.bi.platform.service.openapi.util.api.SubsData;
import org.bi.util.OpenAPIUtil;
import org.bi.util.StringTools;

public class APIUtil {
	
	/**
	 * Logger shared by all the static methods.
	 */
	private static Logger logger = LogManager.getLogger(APIUtil.class);
	
	/**
	 * 调用中台接口获取数据
	 * @param listApiBase
	 * @param ApiCode
	 * @param userId
	 * @return
	 */
	public static List<ApiBaseInfoBean> queryOpenApi(List<ApiBaseInfoBean> listApiBase,String ApiCode,String userId){
		List<ApiBaseInfoBean> listAPI = new ArrayList<ApiBaseInfoBean>();
		try {
			
			SubInfoServiceProxy subp = new SubInfoServiceProxy();

			// The endpoint is read from DynamicParam on each call.
			subp.setEndpoint(DynamicParam.API_SUBSCRIBE_URL);

			RespMessage respm = null;
			
			// An empty code queries every subscription of the client; otherwise the trimmed code
			// is sent to queryOne.
			if(StringTools.isEmpty(ApiCode)){
				RequestMessage rm = new RequestMessage();
				rm.setClientID(userId);
				rm.setReqSource(75);
				respm = subp.query(rm);
			}else{
				RequestMessageOne rm = new RequestMessageOne();
				rm.setClientID(userId);
				rm.setReqSource(75);
				ApiCode = ApiCode.trim();
				rm.setApiCode(ApiCode);
				respm = subp.queryOne(rm);
			}
			
			HeaderResp headerResp = respm.getHeaderResp();
			logger.info("HeaderResp:"+headerResp.toString());
			
			// A result of "1" is treated as failure and returns the empty list; any other value is
			// processed.
			if("1".equals(headerResp.getRespResult())){
				logger.error("queryOpenApi error");
				return listAPI;
			}
			
			SubsData[] arrayData = respm.getRespData();
			
			ApiBaseInfo apiBaseInfo = null;
			ParamInfo[] arrayParamsInfo = null;
			ResultInfo[] arrayResultInfo = null;
			
			ApiBaseInfoBean apiBaseInfoBean = null;
			ParamInfoBean paramInfoBean = null;
			ResultInfoBean resultInfoBean = null;
			List<ParamInfoBean> listParam = null;
			List<ResultInfoBean> listResult = null;
			
			int index = 0;
			// Each returned record yields one bean, in response order.
			for(SubsData subsData : arrayData){
				
				apiBaseInfoBean = new ApiBaseInfoBean();
				listParam = new ArrayList<ParamInfoBean>();
				listResult = new ArrayList<ResultInfoBean>();
				
				apiBaseInfo = subsData.getApiBaseInfo();
				apiBaseInfoBean.setClientId(apiBaseInfo.getClientId());
				// The system id comes from DynamicParam, not from the response.
				apiBaseInfoBean.setSysId(DynamicParam.API_REQSOURCE);
				apiBaseInfoBean.setPassWord(apiBaseInfo.getPassWord());
				apiBaseInfoBean.setApiName(apiBaseInfo.getApiName());
				apiBaseInfoBean.setApiCode(apiBaseInfo.getApiCode());
				apiBaseInfoBean.setApiUrl(apiBaseInfo.getApiUrl());
				apiBaseInfoBean.setIsDes(apiBaseInfo.getIsDes());
				apiBaseInfoBean.setAccessKey(apiBaseInfo.getAccessKey());
				// The bean is added before its parameters and results are filled; an exception
				// later in the loop empties the list.
				listAPI.add(apiBaseInfoBean);
				
				//api参数信息
				arrayParamsInfo =  subsData.getParamsInfo();
				for(ParamInfo paramInfo : arrayParamsInfo){
					paramInfoBean = new ParamInfoBean();
					paramInfoBean.setParamName(paramInfo.getParamName());
					paramInfoBean.setParamCode(paramInfo.getParamCode());
					paramInfoBean.setParamType(paramInfo.getParamType());
					paramInfoBean.setParamRuleType(paramInfo.getParamRuleType());
					paramInfoBean.setParamRuleData(paramInfo.getParamRuleData());
					// The parameter's encryption flag is stored in its String.valueOf form.
					paramInfoBean.setIsDes(String.valueOf(paramInfo.getIsDes()));
					listParam.add(paramInfoBean);
				}
				// The list is kept as a JSON array string; two parameters give a two-element
				// array.
				apiBaseInfoBean.setParamInfoStr(JSONObject.toJSONString(listParam));
				
				arrayResultInfo = subsData.getResultsInfo();
				for(ResultInfo resultInfo : arrayResultInfo){
					resultInfoBean = new ResultInfoBean();
					resultInfoBean.setResultName(resultInfo.getResultName());
					resultInfoBean.setResultCode(resultInfo.getResultCode());
					// The result type is copied as received; conversion to a SQL column type
					// happens only when the table is saved.
					resultInfoBean.setResultType(resultInfo.getResultType());
					resultInfoBean.setResultLength(resultInfo.getResultLength());
					listResult.add(resultInfoBean);
				}
				apiBaseInfoBean.setResultInfoStr(JSONObject.toJSONString(listResult));
				
				logger.info("queryOpenApi-json-"+index+":"+apiBaseInfoBean.toString());
				index++;
			}

		} catch (Exception e) {
			// Any exception is logged, and an empty list is returned.
			logger.error("error:",e);
			listAPI.clear();
		}
		return listAPI;
	}
	
	/**
	 * 查询维度信息
	 * @param paramInfo
	 * @param apiBaseInfoBean
	 * @return
	 */
	public static List<ApiDimBean> queryDimInfo(ParamInfoBean paramInfo,ApiBaseInfoBean apiBaseInfoBean){
		
		ApiDimBean apiDimBean = null;
        List<ApiDimBean> listDim = new ArrayList<ApiDimBean>();
        
		// The passed bean is changed: its apiCode becomes the rule's "Url" and its resultInfoStr
		// the two field names, for example Select_Field "city_code" and Refer_Field "city_name"
		// give "city_code,city_name". A missing key becomes the text "null".
		JSONObject object = JSONObject.parseObject(paramInfo.getParamRuleData());
		apiBaseInfoBean.setApiCode(String.valueOf(object.get("Url")));

		String code = String.valueOf(object.get("Select_Field"));
		String value = String.valueOf(object.get("Refer_Field"));
		apiBaseInfoBean.setResultInfoStr(code+","+value);

		// The call is made with the changed bean, so it targets the rule's URL.
		String retValue = OpenAPIUtil.resetFulAPI(apiBaseInfoBean);
		logger.info("queryDimInfo-retValue:"+retValue);
		// The raw response must contain the quoted key "BodyResp"; otherwise an empty list is
		// returned.
		if(0 > retValue.indexOf("\"BodyResp\"")){
			logger.error("维度返回值错误");
			return listDim;
		}
		
		JSONObject jsonObject = JSONObject.parseObject(retValue);
		JSONObject subJsonObject = (JSONObject)jsonObject.get("BodyResp");
		
		JSONArray array = null; 
		String isDes = apiBaseInfoBean.getIsDes().trim();
		logger.info("isDes:"+isDes);
		// With flag "1", RespData is an encrypted string, decrypted with the bean's access key and
		// then parsed as an array; otherwise it is read directly as a JSON array.
		if("1".equals(isDes))
		{
			String str = DesUtils.decrypt(subJsonObject.get("RespData").toString(),apiBaseInfoBean.getAccessKey());
			logger.info("decrypt:"+str);
			
			array = JSONObject.parseArray(str);
		}else
		{
			array = subJsonObject.getJSONArray("RespData");
		}
		
		
		logger.info("queryDimInfo-RespData:"+array.toJSONString());
		
			// Each element is parsed again from its string form, and code and value are read from
			// the fields named in the rule; an absent field yields "null".
			for(Object ob : array){
				JSONObject t = JSONObject.parseObject(ob.toString());
				apiDimBean = new ApiDimBean();
				apiDimBean.setCode(String.valueOf(t.get(code)));
				apiDimBean.setValue(String.valueOf(t.get(value)));
				listDim.add(apiDimBean);
			}
		
		
		return listDim;
	}
	
	/**
	 * 测试方法
	 * @param listApiBase
	 * @return
	 */
	public static List<ApiBaseInfoBean> queryOpenApiTest(List<ApiBaseInfoBean> listApiBase){
		List<ApiBaseInfoBean> listAPI = new ArrayList<ApiBaseInfoBean>();
		// Builds three sample APIs with codes com.api0 to com.api2 and the same URL.
		for (int i = 0; i < 3; i++) {
			List<ParamInfoBean> listParam = new ArrayList<ParamInfoBean>();
			List<ResultInfoBean> listResult = new ArrayList<ResultInfoBean>();
			ApiBaseInfoBean apiBaseInfo = new ApiBaseInfoBean();
			apiBaseInfo.setApiName("api测试"+i);
			apiBaseInfo.setApiCode("com.api"+i);
			apiBaseInfo.setApiUrl("http://203.0.113.12/dts");
			apiBaseInfo.setClientId(DynamicParam.API_CLENTID);
			apiBaseInfo.setSysId(DynamicParam.API_REQSOURCE);
			
			//判断同类型api是否存在
			if(null!=listApiBase && !listApiBase.isEmpty()){
				for(ApiBaseInfoBean tapiBaseInfo : listApiBase){
					if(tapiBaseInfo.getApiCode().equalsIgnoreCase(apiBaseInfo.getApiCode())
					  && tapiBaseInfo.getApiUrl().equalsIgnoreCase(apiBaseInfo.getApiUrl())){
						apiBaseInfo.setIsExist(1);
						apiBaseInfo.setServiceApiId(tapiBaseInfo.getServiceApiId());
					}
				}
			}
			listAPI.add(apiBaseInfo);
			
			//参数信息
			ParamInfoBean paramInfo = new ParamInfoBean();
			paramInfo.setParamName("地市");
			paramInfo.setIsDes("0");
			paramInfo.setParamType("integer");
			paramInfo.setParamCode("city_code");
			paramInfo.setParamRuleType("2");
			// Sample rule data for a parameter of rule type "2", shaped like the JSON queryDimInfo
			// parses.
			paramInfo.setParamRuleData("{\"Select_Field\":\"aa\",\"Refer_Filed\":\"bb\",\"url\":\"http://域名/router/rest\"}");
			listParam.add(paramInfo);
			
			paramInfo = new ParamInfoBean();
			paramInfo.setParamName("统计时间");
			paramInfo.setIsDes("1");
			paramInfo.setParamType("string");
			paramInfo.setParamCode("tj_tike");
			paramInfo.setParamRuleType("1");
			paramInfo.setParamRuleData("YYYYMM");
			listParam.add(paramInfo);
			apiBaseInfo.setParamInfoStr(JSONObject.toJSONString(listParam));
			
			//返回结果信息
			ResultInfoBean resultInfo = new ResultInfoBean();
			resultInfo.setResultName("电话号码");
			resultInfo.setResultCode("phone");
			resultInfo.setResultType("1");
			resultInfo.setResultLength(32);
			listResult.add(resultInfo);
			
			resultInfo = new ResultInfoBean();
			resultInfo.setResultName("通话时间");
			resultInfo.setResultCode("phone_time");
			resultInfo.setResultType("3");
			resultInfo.setResultLength(10);
			listResult.add(resultInfo);
			
			apiBaseInfo.setResultInfoStr(JSONObject.toJSONString(listResult));
			
			
		}

		return listAPI;
	}
	
	/**
	 * 测试维度方法
	 * @param paramInfo
	 * @return
	 */
	public static List<ApiDimBean> queryDimInfoTest(ParamInfoBean paramInfo){
		
		ApiDimBean apiDimBean = null;
        List<ApiDimBean> listDim = new ArrayList<ApiDimBean>();
        
        // Returns ten fixed pairs, codes A0 to A9.
        for(int i=0;i<10;i++){
        	apiDimBean = new ApiDimBean();
        	apiDimBean.setCode("A"+i);
        	apiDimBean.setValue("地市"+i);
        	listDim.add(apiDimBean);
        }
		return listDim;
	}
	
	
	/**
	 * Prints the sample API list as JSON under the key "data".
	 */
	public static void main(String[] args) {
		JSONObject retMsg = new JSONObject();
		List<ApiBaseInfoBean> listAPI = queryOpenApiTest(null);
		retMsg.put("data", listAPI);
		System.out.println(retMsg.toJSONString());
	}
	
	

}
