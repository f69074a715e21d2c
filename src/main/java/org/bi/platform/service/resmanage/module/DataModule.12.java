package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.dataview.module.DataViewModule;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule{
    @Autowired
    private DataViewModule dataViewModule;
	/**
	 * queryColumnDataList: 数据生成后查看列表<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	public JSONObject queryColumnDataList(String companyId , String userId , String type , String dataId,
			String zsCount, int page, int rows){
		JSONObject json = new JSONObject();
		List<HashMap<String,String>> resultHashMapList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> hashMapError = new HashMap<String,String>();
		int i;
		String querySql 	= null;
		List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryUsedAttrConfig", dataId);
		int columnNum = attrList.size();
		AttrConfigBean attrConfigBean = null;
		StringBuffer fieldNames = new StringBuffer();
		String attrId 	 = null;
		String filterType = null;
		String dimId	= null;
		String fieldName = null;
		String attrType  = null;
		String expression = null;
        DBInfoBean connectDBInfo = null;
        if("5".equals(type)){
            connectDBInfo = getConnectDBInfo(dataId, "5");
       }
        StringBuilder dimCondition = new StringBuilder(" where 1=1");
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean =  attrList.get(i);
			if(DataConstant.DATA_USED.equals(attrConfigBean.getIsUsed())){
			    String currDimId = attrConfigBean.getDimId();
	            if(StringTools.isNotEmpty(currDimId)){
	                String[] dimCodeArray = dataViewModule.getDimAuthorityCodeArray(currDimId, userId);
	                if(null != dimCodeArray && dimCodeArray.length > 0){
	                    String currAttrId = attrConfigBean.getAttrId();
	                    String dbType = "";
                        if("5".equals(type)){
                            currAttrId = attrConfigBean.getFieldName();
                            dbType =connectDBInfo.getDbType();
                        }
	                    dimCondition.append(" and ").append(currAttrId).append(" in(");
	                                	                
	                    if(dbType.equalsIgnoreCase("spark")&&"1".equals(attrConfigBean.getAttrType())){
	                        for(String dimCode : dimCodeArray){
	                            dimCondition.append(dimCode.replaceAll("[ABC]{1}$",""));
	                            dimCondition.append(",");
	                        }
                            dimCondition.setLength(dimCondition.length() -1);

	                    }else{
	                        String dimCodeStr = StringTools.arryToStr(dimCodeArray);
	                        dimCondition.append(dimCodeStr);
	                    }	                    
	                    dimCondition.append(")");
	                }
	            }
			    attrId = attrConfigBean.getAttrId();
				fieldName = attrConfigBean.getFieldName();
				if("5".equals(type)){
					attrType = attrConfigBean.getAttrType();
					if("2".equals(attrType)){
						expression = attrConfigBean.getExpression();
						fieldNames.append(DBFactory.getInstance(connectDBInfo.getDbType()).getFormatDateFun(expression, fieldName));
					}else{
						fieldNames.append(fieldName);
					}			
					fieldNames.append(" as ");
					fieldNames.append(attrId);
				}else{
					fieldNames.append(attrId);
				}
				if( i != ( columnNum -1 ) ){
					fieldNames.append(DataConstant.DATA_COMMA);
				}
				attrConfigBean.setColumnLabel( attrId.toLowerCase() );
				//对于一些特殊过滤类型设置过滤类型
				filterType = attrConfigBean.getFilterType();
				dimId = attrConfigBean.getDimId();
				if("2".equals(filterType) || "4".equals(filterType)
						|| "6".equals(filterType) || "7".equals(filterType)
						|| "9".equals(filterType) || "A".equals(filterType)
						|| "B".equals(filterType) || "C".equals(filterType) ){
					attrConfigBean.setFilterType(filterType);
				}else{
					attrConfigBean.setFilterType(dimId);
				}
			}
		}
		

        DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
        Connection conn 		= null;
        Statement  stmt 		= null;
        ResultSet  rs 			= null;
        JSONObject  columnDataObject 	= null;
        JSONArray columnDataList =  new JSONArray();
        DBUtil dBUtil = null;
        boolean retVal = true;
        try{
        	if("5".equals(type)){
                conn = StorageDBUtil.getIntance().getConnection(connectDBInfo);

        	}else{

                conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
                dBUtil = DBFactory.getInstance("postgresql");
                retVal = dBUtil.isExistTable(dbInfoBean.getDbSchema(), dataId, "postgresql",conn);   
                
        	}
            stmt =  conn.createStatement();
            if(retVal){
            
            if("1".equals(type)) {
            		querySql = "select "+ fieldNames.toString() +" from "+
							dbInfoBean.getDbSchema() + "." + dataId + dimCondition.toString() + 
							" order by row_num";
            	}else if("5".equals(type)){
	        		querySql = "select "+ fieldNames.toString() +" from "+ 
	        					connectDBInfo.getDataTable() + dimCondition.toString() ;
	        	}else{
	        		querySql = "select "+ fieldNames.toString() +" from "+
							dbInfoBean.getDbSchema() + "." + dataId + dimCondition.toString() + 
							" order by record_num desc, row_num";
	        	}
        	StringBuilder cntSql = new StringBuilder();
			if("5".equals(type)){
				cntSql.append("select count(*) from (").append(querySql).append(") t");
            	rs = stmt.executeQuery(cntSql.toString());
    			while (rs.next()) {
    				zsCount = rs.getString(1);
    			}
			}
    		json.put("total", zsCount);
    		json.put("pagesize", rows);
    		json.put("page", page);
    		int cntNumInt = StringTools.convertIntoInt(zsCount,1);
    		int totalPages = cntNumInt/rows;
    		if(cntNumInt%rows != 0){
    			totalPages = totalPages + 1;
    		}
    		json.put("totalPages", totalPages);   		
    		if("5".equals(type)){
    			querySql = DBFactory.getInstance(connectDBInfo.getDbType()).getPageSql(querySql, page, rows);
    		}else{
    			querySql = DBFactory.getInstance(dbInfoBean.getDbType()).getPageSql(querySql, page, rows);
    		}
            logger.info("**********sql*********"+querySql);
        	rs = stmt.executeQuery(querySql);

			String name				= null;
			String value            = null;
			ResultSetMetaData rsmd  = rs.getMetaData();
			while( rs.next() ){
				columnDataObject = new JSONObject();
				for( i = 1 ; i<= columnNum ; i++){
					name = rsmd.getColumnLabel(i).toLowerCase();
					if("5".equals(type) && "biselfcolumn".equals(name)){
						continue;
					}
					value = rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value = xmlEncode(value);
						value = subZeroAndDot(value);
					}
					columnDataObject.put(name,value);
				}
				columnDataList.add(columnDataObject);
			}
			if(columnDataList.size() > 0) {
				columnDataList = changeViewDataByFilter(attrList,columnDataList,companyId);
				json.put("rows", columnDataList);
			}else{
        		hashMapError.put("jqGridError", "noData");
            	resultHashMapList.add(hashMapError);
            	json.put("rows", resultHashMapList);
        	}
            
            }else{
            		hashMapError.put("jqGridError", "true");
                	resultHashMapList.add(hashMapError);
                	json.put("rows", resultHashMapList);
            }
        	
        }catch(Exception e){
        	hashMapError.put("jqGridError", "true");
        	resultHashMapList.add(hashMapError);
        	json.put("rows", resultHashMapList);
        	logger.error("数据生成后查看列表获取失败:"+e.toString());
        }finally{
        	if(null != stmt){
        		try{
        			stmt.close();
        		}catch(Exception e){
        			logger.error("数据库Statement关闭异常:"+ e.toString());
        		}
        	}
        	if(null != conn){
        		try{
        			conn.close();
        		}catch(Exception e){
        			logger.error("数据库Connection关闭异常:" + e.toString());
        		}
        	}
        }
		return json;
	}
	/**
	 * queryTableViewColumnDataList: 数据服务查看列表<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	public JSONObject queryTableViewColumnDataList(String companyId ,String userId, String type, String viewId,
			String zsCount, int page, int rows){
		JSONObject json = new JSONObject();
		List<HashMap<String,String>> resultHashMapList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> hashMapError = new HashMap<String,String>();
		int i;
		String querySql 	= null;
		List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryViewAttrConfig", viewId);
		int columnNum = attrList.size();
		AttrConfigBean attrConfigBean = null;
		StringBuffer fieldNames = new StringBuffer();
		String dataId	= null;
		String attrId 	 = null;
		String filterType = null;
		String dimId	= null;
		String fieldName = null;
		String attrType  = null;
		String expression = null;		
		
        DBInfoBean connectDBInfo = getConnectDBInfo(viewId, "7");
        StringBuilder dimCondition = new StringBuilder();
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean =  attrList.get(i);
            String currDimId = attrConfigBean.getDimId();
            if(StringTools.isNotEmpty(currDimId)){
                String[] dimCodeArray = dataViewModule.getDimAuthorityCodeArray(currDimId, userId);
                if(null != dimCodeArray && dimCodeArray.length > 0){
                    String currAttrId = attrConfigBean.getAttrId();
                    String dbType = "";
                    if("5".equals(type)){
                        currAttrId = attrConfigBean.getFieldName();
                        dbType =connectDBInfo.getDbType();
                    }
                    dimCondition.append(" and ").append(currAttrId).append(" in(");
                                                    
                    if(dbType.equalsIgnoreCase("spark")&&"1".equals(attrConfigBean.getAttrType())){
                        for(String dimCode : dimCodeArray){
                            dimCondition.append(dimCode.replaceAll("[ABC]{1}$",""));
                            dimCondition.append(",");
                        }
                        dimCondition.setLength(dimCondition.length() -1);

                    }else{
                        String dimCodeStr = StringTools.arryToStr(dimCodeArray);
                        dimCondition.append(dimCodeStr);
                    }                       
                    dimCondition.append(")");
                }
            }
            dataId = attrConfigBean.getDataId();
			attrId = attrConfigBean.getAttrId();
			fieldName = dataId + "." + attrConfigBean.getFieldName();
			attrType = attrConfigBean.getAttrType();
			if("2".equals(attrType)){
				expression = attrConfigBean.getExpression();
				fieldNames.append(DBFactory.getInstance(connectDBInfo.getDbType()).getFormatDateFun(expression, fieldName));
			}else{
				fieldNames.append(fieldName);
			}
			fieldNames.append(" as ");
			fieldNames.append(attrId);
			if( i != ( columnNum - 1 ) ){
				fieldNames.append(DataConstant.DATA_COMMA);
			}
			attrConfigBean.setColumnLabel( attrId.toLowerCase() );
			//对于一些特殊过滤类型设置过滤类型
			filterType = attrConfigBean.getFilterType();
			dimId = attrConfigBean.getDimId();
			if("2".equals(filterType) || "4".equals(filterType)
					|| "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType) ){
				attrConfigBean.setFilterType(filterType);
			}else{
				attrConfigBean.setFilterType(dimId);
			}
		}

		List<TableViewConfigBean> dataIdList = getDAO().selectList("DataMapper.queryViewDataId", viewId);
		String tableSql = getTableSql(dataIdList);
		String joinSql = "";
		if(dataIdList.size() != 1){
			joinSql = getJoinSql(dataIdList,viewId);
		}
        Connection conn 		= null;
        Statement  stmt 		= null;
        ResultSet  rs 			= null;
        JSONObject  columnDataObject 	= null;
        JSONArray columnDataList =  new JSONArray();
        try{
            conn = StorageDBUtil.getIntance().getConnection(connectDBInfo);

            stmt =  conn.createStatement();
        	querySql = "select "+ fieldNames.toString() +" from "+tableSql;
			if(joinSql.length()>0){
				querySql = querySql + " where ";
				querySql = querySql + joinSql;
				if(dimCondition.length()>0){
					querySql = querySql + dimCondition;
				}
			}else{
			    if(dimCondition.length()>0){
			        querySql = querySql + " where 1=1" + dimCondition;
			    }
			}
        	StringBuilder cntSql = new StringBuilder();
			cntSql.append("select count(*) from (").append(querySql).append(") t");
        	rs = stmt.executeQuery(cntSql.toString());
			while (rs.next()) {
				zsCount = rs.getString(1);
			}
    		json.put("total", zsCount);
    		json.put("pagesize", rows);
    		json.put("page", page);
    		int cntNumInt = StringTools.convertIntoInt(zsCount,1);
    		int totalPages = cntNumInt/rows;
    		if(cntNumInt%rows != 0){
    			totalPages = totalPages + 1;
    		}
    		json.put("totalPages", totalPages);   		
			querySql = DBFactory.getInstance(connectDBInfo.getDbType()).getPageSql(querySql, page, rows);
        	rs = stmt.executeQuery(querySql);

			String name				= null;
			String value            = null;
			ResultSetMetaData rsmd  = rs.getMetaData();
			while( rs.next() ){
				columnDataObject = new JSONObject();
				for( i = 1 ; i<= columnNum ; i++){
					name = rsmd.getColumnLabel(i).toLowerCase();
					if("5".equals(type) && "biselfcolumn".equals(name)){
						continue;
					}
					value = rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value = xmlEncode(value);
						value = subZeroAndDot(value);
					}
					columnDataObject.put(name,value);
				}
				columnDataList.add(columnDataObject);
			}
			if(columnDataList.size() > 0){
				columnDataList = changeViewDataByFilter(attrList,columnDataList,companyId);
				json.put("rows", columnDataList);
			}else{
				hashMapError.put("jqGridError", "noData");
		        resultHashMapList.add(hashMapError);
				json.put("rows", resultHashMapList);
			}
            
        }catch(Exception e){
        	hashMapError.put("jqGridError", "true");
        	resultHashMapList.add(hashMapError);
        	json.put("rows", resultHashMapList);
        	logger.error("数据生成后查看列表获取失败:"+e.toString());
        }finally{
        	if(null != stmt){
        		try{
        			stmt.close();
        		}catch(Exception e){
        			logger.error("数据库Statement关闭异常:"+ e.toString());
        		}
        	}
        	if(null != conn){
        		try{
        			conn.close();
        		}catch(Exception e){
        			logger.error("数据库Connection关闭异常:" + e.toString());
        		}
        	}
        }
		return json;
	}

	private DBInfoBean getConnectDBInfo(String dataId,String type){
    	DBInfoBean dbInfo = null;
    	if(StringTools.isNotEmpty(dataId)){
			if("5".equals(type)){
	    		dbInfo = (DBInfoBean) getDAO().selectOne("DataViewMapper.getConnectDBInfo", dataId);
			}else if("7".equals(type)){
				dbInfo = (DBInfoBean) getDAO().selectOne("DataViewMapper.getViewConnectDBInfo", dataId);
			}
    	}
    	return dbInfo;
    }
    public String getTableSql(List<TableViewConfigBean> dataIdList){
    	StringBuilder tableSql = new StringBuilder();
    	TableViewConfigBean tableView = null;
		int j = 0;
		for(j=0;j<dataIdList.size();j++){
			tableView = dataIdList.get(j);
			tableSql.append(tableView.getDataTable());
			tableSql.append(" ");
			tableSql.append(tableView.getDataId());
			tableSql.append(",");
		}
		tableSql.setLength(tableSql.length()-1);
		return  tableSql.toString();
    }
    public String getJoinSql(List<TableViewConfigBean> dataIdList,String viewId){
    	StringBuilder joinSql = new StringBuilder();
    	List<TableViewConfigBean> joinList = getDAO().selectList("DataMapper.queryViewJoinList", viewId);
    	int j = 0;
    	int k = 0;
    	TableViewConfigBean tableView = null;
    	TableViewConfigBean joinView = null;
    	String attrFieldId = null;
    	String joinDataId = null;
    	for(k=0;k<joinList.size();k++){
    		if(k != 0){
    			joinSql.append(" and ");
    		}
    		joinView = joinList.get(k);
    		attrFieldId = joinView.getAttrFieldId();
    		for(j=0;j<dataIdList.size();j++){
    			tableView = dataIdList.get(j);
    			joinDataId = tableView.getDataId();
    			if(j!=0&&j%2==0){
    				joinSql.append(" = ");
    			}
    			if(j%2==0){
    				joinSql.append(joinDataId+"."+attrFieldId);
    				if(j>0&&j!=dataIdList.size()-1){
    					joinSql.append(" and ");
    					joinSql.append(joinDataId+"."+attrFieldId);
    				}
    			}else{
    				joinSql.append(" = ");
    				joinSql.append(joinDataId+"."+attrFieldId);
    				if(j!=dataIdList.size()-1){
    					joinSql.append(" and ");
    					joinSql.append(joinDataId+"."+attrFieldId);
    				}
    			}
    		}
    	}
    	return joinSql.toString();
    }
	/**
	 * changeViewDataByFilter: 针对不同的过滤类型对数据进行转换<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	private JSONArray changeViewDataByFilter(List<AttrConfigBean> attrList,
			JSONArray columnDataList,String companyId) {
		AttrConfigBean attrConfigBean = null;
		int i;
		int columnNum = attrList.size();
		String filterType = null;
		String columnLabel = null;
		String[] keyArr = null;
		int j ;
		JSONObject dataObject = null;
		String str = null;
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean = attrList.get(i);
			filterType = attrConfigBean.getFilterType();
			columnLabel = attrConfigBean.getColumnLabel();
			if("2".equals(filterType)     || "4".equals(filterType)
					|| "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType) ){
				if("2".equals(filterType)){
					for(j = 0; j < columnDataList.size(); j++ ){
						dataObject = columnDataList.getJSONObject(j);
						str = dataObject.getString(columnLabel);
						if(StringTools.isNotEmpty(str)){
							str = subZeroAndDot(str);
						}
						dataObject.put(columnLabel,str);
					}
				}
			}else{
				keyArr = new String[columnDataList.size()];
				for( j = 0 ; j < columnDataList.size() ; j++){
					dataObject = columnDataList.getJSONObject(j);
					keyArr[j] = dataObject.getString(columnLabel);		
				}
				columnDataList = changeDim(columnLabel,columnDataList,companyId,filterType,keyArr);
			}
		}
		return columnDataList;
	}
	
}
