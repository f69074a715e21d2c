package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DacpParamBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule{

	/**
	 * 解密加密信息，得到解密值（失败时返回空字符串）
	 *  
	 * @param encryptedPassword
	 * @return
	 */
	public String getDecryptedValue(String encryptedPassword){
		String decryptedValue="";
		try{
		 	DESKeySpec dks = new DESKeySpec(fillChar("",8).getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			byte[] decordedValue = Base64.decodeFast(encryptedPassword);
			byte[] decValue = cipher.doFinal(decordedValue);
			decryptedValue = new String(decValue);
		}catch(Exception e){
			e.printStackTrace();
			logger.error("error:", e);
		}
		return decryptedValue;
	}
	
	/**
	 * 调用dacp接口获取相关信息
	 * 
	 * @param urlStr
	 * @param params
	 * @return
	 */
	public String getDacpData(String urlStr, HashMap<String,String> params){
		StringBuilder paramStr=new StringBuilder();
		InputStream ins = null;
		StringBuilder result = new StringBuilder(); 
		InputStreamReader reader=null;
		try {
			int i=0;
			for(String key:params.keySet()){
				if(i==0){
					paramStr.append(key+"="+params.get(key));
				}else{
					paramStr.append("&"+key+"="+params.get(key));
				}
				i++;
			}
			urlStr = urlStr+paramStr.toString();
			logger.info("dacpUrl="+urlStr);
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();  
            
            urlConn.setRequestProperty("accept", "*/*");  
            urlConn.setRequestMethod("GET");  
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(10000);
            urlConn.connect();  
            ins = urlConn.getInputStream();
            reader = new InputStreamReader(ins, "UTF-8");
			char[] buf = new char[1024];
			int length = 0;
			while ((length = reader.read(buf)) != (-1)) {
				result.append(new String(buf, 0, length));
			}
			ins.close();
            //关闭连接
            urlConn.disconnect();
            logger.info("result2="+result);
        }catch(Exception e){
        	logger.info(e);
        	logger.error("dacp请求获取数据库表异常：",e);
        }finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("error:", e);
				}
			}
			if (null != ins){  
	        	try {
					ins.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭异常：",e);
				}
        	} 
		}
        return result.toString();
	}

	/**
	 * 采集配置数据
	 * 如果校验表名称不合法，跳出方法，给tableConfigBean对象赋相应参数值
	 * 根据表的数据库id查询数据库配置并连接数据库
	 * 按操作类型获取字段信息，校验通过后生成配置数据及临时表
	 * 
	 * @param companyId
	 * @param userId
	 * @param tableConfigBean
	 * @param opType
	 * @return
	 */
	 public TableConfigBean creatDacpTable(String companyId, String userId, TableConfigBean tableConfigBean, String opType) {
		DBConfigBean dbInfo = null;
		
		//表名称格式检验
		String dataTable = tableConfigBean.getDataTable();
		if(dataTable.indexOf(DataConstant.DATA_PERIOD)<0){
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称缺少模式名！");
    		return tableConfigBean;
		}
		//表名称合法性检验
		if(isIllegalTableName(dataTable)){
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
    		return tableConfigBean;
		}
		List<DBConfigBean> dbList= getDAO().selectList("DBMapper.getDBInfo",tableConfigBean.getDbId());
		if(null !=dbList&&dbList.size()>0){
			dbInfo = dbList.get(0);
			String dbType = dbInfo.getDbType();
			String[] tableArr = dataTable.split(DataConstant.DATA_SPLIT_PERIOD);
			String schemaName = tableArr[0];
			String tableName = tableArr[1];	
			//DACP接口参数
			HashMap<String,String> dacpParams = new HashMap<String,String>();
			dacpParams.put("userName", userId);
			dacpParams.put("dbName", dbInfo.getDbName());
			dacpParams.put("dataname", tableName);
			Connection conn=null;
			Statement stmt = null;
			Connection dbConn=null;
			Statement dbStmt = null;
			try {
				conn = new DBConfigUtil().getConnection(dbInfo);
				if(null!=conn){
					stmt = conn.createStatement();
					//替换表名称
					String splitType = tableConfigBean.getSplitType();
					tableName = replaceTableName(splitType, tableName);
					tableConfigBean.setDataTable(schemaName+DataConstant.DATA_PERIOD+tableName);
					//是否分表处理
					if(Integer.parseInt(splitType)>0){
						DBInfoBean dBInfoBean = new DBInfoBean();
						dBInfoBean.setDbDriver(dbInfo.getDbDriver());
						dBInfoBean.setDbUrl(dbInfo.getDbUrl());
						dBInfoBean.setDbUser(dbInfo.getDbUser());
						dBInfoBean.setDbPassword(dbInfo.getDbPassword());
						//获取最大分表后缀
						DBUtil dbUtil = DBFactory.getInstance(dbType);
						if (tableName.indexOf("%city%") > 0) {
							List<DacpParamBean> dacpParamList = queryDacpParam("CITY");
							if(dacpParamList!=null && dacpParamList.size()>0){
								tableName = tableName.replace("%city%",dacpParamList.get(0).getParamKey());
							}
							else{
								logger.error("存在地市标记，但是在config_dacp_param表中没有查询到参数编码");
							}
						}
						String maxValue = dbUtil.getMaxTableSplit(schemaName, tableName, "$", dBInfoBean, splitType);
						if(StringTools.isNotEmpty(maxValue)){
							tableName = tableName.replace("$", maxValue);
						}else{
							logger.error("没有找到最大分表标记！");
						}
					}		
					if(DataConstant.DATA_ADD.equals(opType)){
						//获取相关字段信息
						tableConfigBean = queryDacpConfigTableInfo(dacpParams, stmt, dbType, schemaName, tableName, tableConfigBean);
					}else if(DataConstant.DATA_EDIT.equals(opType)){
						//获取当前数据字段配置信息及相关字段信息
						tableConfigBean = queryEditDacpTableInfo(stmt, dbType, schemaName, tableName, tableConfigBean);
					}
					if(tableConfigBean.isCheckFlag()){
						DBInfoBean dbInfoBean = getCompanyDBInfoBean(companyId, userId);
						String dataId = tableConfigBean.getDataId();
						if(dbInfoBean!=null){
							dbConn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
							dbStmt = dbConn.createStatement();
							//生成data_id
							if(StringTools.isEmpty(dataId)){
								dataId = UniqueCodeUtil.queryDataId(getDAO());
							}
							tableConfigBean.setDataId(dataId);
							String dbTableName = dataId+"_TMP";
							String dbSchemaName = dbInfoBean.getDbSchema();
							tableConfigBean.setTableName(dbSchemaName+DataConstant.DATA_PERIOD+dbTableName);
							//在平台库生成配置数据表
							tableConfigBean = createTmpTableByTable(tableConfigBean);
							//在企业库生成临时表
							tableConfigBean = createTmpTableFormTabel(dbStmt, dbSchemaName, dbTableName, tableConfigBean);
						}else{
							logger.error("没有查询到企业数据库！");
							tableConfigBean.setCheckFlag(false);
						}
					}
				}else{
					logger.error("数据库连接失败！");
					tableConfigBean.setCheckFlag(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("error:", e);
				logger.error("导入数据库表异常:"+e.toString());
				tableConfigBean.setCheckFlag(false);
			} finally {
				if (null != stmt) {
					try{
						stmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:"+e.toString());
					}
				}
				if (null != conn) {
					try {
						conn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:"+e.toString());
					}
				}
				if (null != dbStmt) {
					try{
						dbStmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:"+e.toString());
					}
				}
				if (null != dbConn) {
					try {
						dbConn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:"+e.toString());
					}
				}
			}	
		}else{
			logger.error("获取用户配置数据库源失败！");
			tableConfigBean.setCheckFlag(false);
		}
		return tableConfigBean;
	}
	
	private String replaceTableName(String splitType, String tableName){
		int nameLength = tableName.length();
		//替换表名称
		if ("1".equals(splitType)) {
			if (nameLength >= 12 && "CITY".equals(tableName.substring(nameLength - 12, nameLength - 8))) {
				tableName = tableName.replace("CITY", "%city%");
			}
			tableName = tableName.replace("YYYYMMDD", "$");
		} else if ("4".equals(splitType)) {
			if (nameLength >= 10 && "CITY".equals(tableName.substring(nameLength - 10, nameLength - 6))) {
				tableName = tableName.replace("CITY", "%city%");
			}
			tableName = tableName.replace("YYYYMM", "$");
		} else if ("0".equals(splitType)){
			if (tableName.lastIndexOf("CITY") > 0 && nameLength >= 4 && "CITY".equals(tableName.substring(nameLength - 4, nameLength))) {
				tableName = tableName.replace("CITY", "%city%");
			}
		}
		return tableName;
	}
	
	/**
     * 获取dacp参数
     * @return
     */
    private List<DacpParamBean> queryDacpParam(String paramId){
    	if (StringTools.isEmpty(paramId)) {
    		return null;
    	}
    	List<DacpParamBean> parmaList= getDAO().selectList("DataMapper.queryDacpParam", paramId);
		return parmaList;
    }
	
	/**
	 * 根据数据表在dacp中查询字段信息
	 * 如果没有查询到DACP中对应表的字段信息，就给TableConfigBean设置校验失败及错误信息
	 * 解析DACP中查询的字段信息,装配参数
	 * 如果字段数量大于500列,设置校验失败及错误信息
	 * 
	 * @param params
	 * @param stmt
	 * @param dbType
	 * @param schemaName
	 * @param tableName
	 * @param tableConfigBean
	 * @return
	 */
	private TableConfigBean queryDacpConfigTableInfo(HashMap<String,String> params, Statement stmt, String dbType, String schemaName, 
			String tableName, TableConfigBean tableConfigBean) {
		try {
			int columnNum = 0;
			//注释List
			List<String> commentsList = new ArrayList<String>();
			//字段类型List
			List<String> dataTypeList = new ArrayList<String>();
			//字段长度List
			List<String> dataLengthList = new ArrayList<String>();
			//字段精度List
			List<String> columnScaleList = new ArrayList<String>();
			//字段名称List
			List<String> columnNameList = new ArrayList<String>();
			//获取相关字段信息
        	String columnStr = getDacpData(DynamicParam.DACP_FIELD_URL+"getFieldByUserDbDataName?", params);
        	logger.info("DACP字段接口:"+columnStr);
        	JSONObject resultObj = null;
        	JSONArray columnArr = new JSONArray();
        	if(StringTools.isNotEmpty(columnStr)){
        		resultObj = JSONObject.parseObject(columnStr);
        		if(0==resultObj.getIntValue("status")){
        			String content = resultObj.getString("content");
        			if(StringTools.isNotEmpty(content)){
        				columnArr = JSONArray.parseArray(content);
        			}
        			else{
        				tableConfigBean.setCheckFlag(false);
        				tableConfigBean.setErrInfo("DACP字段接口字段内容为空，请确认DACP字段接口content!");
        				logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        			}
        		}
        		else{
        			tableConfigBean.setCheckFlag(false);
    				tableConfigBean.setErrInfo("DACP字段接口返回失败，请确认DACP字段接口status!");
        			logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        		}
        	}
        	else{
        		tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("DACP字段接口返回值为空，请确认DACP字段接口!");
        		logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        	}
        	columnNum = columnArr.size();
        	JSONObject colObj = null;
        	if(columnNum>0){
        		for(int i=0;i<columnNum;i++){
        			colObj = columnArr.getJSONObject(i);
        			if(StringTools.isNotEmpty(colObj.getString("colcnname"))){
        				commentsList.add(colObj.getString("colcnname").trim());
        			}else{
        				commentsList.add("");
        			}
        			//获取字段类型
        			dataTypeList.add(colObj.getString("datatype").trim().toLowerCase());
        			//字段长度
        			if(colObj.getInteger("length")!=null){
        				dataLengthList.add(colObj.getInteger("length")+"");
        			}else{
        				dataLengthList.add("");
        			}
        			//字段精度
        			if(colObj.getInteger("precision_val")!=null){
        				columnScaleList.add(colObj.getInteger("precision_val")+"");
        			}else{
        				columnScaleList.add("");
        			}
        			//字段名称
        			if(StringTools.isNotEmpty(colObj.getString("colname"))){
                		columnNameList.add(colObj.getString("colname").trim());
        			}else{
        				columnNameList.add("");
        			}
        		}
        		
				if (columnNum > 500) {
					tableConfigBean.setCheckFlag(false);
					tableConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
				} else {
					// 获取用户自定义的字段信息
					tableConfigBean = queryUserConfigData(stmt, dbType, schemaName, tableName, tableConfigBean);
					if (tableConfigBean.isCheckFlag()) {
						tableConfigBean.setCheckFlag(true);
						tableConfigBean.setCommentsList(commentsList);
						
						tableConfigBean.setDataTypeList(dataTypeList);
						tableConfigBean.setDataLengthList(dataLengthList);
						tableConfigBean.setColumnScaleList(columnScaleList);
						tableConfigBean.setColumnNameList(columnNameList);
					}
				}
			} else {
				tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("没有解析出DACP字段接口中的字段信息!");
			}
		} catch (Exception e) {
			logger.error("DACP字段接口解析异常或数据库表查询失败！"+e.toString());
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("DACP字段接口解析异常或数据库表查询失败!");
			
		}
		return tableConfigBean;
	}
}
