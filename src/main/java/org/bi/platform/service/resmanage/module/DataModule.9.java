package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.openapi.bean.ApiTableBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.ClassifyBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.platform.service.resmanage.util.UploadUtil;
import org.bi.util.Constant;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule{

	/**
	 * 根据dataId主键,查询文件数据的配置信息,字段信息等,返回相应的JSON结果.
	 * 备注:如果数据不存在或正在导入,返回错误标志、错误信息.
	 * @param proIdList  项目ID
	 * @param companyId  企业ID
	 * @param dataId   数据ID
	 * @param userId   用户ID
	 * @return  查询文件配置信息,字段信息等结果
	 */
	public JSONObject getFileEditData(String proIdList, String companyId,String dataId,String userId ){
		
		JSONObject json = new JSONObject();
		String importState=null;
		
		boolean flag=true;
		FileConfigBean fileConfigBean=getFileInfo(dataId);
		if(fileConfigBean!=null) {
			
			importState=fileConfigBean.getImportState();
			if("2".equals(importState)){
				json.put("resFlag", "fail");
				json.put("msg", "\u5f53\u524d\u6570\u636e\u6b63\u5728\u5bfc\u5165,\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
			}else{
				//导入状态为9或7时创建临时表
				if("9".equals(importState)||"7".equals(importState)){
					flag=createFileTmpTable(companyId, dataId, userId, importState);
				}
				
				if(flag){
					json=queryColumnInfoAndData(companyId, dataId, true);
					if (DataConstant.DATA_SUCCESS.equals(json.get("resFlag"))) {
						JSONArray dimList=getDimData(proIdList,null);
						List<AttrConfigBean> attrList=(List<AttrConfigBean>)json.get("attrDatas");
						JSONArray footerDataList = getFooterData(attrList,"");
						List<ClassifyBean> classifyList=queryClassifyList(proIdList);
						json.put("footerDatas", footerDataList);
						json.put("dimDatas", dimList);
						json.put("fileConfigBean", fileConfigBean);
						json.put("resFlag", "success");
						json.put("reUpload","success");
						json.put("classifyList", classifyList);
						
						if("7".equals(importState)){
							flag=UploadUtil.isFileExists( DynamicParam.FILE_HANDLE_MODE,companyId,dataId,fileConfigBean.getFileSuffix());
							
							if(!flag){//文件不存在
								json.put("reUpload","fail");
							}
						}
					}else{
						json.put("resFlag", "fail");
						json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
					}
					
				}else{
					json.put("resFlag", "fail");
					json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
				}
			}
		}else{
			json.put("resFlag", "fail");
			json.put("msg", "\u8be5\u6570\u636e\u4fe1\u606f\u53ef\u80fd\u5df2\u88ab\u5220\u9664,\u65e0\u6cd5\u67e5\u8be2\u8be5\u6570\u636e\u4fe1\u606f\uff01");
		}
		return json;
	}


	/**
	 * 根据数据ID,查询文件配置信息.
	 * @param dataId  数据ID
	 * @return 文件配置信息
	 */
	private FileConfigBean getFileInfo(String dataId) {
		FileConfigBean fileConfigBean=(FileConfigBean)this.getDAO().selectOne("DataMapper.queryFileConfig", dataId);
		return fileConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询连接配置信息.
	 * @param dataId  数据ID
	 * @return 连接配置信息
	 */
	private ConnectConfigBean getTableInfoDirect(String dataId) {
		ConnectConfigBean connectConfigBean=(ConnectConfigBean)this.getDAO().selectOne("DataMapper.getConnectConfig", dataId);
		return connectConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询数据表配置信息.
	 * @param dataId  数据ID
	 * @return 数据表配置信息
	 */
	private TableConfigBean getTableInfo(String dataId) {
		TableConfigBean tableConfigBean=(TableConfigBean)this.getDAO().selectOne("DataMapper.queryTableConfig", dataId);
		return tableConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询开放接口信息.
	 * @param dataId  数据ID
	 * @return 开放接口信息
	 */
	private ApiTableBean getOpenApiInfo(String dataId) {
		ApiTableBean apiTableBean=(ApiTableBean)this.getDAO().selectOne("DataMapper.getOpenApiInfo", dataId);
		return apiTableBean;
	}
	
	
	/**
	 * 根据dataId主键,查询数据表基本信息,连接表信息,字段信息等,返回相应的JSON结果.
	 * 备注:如果数据不存在,或源数据库被删除,返回错误标志、错误信息.
	 * @param proIdList  项目ID
	 * @param companyId  企业ID
	 * @param dataId   数据ID
	 * @param userId   用户ID
	 * @return  查询数据表基本信息,连接表信息,字段信息等结果
	 */
	public JSONObject getTableEditData(String proIdList, String companyId,String dataId,String userId ){
		
		JSONObject json = new JSONObject();
		String importState=null;
		
		boolean flag=true;

		TableConfigBean tableConfigBean=getTableInfo(dataId);
		if(tableConfigBean!=null) {
			
			importState=tableConfigBean.getImportState();
			if("2".equals(importState)){
				json.put("resFlag", "fail");
				json.put("msg", "\u5f53\u524d\u6570\u636e\u6b63\u5728\u5bfc\u5165,\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
			}else{
				String dbId=tableConfigBean.getDbId();
				DBConfigBean dbConfigBean=(DBConfigBean)this.getDAO().selectOne("DBMapper.getDBInfo", dbId);
				if(dbConfigBean!=null){
					if("9".equals(importState)||"7".equals(importState)
							||"A".equals(importState)){
						flag=createTableTmpTable(companyId, dataId, userId, importState);
					}
					
					if(flag){
						json=queryColumnInfoAndData(companyId, dataId, true);
						if (DataConstant.DATA_SUCCESS.equals(json.get("resFlag"))) {
							JSONArray dimList=getDimData(proIdList,null);
							List<AttrConfigBean> attrList=(List<AttrConfigBean>)json.get("attrDatas");
							JSONArray footerDataList = getFooterData(attrList,"2");
							List<ClassifyBean> classifyList=queryClassifyList(proIdList);
							json.put("footerDatas", footerDataList);
							json.put("dimDatas", dimList);
							json.put("dbName", dbConfigBean.getDbName());
							json.put("tableConfigBean", tableConfigBean);
							json.put("resFlag", "success");
							json.put("classifyList", classifyList);
						}else{
							json.put("resFlag", "fail");
							json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
						}
						
					}else{
						json.put("resFlag", "fail");
						json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
					}
				}else{
					json.put("resFlag", "fail");
					json.put("msg", "\u6e90\u6570\u636e\u5e93\u5df2\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u4fee\u6539\u6570\u636e\uff01");
				}
			}
		}else{
			json.put("resFlag", "fail");
			json.put("msg", "\u8be5\u6570\u636e\u4fe1\u606f\u53ef\u80fd\u5df2\u88ab\u5220\u9664,\u65e0\u6cd5\u67e5\u8be2\u8be5\u6570\u636e\u4fe1\u606f\uff01");
		}
		return json;
	}
	
	
	/**
	 * 通过数据ID获取字段配置,可用上传文件的表头名称作为字段描述
	 * @param dataId 文件或表ID
	 * @param companyId 企业ID
	 * @param changeTitleType 为1时使用上传文件的表头名称
	 * @param fileConfigBean 文件配置信息
	 * @return 字段配置List<AttrConfigBean>
	 */
	public List<AttrConfigBean> queryColumnInfoByFile(String dataId,String companyId,String changeTitleType,FileConfigBean fileConfigBean){
		
		List<AttrConfigBean> resList=new ArrayList<AttrConfigBean>();
		List<AttrConfigBean> attrList=this.getDAO().selectList("DataMapper.queryAllAttrConfig", dataId);
		int columnNum=attrList.size();
		AttrConfigBean attrConfigBean=null;
		String fieldName=null;
		String funcLabel=null;
		String attrId=null;
		String attrClass=null;
		String[] idArr=new String[columnNum];
		String[] fieldNameArr=new String[columnNum];
		String[] titleArr=null;
		
		List<String> titleList=new ArrayList<String>();
		if(DataConstant.DATA_ONE.equals(changeTitleType)){

			titleArr=fileConfigBean.getTitleArr();

			for(int i=0;i<titleArr.length;i++){
				titleList.add(titleArr[i]);
			}
		}
		
		for(int i=0;i<columnNum;i++){
			attrConfigBean=attrList.get(i);
			attrId=attrConfigBean.getAttrId();
			fieldName=attrConfigBean.getFieldName();
			attrClass=attrConfigBean.getAttrClass();
			
			idArr[i]=attrId;
			
			if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
				fieldNameArr[i]="";
			}else{
				fieldNameArr[i]=fieldName;
				
				if(DataConstant.DATA_ONE.equals(changeTitleType)){
					attrConfigBean.setAttrName(titleList.get(0));
					titleList.remove(0);
				}
			}
		}
		List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);
		String[]  nameArr=listToStringArr(columnNameList);
		
		String filterType=null;
		String dimId=null;
		String attrType=null;
		String columnFilterTypeName=null;
		String columnType=null;
		
		for(int i=0;i<columnNum;i++){
			attrConfigBean=attrList.get(i);
			attrConfigBean.setColumnLabel(columnNameList.get(i));

			filterType=attrConfigBean.getFilterType();
			dimId=attrConfigBean.getDimId();
			attrClass=attrConfigBean.getAttrClass();

			if(!("2".equals(filterType)||"4".equals(filterType)
					||"6".equals(filterType)||"7".equals(filterType)
					||"9".equals(filterType)||"A".equals(filterType)
					||"B".equals(filterType)||"C".equals(filterType))){//不是通用过滤器
				attrConfigBean.setFilterType(dimId);
				
			}else{
				attrConfigBean.setFilterType(filterType);
			}
			

			filterType=attrConfigBean.getFilterType();
			columnFilterTypeName=getFilterTypeName(filterType, companyId);
			if(StringTools.isEmpty(columnFilterTypeName)){
				columnType=attrConfigBean.getColumnType();
				if(columnType.startsWith("decimal")){
					attrConfigBean.setFilterType("2");
					attrConfigBean.setColumnFilterTypeName("\u6570\u503c");
				}else{
					attrConfigBean.setFilterType("9");
					attrConfigBean.setColumnFilterTypeName("\u5b57\u7b26");
				}
			}else{
				attrConfigBean.setColumnFilterTypeName(columnFilterTypeName);
			}
			
			attrType=attrConfigBean.getAttrType();
			attrConfigBean.setOriginAttrType(attrType);
			
			if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//自定义列
				
				fieldName=attrConfigBean.getFieldName();
				
				funcLabel=changeFieldNameToFuncLabel(fieldName, idArr, nameArr, columnNum);
				attrConfigBean.setFuncLabel(funcLabel);
				
				fieldName=changeFieldNameByIdToName(fieldName,idArr,fieldNameArr,columnNum);
				attrConfigBean.setFieldName(fieldName);
				
			}
			
			attrConfigBean.setOriginFilterType(filterType);
			attrConfigBean.setOriginColumnType(attrConfigBean.getColumnType());
			attrConfigBean.setOriginColLength(attrConfigBean.getColLength());
			attrConfigBean.setOriginColScale(attrConfigBean.getColScale());
			
			resList.add(attrConfigBean);
		}
		
		return resList;
	}
	
	
	/**
	 * 通过数据ID获取字段配置
	 * @param dataId 文件或表ID
	 * @param companyId 企业ID
	 * @return 字段配置List<AttrConfigBean>
	 */
	public List<AttrConfigBean> queryColumnInfoByDataId(String dataId,String companyId){
			List<AttrConfigBean> resList=new ArrayList<AttrConfigBean>();
			List<AttrConfigBean> attrList=this.getDAO().selectList("DataMapper.queryAllAttrConfig", dataId);
			int columnNum=attrList.size();
			AttrConfigBean attrConfigBean=null;
			String fieldName=null;
			String funcLabel=null;
			String attrId=null;
			String attrClass=null;
			String[] idArr=new String[columnNum];
			String[] fieldNameArr=new String[columnNum];
			for(int i=0;i<columnNum;i++){
				attrConfigBean=attrList.get(i);
				attrId=attrConfigBean.getAttrId();
				fieldName=attrConfigBean.getFieldName();
				attrClass=attrConfigBean.getAttrClass();
				
				idArr[i]=attrId;
				
				if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
					fieldNameArr[i]="";
				}else{
					fieldNameArr[i]=fieldName;
				}
			}
			List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);
			String[]  nameArr=listToStringArr(columnNameList);
			
			String filterType=null;
			String dimId=null;
			String attrType=null;
			String columnFilterTypeName=null;
			String columnType=null;
			
			for(int i=0;i<columnNum;i++){
				attrConfigBean=attrList.get(i);
				attrConfigBean.setColumnLabel(columnNameList.get(i));

				filterType=attrConfigBean.getFilterType();
				dimId=attrConfigBean.getDimId();
				attrClass=attrConfigBean.getAttrClass();

				if(!("2".equals(filterType)||"4".equals(filterType)
						||"6".equals(filterType)||"7".equals(filterType)
						||"9".equals(filterType)||"A".equals(filterType)
						||"B".equals(filterType)||"C".equals(filterType))){//不是通用过滤器
					attrConfigBean.setFilterType(dimId);
					
				}else{
					attrConfigBean.setFilterType(filterType);
				}
				

				filterType=attrConfigBean.getFilterType();
				columnFilterTypeName=getFilterTypeName(filterType, companyId);
				if(StringTools.isEmpty(columnFilterTypeName)){
					columnType=attrConfigBean.getColumnType();
					if(columnType.startsWith("decimal")){
						attrConfigBean.setFilterType("2");
						attrConfigBean.setColumnFilterTypeName("\u6570\u503c");
					}else{
						attrConfigBean.setFilterType("9");
						attrConfigBean.setColumnFilterTypeName("\u5b57\u7b26");
					}
				}else{
					attrConfigBean.setColumnFilterTypeName(columnFilterTypeName);
				}
				
				attrType=attrConfigBean.getAttrType();
				attrConfigBean.setOriginAttrType(attrType);
				
				if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//自定义列
					
					fieldName=attrConfigBean.getFieldName();
					
					funcLabel=changeFieldNameToFuncLabel(fieldName, idArr, nameArr, columnNum);
					attrConfigBean.setFuncLabel(funcLabel);
					
					fieldName=changeFieldNameByIdToName(fieldName,idArr,fieldNameArr,columnNum);
					attrConfigBean.setFieldName(fieldName);
					
				}
				
				attrConfigBean.setOriginFilterType(filterType);
				attrConfigBean.setOriginColumnType(attrConfigBean.getColumnType());
				attrConfigBean.setOriginColLength(attrConfigBean.getColLength());
				attrConfigBean.setOriginColScale(attrConfigBean.getColScale());
				
				resList.add(attrConfigBean);
			}
			
			return resList;
	}
	
	
	
	/**
	 * 通过字段配置获取格式化的字段描述信息<br>
	 * 当type=2时，附加字段名称
	 * @param attrList 字段配置信息
	 * @param type 为2时描述信息中包含字段名称
	 * @return 字段描述信息列表
	 */
	public JSONArray getFooterData(List<AttrConfigBean> attrList,String type){
		JSONArray footerDataList = new JSONArray();
		JSONObject footerDataObject = null;
		
		StringBuffer strBuf=new StringBuffer();
		
		AttrConfigBean attrConfigBean = null;
		
		String columnLabel = null;
		String attrName = null;
		String feildName = null;
		
		int columnNum=attrList.size();
		for (int i = 0; i < columnNum; i++) {
			strBuf=new StringBuffer();
			footerDataObject = new JSONObject();
			attrConfigBean = attrList.get(i);
			
			columnLabel = attrConfigBean.getColumnLabel();
			attrName = attrConfigBean.getAttrName();
			feildName = attrConfigBean.getFieldName();
			
			if("2".equals(type)){
				strBuf.append("\u540d\u79f0: "+feildName+"<br>");
			}
			if (StringTools.isNotEmpty(attrName)) {
				strBuf.append("\u63cf\u8ff0: "+attrName);
			}
			
			footerDataObject.put("name", columnLabel);
			footerDataObject.put("desc", strBuf.toString());

		
			footerDataList.add(footerDataObject);
		}

		return footerDataList;
	}
	
	
	/**
	 * 查询文件或数据表的 列信息和列数据信息
	 * @param companyId 企业ID
	 * @param dataId 文件或表ID
	 * @param temp true:查询临时表全部数据，false:查询正式表前十行数据
	 * @return 列信息和列数据信息
	 */
	public JSONObject queryColumnInfoAndData(String companyId,String dataId,boolean temp){
			
		JSONObject json=new JSONObject();
		List<AttrConfigBean> attrList=queryColumnInfoByDataId(dataId,companyId);
		
		//数据ID在字段配置中不存在时,不查询对应的数据表
		if(attrList==null||attrList.isEmpty()){
			json.put("resFlag", "fail");
			logger.error("查询列信息和列数据信息失败:未找到字段配置信息");
			return json;
		}
		
		int columnNum=attrList.size();
		List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);

		DBInfoBean dbInfoBean=StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
				
		String querySql=null;
				
		JSONObject columnDataObject=null;
		JSONArray columnDataList=new JSONArray();
		
		try{

			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			String fieldNames=null;
			if(temp){
				fieldNames=getTempFieldName(dataId,attrList);//临时表字段名称
				querySql="select "+fieldNames.toString()+" from "+dbInfoBean.getDbSchema()+DataConstant.DATA_PERIOD+dataId+"_TMP"+" order by row_num asc";
			}else{
				fieldNames=getAttrIds(attrList);
				querySql="select "+fieldNames+" from "+dbInfoBean.getDbSchema()+DataConstant.DATA_PERIOD+dataId+" limit 10";
			}

			rs=stmt.executeQuery(querySql);
			String name=null;
			String value=null;
			while(rs.next()){
				columnDataObject=new JSONObject();
				for(int i=1;i<=columnNum;i++){
					name=columnNameList.get(i-1);
					value=rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value=xmlEncode(value);
					}
					columnDataObject.put(name, value);
				}
				columnDataList.add(columnDataObject);
			}

			columnDataList=changeColumnDataByFilter(attrList,columnDataList,companyId,dataId);

			json.put("resFlag", "success");
			json.put("columnNum", columnNum);
			json.put("attrDatas", attrList);
			json.put("columnDatas", columnDataList);

		}catch(Exception e){
			json.put("resFlag", "fail");
			logger.error("查询列信息和列数据信息失败:"+e.toString());
		}finally{
			if(null!=stmt){
				try{
					stmt.close();
				}catch(Exception e){
					logger.error("数据库Statement关闭异常:"+e.toString());
				}
			}
			if(null!=conn){
				try{
					conn.close();
				}catch(Exception e){
					logger.error("数据库Connection关闭异常:"+e.toString());
				}
			}
		}

		return json;
	}

	
	/**
	 * 根据字段的过滤器转换字段值（使用名称代替ID）
	 * @param attrList 字段配置信息
	 * @param columnDataList 列数据
	 * @param companyId 企业ID
	 * @param dataId 数据ID
	 * @return 转换后的列数据
	 */
	private JSONArray changeColumnDataByFilter(List<AttrConfigBean> attrList,JSONArray columnDataList,String companyId,String dataId){
		AttrConfigBean attrConfigBean=null;
		
		int columnNum=attrList.size();
		
		String filterType=null;
		String fieldName=null;
		String columnLabel=null;
		String[] keyArr=null;
		
		for(int i=0;i<columnNum;i++){
			
			attrConfigBean=attrList.get(i);

			filterType=attrConfigBean.getFilterType();
			
			columnLabel=attrConfigBean.getColumnLabel();
			
			if("2".equals(filterType)||"4".equals(filterType)
					||"6".equals(filterType)||"7".equals(filterType)
					||"9".equals(filterType)||"A".equals(filterType)
					||"B".equals(filterType)||"C".equals(filterType)){
				columnDataList=changeCommonFilter(filterType,columnLabel,columnDataList);
			}else{
				fieldName=attrConfigBean.getFieldName();
				keyArr=queryChangeDimData(fieldName,dataId,companyId);
				columnDataList=changeDim(columnLabel, columnDataList,companyId, filterType, keyArr);
			}

		}
		
		return columnDataList;
		
	}
	
	
	/**
	 * 转换通用过滤中的字段值
	 * @param filterType 过滤器ID
	 * @param columnLabel 列标签
	 * @param columnDataList 列数据
	 * @return 转换后的列数据
	 */
	private JSONArray changeCommonFilter(String filterType,String columnLabel,JSONArray columnDataList){
		JSONObject dataObject=null;
		
		String value=null;
		for(int i=0;i<columnDataList.size();i++){
			dataObject=columnDataList.getJSONObject(i);
			value=dataObject.getString(columnLabel);
			if(StringTools.isNotEmpty(value)){
				value=getCommonFilterValue(filterType,value);
				dataObject.put(columnLabel, value);
			}
		}
		
		return columnDataList;
	}

}
