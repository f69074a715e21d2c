/*
 * Stores and runs saved data links, each a join definition made of a master record plus node,
 * relation, select and where rows that all share one generated dataId. Front-end JSON is turned
 * into beans by getDataLinkByStr and written by saveDataLink; getDataLinkBean reads them back. For
 * previews, the same JSON goes to DataLinkUtil to build SQL. getResultList then runs that SQL on
 * the company storage database as a count plus a paged query, and getDimCacheMap swaps dimension
 * codes for labels. Listing methods branch on the user's first job id, "A" or "B". The only state
 * used is the inherited DAO and logger; company database info is looked up again on each call.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.bace.DBInfoBean;
import org.bi.bace.LinkRelationBean;
import org.bi.bace.LinkWhereBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.platform.service.resmanage.bean.LinkNodeBean;
import org.bi.platform.service.resmanage.bean.LinkSelectBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.util.DataLinkUtil;
import org.bi.util.ManageDBUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;

/**
* @Description: 数据连接模型层
*/
@Service
public class DataLinkModule extends BaseModule {
	
	/**
	 * Values written by getLinkNodeBeanByDataId into LinkNodeBean.setIsMaster: "1" when the caller
	 * flags the node as master, "0" otherwise.
	 */
	private static String IsMaster = "1";
	private static String IsNotMaster = "0";
	private static String is_flag = "0";
	/**
	 * Attribute type code that getAttrTypeStr treats as already string-typed, so a join side with
	 * this type is never wrapped in a varchar cast.
	 */
	private static String attr_str = "3";
	
	/**
	 * Fills the given node in place and returns that same bean. It loads the select rows for the
	 * node's nodeDataId, sets the master flag from mNodeFlag, and takes the display name from the
	 * result.
	 */
	public LinkNodeBean getLinkNodeBeanByDataId(LinkNodeBean linkNodeBean,boolean mNodeFlag){
		
		LinkSelectBean linkSelectBean = new LinkSelectBean();
		linkSelectBean.setDataId(linkNodeBean.getNodeDataId());
		List<LinkSelectBean> linkSelectBeanList = null;
		// printSql logs the mapped statement with this parameter, then selectList runs the same
		// statement with the same parameter.
		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.queryDataSelectByDId", linkSelectBean);
		linkSelectBeanList = this.getDAO().selectList("DataLinkMapper.queryDataSelectByDId", linkSelectBean);
		if(mNodeFlag){
			linkNodeBean.setIsMaster(IsMaster);
		}else{
			linkNodeBean.setIsMaster(IsNotMaster);
		}
		// Only the first row's dataName is used. A null or empty result leaves the node's existing
		// name untouched, but the list is still stored on the node.
		if (null != linkSelectBeanList && !linkSelectBeanList.isEmpty()) {
			linkNodeBean.setNodeDataName(linkSelectBeanList.get(0).getDataName());
		}
		linkNodeBean.setLinkSelectBeanList(linkSelectBeanList);
		return linkNodeBean;
	}
	
	/**
	 * PageBounds carries the page number and rows per page, which the paginator applies to the
	 * mapped statement.
	 */
	public List<TableConfigBean> queryDataNodeList(int page, int rows,LinkNodeBean linkNodeBean){
		List<TableConfigBean> tableConfigBeanList = null;
		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.queryDataNodeList", linkNodeBean);
		tableConfigBeanList = this.getDAO().selectList("DataLinkMapper.queryDataNodeList", linkNodeBean, new PageBounds(page, rows));				
		
		return tableConfigBeanList; 		
	}
	
	/**
	 * Same paging as queryDataNodeList, but runs the superuser statement so the result is not
	 * limited the way the normal list is.
	 */
	public List<TableConfigBean> queryDataNodeListForAdmin(int page, int rows,LinkNodeBean linkNodeBean){
		List<TableConfigBean> tableConfigBeanList = null;
		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.queryDataNodeListForSuper", linkNodeBean);
		tableConfigBeanList = this.getDAO().selectList("DataLinkMapper.queryDataNodeListForSuper", linkNodeBean, new PageBounds(page, rows));				
		
		return tableConfigBeanList; 		
	}
	
	/**
	 * A saveFlag of "add" creates a link; any other value, null included, updates one. Either path
	 * returns true, and database failures surface as exceptions rather than false.
	 */
	public boolean saveDataLink(DataLinkBean dataLinkBean,String saveFlag) throws SQLException{

		if("add".equals(saveFlag)){
			// The id must be set before the master insert and the four child inserts, because each
			// child insert copies dataId from this bean.
			String dataId = UniqueCodeUtil.queryDataId(getDAO());
			dataLinkBean.setDataId(dataId);
			  SQLHelp.printSql(this.getDAO(),"DataLinkMapper.insertDataLink",dataLinkBean);
			  this.getDAO().insert("DataLinkMapper.insertDataLink",dataLinkBean);
			  
			  insertDataLinkNode(dataLinkBean);
	 		  insertDataLinkRelation(dataLinkBean);
	 		  insertDataLinkSelect(dataLinkBean);
	 		  insertDataLinkWhere(dataLinkBean);
		}else{
			SQLHelp.printSql(this.getDAO(),"DataLinkMapper.updateDataLink",dataLinkBean);
			// On update, each child table is cleared by dataId and refilled from the bean. The
			// bean must therefore carry the complete node, relation, select and where lists; any
			// row left out is lost.
			this.getDAO().update("DataLinkMapper.updateDataLink",dataLinkBean);
			
			/** linkNode */
			deleteDataLinkNode(dataLinkBean);
			// The delete must come before the insert; in the other order the freshly inserted rows
			// would be removed.
			insertDataLinkNode(dataLinkBean);
			
	  		/** linkRelation */
	  		deleteDataLinkRelation(dataLinkBean);
			insertDataLinkRelation(dataLinkBean);
			
			/** linkSelect */
	  		deleteDataLinkSelect(dataLinkBean);
	  		insertDataLinkSelect(dataLinkBean);
	  		 
	  		 /** linkWhere */
	  		 deleteDataLinkWhere(dataLinkBean);
	  		 insertDataLinkWhere(dataLinkBean);
		}

		return true;
	}
	
	/**
	 * Stamps every node with the parent dataId and inserts the nodes one by one. An empty list
	 * inserts nothing, and a null list throws NullPointerException in the loop.
	 */
	private void insertDataLinkNode(DataLinkBean dataLinkBean) {

		for (LinkNodeBean LinkNodeBeanTemp : dataLinkBean.getNodeDataArray()) {
			LinkNodeBeanTemp.setDataId(dataLinkBean.getDataId());
			SQLHelp.printSql(this.getDAO(), "DataLinkMapper.insertDataLinkNode",
					LinkNodeBeanTemp);
			this.getDAO()
					.insert("DataLinkMapper.insertDataLinkNode", LinkNodeBeanTemp);
		}
	}
	 
	/**
	 * Removes every node row whose dataId matches the bean, ahead of reinsertion in saveDataLink.
	 */
	private void deleteDataLinkNode(DataLinkBean dataLinkBean) {

		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.delLinkNodeByDataId",dataLinkBean);
		this.getDAO().delete("DataLinkMapper.delLinkNodeByDataId",dataLinkBean);
	}
	
	/**
	 * Same per-row stamping and insert as the node list, applied to the join relations in
	 * nodeDataLinkArray.
	 */
	private void insertDataLinkRelation(DataLinkBean dataLinkBean) {
 		 
 		 for (LinkRelationBean linkRelationBean : dataLinkBean.getNodeDataLinkArray()) {
 			linkRelationBean.setDataId(dataLinkBean.getDataId());
 			 SQLHelp.printSql(this.getDAO(),"DataLinkMapper.insertDataLinkRelation",linkRelationBean);
 			 this.getDAO().insert("DataLinkMapper.insertDataLinkRelation",linkRelationBean);
 		 }

	}

	/**
	 * Clears all relation rows for the bean's dataId so insertDataLinkRelation can rebuild them.
	 */
	private void deleteDataLinkRelation(DataLinkBean dataLinkBean) {

		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.delLinkRelationByDataId",dataLinkBean);
		this.getDAO().delete("DataLinkMapper.delLinkRelationByDataId",dataLinkBean);
	}
	
	/**
	 * Inserts the chosen result columns from checkedArr, each tagged with the link's dataId.
	 */
	private void insertDataLinkSelect(DataLinkBean dataLinkBean) {

		for (LinkSelectBean linkSelectBean : dataLinkBean.getCheckedArr()) {
			linkSelectBean.setDataId(dataLinkBean.getDataId());
			SQLHelp.printSql(this.getDAO(),"DataLinkMapper.insertDataLinkSelect",linkSelectBean);
			this.getDAO().insert("DataLinkMapper.insertDataLinkSelect",linkSelectBean);
		}
	}
	
	/**
	 * Clears all select rows for the bean's dataId before they are reinserted.
	 */
	private void deleteDataLinkSelect(DataLinkBean dataLinkBean) {

		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.delLinkSelectByDataId",dataLinkBean);
		this.getDAO().delete("DataLinkMapper.delLinkSelectByDataId",dataLinkBean);
	}
	
	/**
	 * Inserts the filter conditions from linkWhereObjArray, each tagged with the link's dataId.
	 */
	private void insertDataLinkWhere(DataLinkBean dataLinkBean) {

		for (LinkWhereBean linkWhereBean : dataLinkBean.getLinkWhereObjArray()) {
			linkWhereBean.setDataId(dataLinkBean.getDataId());
			SQLHelp.printSql(this.getDAO(),"DataLinkMapper.insertDataLinkWhere",linkWhereBean);
			this.getDAO().insert("DataLinkMapper.insertDataLinkWhere",linkWhereBean);
		}
	}
	
	/**
	 * Clears all where rows for the bean's dataId before they are reinserted.
	 */
	private void deleteDataLinkWhere(DataLinkBean dataLinkBean) {

		SQLHelp.printSql(this.getDAO(),"DataLinkMapper.delLinkWhereByDataId",dataLinkBean);
		this.getDAO().delete("DataLinkMapper.delLinkWhereByDataId",dataLinkBean);
	}
	/**
	 * 拼接查询结果展示的SQL语句
	 * @return String    
	 */
	 public String getDataResultShow(DataLinkBean dataLinkBean,UserSessionBean userSessionBean){
		 
		 // Builds a query over the link's stored result table, which is named after the dataId.
		 // Example: dataId D1, checked attrs a and b, schema s gives "select D1.a,D1.b from s.D1
		 // order by row_num".
		 String viewStr = "";
		    StringBuffer sb = new StringBuffer();
		    StringBuffer sbTemp = new StringBuffer();
		    DBInfoBean dbInfoBean = null;
		    // If no database info exists for the company, this is null and the from clause below
		    // throws NullPointerException.
		    dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(
		    		   this.getDAO(), userSessionBean.getCompanyId());
	       sb.append("select ");
	       int k = 0;
           int t = 1;
           for (LinkSelectBean linkSelectBean : dataLinkBean.getCheckedArr()) {
        	   sb.append(dataLinkBean.getDataId() + "." + linkSelectBean.getAttrId());
        	   // A comma follows every column except the last. With three columns and t = 1, k = 0
        	   // and k = 1 add a comma and k = 2 does not.
        	   if(k < dataLinkBean.getCheckedArr().size() - t){
       				sb.append(",");
       			} 
        	   k++;
		   }
          // Drops one trailing comma if the builder ends with one, so the from clause follows a
          // clean column list.
          if (sb.toString().endsWith(",")) {
			 sbTemp.append(sb.toString().substring(0, sb.toString().length() - 1));
		  } else {
			 sbTemp.append(sb.toString());
		  }
          sbTemp.append(" from ");
          sbTemp.append(dbInfoBean.getDbSchema()+ "." + dataLinkBean.getDataId());
          sbTemp.append(" order by "+"row_num ");
		  viewStr = sbTemp.toString();
		  
		  return viewStr;
	}
	 
	 /**
	  * 将关联关系中的链接、属性和过滤条件等信息交给辅助类拼接成SQL的方法
	  * @return String  拼接好的SQL
	  */
	 public String getDataResultArray(JSONObject jsonObject,UserSessionBean userSessionBean){
		 // Converts the three JSON arrays into bean lists and hands them to DataLinkUtil to
		 // generate the join SQL. Each of the three keys must be present, or size() is called on
		 // null.
		 JSONArray nodeDataLinkArray = jsonObject.getJSONArray("nodeDataLinkArray");
		 JSONArray linkWhereObjArray = jsonObject.getJSONArray("linkWhereObjArray");
		 JSONArray checkedArr = jsonObject.getJSONArray("checkedArr");
		 DataLinkUtil dataLinkUtil = new DataLinkUtil();

		 /** 获取关联属性 */
		 List<AttrConfigBean> listAllAttr=new ArrayList<AttrConfigBean>();
		 List<LinkRelationBean> listRelation=new ArrayList<LinkRelationBean>();
		 AttrConfigBean leftAttrBean=null;
		 AttrConfigBean rightAttrBean=null;
		 LinkRelationBean linkRelationBean=null;
		 // Each relation adds two attribute beans, left then right. So n relations give 2n entries
		 // in listAllAttr, with repeats kept when attributes appear in several joins.
		 for(int i=0;i<nodeDataLinkArray.size();i++){
			 linkRelationBean = (LinkRelationBean) JSONObject.toJavaObject(
					  nodeDataLinkArray.getJSONObject(i), LinkRelationBean.class);
			 listRelation.add(linkRelationBean);
			 leftAttrBean= new AttrConfigBean();
			 leftAttrBean.setAttrId(linkRelationBean.getLeftAttrId());
			 leftAttrBean.setAttrType(linkRelationBean.getLeftAttrType());
			 listAllAttr.add(leftAttrBean);
			 rightAttrBean = new AttrConfigBean();
			 rightAttrBean .setAttrId(linkRelationBean.getRightAttrId());
			 rightAttrBean .setAttrType(linkRelationBean.getRightAttrType());
			 listAllAttr.add(rightAttrBean);

		 }
		 
		 
		 /** 获取过滤条件 */
          List<LinkWhereBean> listDataLinkWhere=new ArrayList<LinkWhereBean>();
		  LinkWhereBean linkWhereBean=null;
		  // Filter conditions are mapped straight from JSON, keeping the order the front end sent.
		  for(int i=0;i<linkWhereObjArray.size();i++){
			  linkWhereBean= (LinkWhereBean) JSONObject.toJavaObject(
					  linkWhereObjArray.getJSONObject(i), LinkWhereBean.class);
			  listDataLinkWhere.add(linkWhereBean);

		  }
		 
		 /** 获取结果选择属性 */
          List<AttrConfigBean> listSelect=new ArrayList<AttrConfigBean>();
		  AttrConfigBean selAttrBean=null;
		  // Result columns are read as AttrConfigBean here, while getDataLinkByStr reads the same
		  // checkedArr as LinkSelectBean.
		  for (int i = 0; i < checkedArr.size(); i++) {
			  selAttrBean = (AttrConfigBean) JSONObject.toJavaObject(
					  			checkedArr.getJSONObject(i), AttrConfigBean.class);
			  listSelect.add(selAttrBean);
		   }

         /** 参数注入辅助类，生成SQL语句并返回 */
         dataLinkUtil.setListAllAttr(listAllAttr);
         dataLinkUtil.setListDataLinkWhere(listDataLinkWhere);
         dataLinkUtil.setListRelation(listRelation);
         dataLinkUtil.setListSelect(listSelect);
         // All four lists must be set on the helper before generateDataLinkSql runs; the generated
         // SQL is logged and returned unchanged.
         String sql= dataLinkUtil.generateDataLinkSql();
         logger.info("数据连接拼接好的SQL：" + sql);
         
		return sql;		
	}
	  
	  
	  /**
	   * 根据左右属性类型拼接关联条件，类型不同时非字符串类型的一侧转换为varchar
	   * @param linkRelationBean
	   * @return String  
	   */
	  public String getAttrTypeStr(LinkRelationBean linkRelationBean){

		  // Builds one join equality. With equal types it is plain "L.a = R.b". With different
		  // types, each side whose type is not "3" becomes "cast(X.y as varchar)". Example: left
		  // type "1", right type "3" gives "cast(T1.x as varchar) = T2.y". A null left type throws
		  // at equals.
		  StringBuffer stringBuffer= new StringBuffer();
		  if(!linkRelationBean.getLeftAttrType().equals(linkRelationBean.getRightAttrType())){
			  if(!attr_str.equals(linkRelationBean.getLeftAttrType())){
				  stringBuffer.append("cast(" + linkRelationBean.getLeftDataId() 
				  +"."+ linkRelationBean.getLeftAttrId()+" as varchar)");
			  }else{
				  stringBuffer.append(linkRelationBean.getLeftDataId() 
						  +"."+ linkRelationBean.getLeftAttrId());
			  }
			  stringBuffer.append(" = ");
			  if(!attr_str.equals(linkRelationBean.getRightAttrType())){
				  stringBuffer.append("cast(" + linkRelationBean.getRightDataId() 
						  +"."+ linkRelationBean.getRightAttrId()+" as varchar)");
				  
			  }else{
				  stringBuffer.append(linkRelationBean.getRightDataId() 
						  +"."+ linkRelationBean.getRightAttrId());
			  }
			  
		  }else{
			  stringBuffer.append(linkRelationBean.getLeftDataId() 
					  +"."+ linkRelationBean.getLeftAttrId());
			  stringBuffer.append(" = ");
			  stringBuffer.append(linkRelationBean.getRightDataId() 
					  +"."+ linkRelationBean.getRightAttrId());
		  }

		return stringBuffer.toString();		
	}
	  
      
    /**
     * Runs querySql on the company storage database and returns jqGrid-style JSON with pagesize,
     * total, page, totalPages and rows. Missing database info, empty SQL and any SQLException all
     * return rows holding one map {jqGridError: "true"}. Page number and size fall back to 1 and
     * 10 through convertIntoInt.
     */
    @SuppressWarnings("resource")
	public JSONObject getResultList(String pageNum,String pageSize,
			String querySql,UserSessionBean userSessionBean,List<LinkSelectBean>  selectBeans){
    
    	List<HashMap<String,String>> resultHashMapList = new ArrayList<HashMap<String,String>>();
    	JSONObject jsonObject=new JSONObject();
    	DBInfoBean dbInfoBean = null;
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	ResultSet result = null;
    	int pageNumInt = StringTools.convertIntoInt(pageNum, 1);
    	int pageSizeInt = StringTools.convertIntoInt(pageSize, 10);
    	StringBuffer countsb= new StringBuffer();
    	String countSql= null;
    	String pageSql= null;
    	try {
			dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(
	   		 this.getDAO(), userSessionBean.getCompanyId());
			if(!(null== dbInfoBean)){

    			// Returns before any connection is opened. The finally block still runs but has
    			// nothing to close.
    			if(StringTools.isEmpty(querySql)){
    				logger.info("数据连接返回查询语句为空！");
    				HashMap<String, String>  hashMapError=new  HashMap<String, String>();
    				hashMapError.put("jqGridError", "true");
    				resultHashMapList.add( hashMapError);
    				jsonObject.put("rows", resultHashMapList);
    				return jsonObject; 				
    			}
    			// The total comes from wrapping the query as a subquery: "select count(1) from
    			// (<querySql>) t".
    			countsb.append("select count(1) from (");
    			countsb.append(querySql).append(") t");
    			countSql=countsb.toString();
    			logger.info(countSql);
    			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
    			pstmt = conn.prepareStatement(countSql);
				result = pstmt.executeQuery();
				String colNum= null;
				if (result.next()) {
				  colNum = result.getString(1);
				}
				// The count statement and result are closed here because the variables are reused
				// next. The finally block closes only the last objects assigned.
				result.close();
				pstmt.close();
				// The paging wrapper comes from the dialect helper chosen by the company database
				// type, so the same querySql works across database types.
				pageSql= DBFactory.getInstance(dbInfoBean.getDbType()).
						getPageSql(querySql, pageNumInt, pageSizeInt);
				logger.info(pageSql);
				pstmt = conn.prepareStatement(pageSql);
				result = pstmt.executeQuery();
		    	ResultSetMetaData md = result.getMetaData();  
		        int tempNum = md.getColumnCount();  
		        jsonObject.put("pagesize", pageSizeInt);
		        // total is the count as returned by the driver, as a string, and page echoes the
		        // raw pageNum string rather than the parsed int.
		        jsonObject.put("total", colNum);
		        jsonObject.put("page", pageNum);
		        int cntNumInt = StringTools.convertIntoInt(colNum, 1);
		        // Ceiling division: a count of 25 with page size 10 gives 2, and the remainder 5
		        // adds one for 3 pages. A count of 0 gives 0 pages.
		        int totalPages = cntNumInt/pageSizeInt;
		        if (cntNumInt%pageSizeInt != 0) {
		        	totalPages++;
		        }
		        jsonObject.put("totalPages", totalPages);
		        HashMap<String, String> hashMap = null;
		        while (result.next()) { 
		        	hashMap = new HashMap<String, String>();
		        	/** JDBC列下标从1开始计数 **/
			                      for (int i = 1; i <= tempNum; i++) { 
			                    	 // Column names are upper-cased and values stringified, with
			                    	 // SQL NULL becoming "". getDimCacheMap looks rows up by
			                    	 // attrId, so it matches only when attrId equals this
			                    	 // upper-cased name.
			                    	 String columnName = md.getColumnName(i).toUpperCase(); 
			                         Object colunmValue = result.getObject(i);
			                         String valueStr = colunmValue != null ? 
			                        		 colunmValue.toString() : "";
			                             hashMap.put(columnName, valueStr);  
			                            
			                      }  
			                      resultHashMapList.add(hashMap);
			            } 
		        // Dimension labels replace codes in these row maps before they are stored under
		        // "rows".
		        jsonObject.put("rows",getDimCacheMap(userSessionBean,resultHashMapList,
		        		selectBeans));
			}else{
				logger.info("数据连接没有查询到企业配置库信息！");
				HashMap<String, String>  hashMapError=new  HashMap<String, String>();
				hashMapError.put("jqGridError", "true");
				resultHashMapList.add( hashMapError);
				jsonObject.put("rows", resultHashMapList); 			
			}
		} catch (SQLException e) {
			logger.error("数据连接查询语句异常：" + e.toString());
			HashMap<String, String>  hashMapError=new  HashMap<String, String>();
			hashMapError.put("jqGridError", "true");
			resultHashMapList.add( hashMapError);
			jsonObject.put("rows", resultHashMapList); 
			e.printStackTrace();
		} finally {

			// Resources are closed result, then statement, then connection. Close errors are
			// ignored or only logged so the JSON is still returned.
			if (null != result) {

				try {
					result.close();
				} catch (SQLException e) {
				}
			}
			if (null != pstmt) {

				try {
					pstmt.close();
				} catch (SQLException e) {
					logger.error("数据库Statement关闭异常:" + e.toString());
				}
			}

			if (null != conn) {

				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("数据库Connection关闭异常:" + e.toString());
				}
			}
		}
    	return jsonObject;
    	
    }
    
    /**
     * For each selected column with a dimId, reads code_value/label_value pairs from
     * schema.dim_<companyId> for that dim_id and overwrites the column's values in every row with
     * their labels. A new connection is opened per such column. Columns without a dimId are left
     * as they are.
     */
    public List<HashMap<String, String>> getDimCacheMap(UserSessionBean userSessBean,
    		List<HashMap<String, String>> resultHashMapList,List<LinkSelectBean>  selectBeans){
    	
    	String companyId = userSessBean.getCompanyId();
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(
				this.getDAO(), companyId);
		StringBuffer stringBuffer = null;
		Map<String, String> dimCacheMap = null;
		Connection conn = null;
		List<String> dimKeyList = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		for (LinkSelectBean linkSelectBean : selectBeans) {
			if (StringTools.isEmpty(linkSelectBean.getDimId())) {
				continue;
			}
			dimCacheMap = new HashMap<String, String>();
			dimKeyList = new ArrayList<String>();
			for (HashMap<String, String> hashMap : resultHashMapList) {
				// Codes are collected in row order, with duplicates and nulls kept, and become the
				// IN list below.
				dimKeyList.add(hashMap.get(linkSelectBean.getAttrId()));
			}
			stringBuffer = new StringBuffer();
			stringBuffer.append("select ");
			stringBuffer.append(" code_value,");
			stringBuffer.append(" label_value ");
			stringBuffer.append(" from ");
			stringBuffer.append(dbInfoBean.getDbSchema());
			stringBuffer.append(".dim_").append(companyId);
			stringBuffer.append(" where dim_id = ?");

			// With no rows the IN clause is left out and the whole dimension for dim_id is read.
			// Only dim_id is a bound parameter; the codes are joined into the SQL text by
			// listToStr.
			if (dimKeyList.size() > 0) {
				stringBuffer.append(" and code_value in (");
				stringBuffer.append(StringTools.listToStr(dimKeyList, ","));
				stringBuffer.append(")");
			}
			logger.info(stringBuffer);
			try {
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				pstmt = conn.prepareStatement(stringBuffer.toString());
				pstmt.setString(1, linkSelectBean.getDimId());
				result = pstmt.executeQuery();
				while (result.next()) {
					String codeValue = result.getString("code_value");
					String labelValue = result.getString("label_value");
					dimCacheMap.put(codeValue, labelValue);
				}

			} catch (Exception e) {
				logger.error(e.toString());
				e.printStackTrace();
				// The finally block runs first, then the loop moves to the next column. The rows
				// keep their original codes for this column because the replacement loop is
				// skipped.
				continue;
			} finally {
				if (null != result) {
					try {
						result.close();
					} catch (SQLException e) {
					}
				}
				if (null != pstmt) {

					try {
						pstmt.close();
					} catch (SQLException e) {
						logger.error("数据库Statement关闭异常:" + e.toString());
					}
				}
				if (null != conn) {

					try {
						conn.close();
					} catch (SQLException e) {
						logger.error("数据库Connection关闭异常:" + e.toString());
					}
				}
			}
			
			// Each code is replaced by its label: a code "01" mapped to "North" becomes "North". A
			// code with no entry in the map becomes null in the row.
			for (HashMap<String, String> hashMap : resultHashMapList) {
				hashMap.put(linkSelectBean.getAttrId(), dimCacheMap.get(hashMap
						.get(linkSelectBean.getAttrId())));
			}
		}
		
		return resultHashMapList;
	}
	 
    /**
     * Returns a fresh bean carrying only checkedArr parsed from JSON; its other fields keep their
     * defaults. The checkedArr key must be present.
     */
    public DataLinkBean getDataCheckedArr(JSONObject jsonObject){
    	
    	 DataLinkBean dataLinkBean= new DataLinkBean();
    	 JSONArray checkedArr= jsonObject.getJSONArray("checkedArr");
    	 List<LinkSelectBean> linkSelectBeanList=new ArrayList<LinkSelectBean>();
    	 LinkSelectBean linkSelectBean=null;
		  for (int i = 0; i < checkedArr.size(); i++) {
			  linkSelectBean = (LinkSelectBean) JSONObject.toJavaObject(
					  checkedArr.getJSONObject(i), LinkSelectBean.class);
			  linkSelectBeanList.add(linkSelectBean);
		   }
		  dataLinkBean.setCheckedArr(linkSelectBeanList);
		return dataLinkBean;
    	
    }
    
   /**
    * Rebuilds a full DataLinkBean from the front-end JSON in the shape saveDataLink expects. All
    * four arrays must be present, or size() is called on null.
    */
   public DataLinkBean getDataLinkByStr(JSONObject jsonObject){
    	
	  StringBuffer whereRelationSb = new StringBuffer();
   	  DataLinkBean dataLinkBean= new DataLinkBean();
   	  JSONArray nodeDataArray=jsonObject.getJSONArray("nodeDataArray");
   	  JSONArray checkedArr = jsonObject.getJSONArray("checkedArr");
   	  JSONArray nodeDataLinkArray= jsonObject.getJSONArray("nodeDataLinkArray");
   	  JSONArray linkWhereObjArray= jsonObject.getJSONArray("linkWhereObjArray");
   	  
   	  /** 关联节点赋值 */
   	 List<LinkNodeBean> linkNodeBeanList=new ArrayList<LinkNodeBean>();
   	 LinkNodeBean linkNodeBean=null;
	  for (int i = 0; i < nodeDataArray.size(); i++) {
		  linkNodeBean = (LinkNodeBean) JSONObject.toJavaObject(
				  nodeDataArray.getJSONObject(i), LinkNodeBean.class);
		  linkNodeBeanList.add(linkNodeBean);
	   }
	  dataLinkBean.setNodeDataArray(linkNodeBeanList);
	  
	  /** 关联关系赋值*/
	  List<LinkRelationBean> linkRelationBeanList=new ArrayList<LinkRelationBean>();
	  LinkRelationBean linkRelationBean=null;
	  for (int i = 0; i < nodeDataLinkArray.size(); i++) {
		  linkRelationBean= (LinkRelationBean) JSONObject.toJavaObject(
				  nodeDataLinkArray.getJSONObject(i), LinkRelationBean.class);
		  linkRelationBeanList.add(linkRelationBean);
	   }
	  dataLinkBean.setNodeDataLinkArray(linkRelationBeanList);
	  
	  /** 过滤条件赋值*/
	  List<LinkWhereBean> linkWhereBeanList=new ArrayList<LinkWhereBean>();
	  LinkWhereBean linkWhereBean=null;
	  for (int i = 0; i < linkWhereObjArray.size(); i++) {
		  linkWhereBean= (LinkWhereBean) JSONObject.toJavaObject(
				  linkWhereObjArray.getJSONObject(i), LinkWhereBean.class);
		  linkWhereBeanList.add(linkWhereBean); 
		  // whereRelation joins the filter attrIds with " and ". Attrs a, b, c give "a and b and
		  // c", and an empty filter array gives "".
		  if (i > 0) {
				whereRelationSb.append(" and ");
		  }
		  
		  whereRelationSb.append(linkWhereBean.getAttrId());
	  }
	  dataLinkBean.setLinkWhereObjArray(linkWhereBeanList);
	  dataLinkBean.setWhereRelation(whereRelationSb.toString());
	  
	  /** 展示结果赋值*/
	  List<LinkSelectBean> linkSelectBeanList=new ArrayList<LinkSelectBean>();
	  LinkSelectBean linkSelectBean=null;
	  for (int i = 0; i < checkedArr.size(); i++) {
		  linkSelectBean= (LinkSelectBean) JSONObject.toJavaObject(
				  				checkedArr.getJSONObject(i), LinkSelectBean.class);
		  linkSelectBeanList.add(linkSelectBean);
	   }
	  dataLinkBean.setCheckedArr(linkSelectBeanList);

	  return dataLinkBean;
  }
	
	 /** 根据企业Id 返回数据连接列表
	 * @param userSessionBean
	 * @param dataName
	 * @return List<DataLinkBean>
	 */
	 @SuppressWarnings("unchecked")
	public List<DataLinkBean> getDataLinkBeanList(UserSessionBean userSessionBean,String dataName) {

			// The name filter becomes a LIKE pattern "%name%", or "" when blank. Job "A" lists the
			// whole company. Job "B" lists the user's own links, adds the shared ones, and sets
			// createId to do so. Any other job id returns null.
			List<DataLinkBean> dataLinkBeanList = null;
			DataLinkBean dataLinkBean = new DataLinkBean();
			dataLinkBean.setDataName(StringTools.isEmpty(dataName) ? ""
					: "%" + dataName + "%");
			dataLinkBean.setCompanyId(userSessionBean.getCompanyId());
			// Only the first job id is consulted; an empty array throws
			// ArrayIndexOutOfBoundsException here.
			String jobId = userSessionBean.getJobIdArray()[0];
			if ("A".equals(jobId)) {

				dataLinkBeanList = this.getDAO().selectList(
						"DataLinkMapper.queryDataLinkList", dataLinkBean);
			} else if ("B".equals(jobId)) {
				dataLinkBean.setCreateId(userSessionBean.getUserID());
				dataLinkBeanList = this.getDAO().selectList(
						"DataLinkMapper.queryDataLinkList", dataLinkBean);
				List<DataLinkBean> tmpList = getDataLinkBeanListForShare(userSessionBean, dataName);
				// Shared links are appended to the list returned by selectList, after the user's
				// own links.
				dataLinkBeanList.addAll(tmpList);
			
			}

			return dataLinkBeanList;
		}
  
	 /**
	  * 获取分页数据连接列表
	  * @param userSessionBean
	  * @param dataLinkBeanIn
	  * @return JSONObject
	  */
	 public JSONObject getDataLinkBeanListByPageNum(UserSessionBean userSessionBean,DataLinkBean dataLinkBeanIn) {

			// Paged variant with a fixed 9 links per page. For job "B" a single combined
			// own-plus-shared statement is used so paging covers both. pageLinkNum must parse as
			// an int, or NumberFormatException is thrown.
			JSONObject jsonObject = new JSONObject();
			List<DataLinkBean> dataLinkBeanList = null;
			// Overwrites the caller's dataName with the LIKE pattern, so the passed bean is
			// changed on return.
			dataLinkBeanIn.setDataName(StringTools.isEmpty(dataLinkBeanIn.getDataName()) ? ""
					: "%" + dataLinkBeanIn.getDataName()+ "%");
			dataLinkBeanIn.setCompanyId(userSessionBean.getCompanyId());
			int page = Integer.parseInt(dataLinkBeanIn.getPageLinkNum());
			String jobId = userSessionBean.getJobIdArray()[0];
			if ("A".equals(jobId)) {
				dataLinkBeanList = this.getDAO().selectList(
						"DataLinkMapper.queryDataLinkList", dataLinkBeanIn, new PageBounds(page, 9));
			} else if ("B".equals(jobId)) {
				dataLinkBeanIn.setCreateId(userSessionBean.getUserID());
				dataLinkBeanList = this.getDAO().selectList(
						"DataLinkMapper.queryDataLinkListForSharePage", dataLinkBeanIn, new PageBounds(page, 9));
			}
			jsonObject.put("pageList", dataLinkBeanList );
			return jsonObject;
}
	 
	 /** 查询自己和共享的
	 * @param userSessionBean
	 * @param dataName
	 * @return List<DataLinkBean>
	 */
	 @SuppressWarnings("unchecked")
	private List<DataLinkBean> getDataLinkBeanListForShare(
				UserSessionBean userSessionBean,String dataName) {

			// Query parameters are only the current user id and the name pattern; companyId is not
			// set on this bean.
			List<DataLinkBean> dataLinkBeanList = null;

			DataLinkBean dataLinkBean = new DataLinkBean();
			dataLinkBean.setCreateId(userSessionBean.getUserID());
			dataLinkBean.setDataName(StringTools.isEmpty(dataName) ? ""
					: "%" + dataName + "%");
			dataLinkBeanList = this.getDAO().selectList(
						"DataLinkMapper.queryDataLinkListForShare", dataLinkBean);

			return dataLinkBeanList;
   }
	
	 /**
	  * 查询单条数据连接信息
	  * @param dataLinkBean
	  * @return DataLinkBean
	  */
	 public DataLinkBean getDataLinkBean(DataLinkBean dataLinkBean){
		 
		 // The parameter is replaced by the loaded row, and the four child lists are then fetched
		 // by that row's dataId. A missing row makes the next line throw NullPointerException.
		 dataLinkBean = (DataLinkBean) this.getDAO().selectOne("DataLinkMapper.queryDataLink", dataLinkBean);
		 dataLinkBean.setCheckedArr(getSelectBeanList(dataLinkBean));//展示结果赋值
		 dataLinkBean.setLinkWhereObjArray(getWhereBeanList(dataLinkBean));//获取where条件列表		
		 dataLinkBean.setNodeDataArray(getNodeBeanList(dataLinkBean)); //获取连接node列表			  
		 dataLinkBean.setNodeDataLinkArray(getRelationBeanList(dataLinkBean)); //获取关联关系				  		  
		 
		 return dataLinkBean;
	 }
	 
	 /** 根据DataId获取展示结果列表 */
	 public List<LinkSelectBean> getSelectBeanList(DataLinkBean dataLinkBean) {
		 
		 // Loads the saved result columns for the bean's dataId, logging the SQL first.
		 List<LinkSelectBean> linkSelectBeanList = null;
		 SQLHelp.printSql(this.getDAO(), "DataLinkMapper.queryDataLinkSelectList",dataLinkBean);
		 linkSelectBeanList = 
				this.getDAO().selectList("DataLinkMapper.queryDataLinkSelectList",	dataLinkBean);
		 return linkSelectBeanList;		 
	 }
	 
	 /** 根据DataId获取关联结点列表 */
	 public List<LinkNodeBean> getNodeBeanList(DataLinkBean dataLinkBean) {
		 
		 // Loads the saved join nodes for the bean's dataId.
		 List<LinkNodeBean> linkNodeBeanList = this.getDAO().selectList(
							  "DataLinkMapper.queryDataLinkNodeList",dataLinkBean);			 
		return linkNodeBeanList;		 
	 }
	 
	 /** 根据DataId获取关联关系列表 */
	 public List<LinkRelationBean> getRelationBeanList(DataLinkBean dataLinkBean) {
		 
		 // Loads the saved join relations for the bean's dataId.
		 List<LinkRelationBean> linkRelationBeanList = this.getDAO()
				 .selectList("DataLinkMapper.queryDataLinkRelationList",dataLinkBean);
		return linkRelationBeanList;		 
	 }

	 /** 根据DataId获取过滤条件列表 */
	 public List<LinkWhereBean> getWhereBeanList(DataLinkBean dataLinkBean) {
		 
		  // Loads the saved filter conditions for the bean's dataId, logging the SQL first.
		  SQLHelp.printSql(this.getDAO(),"DataLinkMapper.queryDataLinkWhereList",dataLinkBean);
		  List<LinkWhereBean> linkWhereBeanList = this.getDAO()
				  .selectList("DataLinkMapper.queryDataLinkWhereList",dataLinkBean);  					 
		  return linkWhereBeanList;		 
	 }
	 
	 /** 根据Id删除一条数据连接 */
	public boolean deleteDataLink(DataLinkBean dataLinkBean,UserSessionBean userSessionBean) {

		// Runs in order: the mapper's deleteDataLink update, removal of share rows by dataId,
		// dropping the physical table named after the dataId, then recalculating company used
		// space. delTable returns quietly when database info is null.
		this.getDAO().update("DataLinkMapper.deleteDataLink", dataLinkBean);
		/** 删除共享表对应数据 */
	  	this.getDAO().delete("DataMapper.deleteDataShare", dataLinkBean.getDataId());

		DBInfoBean dbInfoBean = null;
		dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(),
				userSessionBean.getCompanyId());//获取企业库
		delTable(dataLinkBean.getDataId(), dbInfoBean);

		/** 重新计算企业已占用空间 */
		ManageDBUtil.updateCompanyUsedSpace(userSessionBean.getCompanyId(),
				this.getDAO());

		return true;
	}
	/** 更新数据连接的运行状态 */
	public boolean updateLinkRunState(DataLinkBean dataLinkBean) {
		
		// Always returns true; failures surface only as exceptions from the DAO.
		this.getDAO().update("DataLinkMapper.updateLinkRunState", dataLinkBean);
		
		return true;
	}
	
	/** 根据企业Id获取数据连接资源个数 */
	public JSONObject getLinkDataNumByCompanyId(UserSessionBean userSessionBean) {
		
		JSONObject jsonObject = new JSONObject();

		// The mapper result is cast to String, so the statement must yield a string value or null.
		String dataLinkNum = (String)this.getDAO().selectOne("DataLinkMapper.queryLinkDataNumByCompanyId", userSessionBean.getCompanyId());
		jsonObject.put("dataLinkNum", dataLinkNum);

		return jsonObject;
	}
	
	
	/**
	 * 查询数据相关的仪表
	 * @param dataLinkBean
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DataLinkBean> getDataIsUseByReport(DataLinkBean dataLinkBean) {

		// Picks the report-usage statement from dataType. Any dataType not matched below,
		// including "6" or null, returns null.
		List<DataLinkBean> dataLinkBeanList = null;

		/** 文件 */
		if ("1".equals(dataLinkBean.getDataType())) {

			SQLHelp.printSql(this.getDAO(),	"DataLinkMapper.queryFileByReport", dataLinkBean);
			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryFileByReport",	dataLinkBean);
		} else if ("2".equals(dataLinkBean.getDataType())) {// 数据表
			
			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryTableByReport",dataLinkBean);
		} else if ("4".equals(dataLinkBean.getDataType())) {// openApi

			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryOpenApiByReport",	dataLinkBean);
		} else if ("3".equals(dataLinkBean.getDataType())) {// 数据连接

			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryLinkByReport",	dataLinkBean);
		} else if ("5".equals(dataLinkBean.getDataType())) {// 连接表

			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryConnTableByReport", dataLinkBean);
		} 
		else if ("7".equals(dataLinkBean.getDataType())) {// 连接表(数据视图)

			dataLinkBeanList = this.getDAO().selectList("DataLinkMapper.queryTableViewByReport", dataLinkBean);
		}

		return dataLinkBeanList;
	}
	
	public String getViewCount(DataLinkBean dataLinkBean) {
		// The mapper result is cast to String and returned as is, null included.
		String viewCount = (String) this.getDAO().selectOne(
				"DataLinkMapper.queryConnTableByView", dataLinkBean);

		return viewCount;
	}
	
	
 /**
	* @Title: sectionWhereSql
	* @Description: 判断where过滤条件拼接成SQL
	* @return String    
	*/
	
	private String sectionWhereSql(String whereValue) {

		// Quotes the value after an operator prefix. ">=5" gives ">='5'" and "=abc" gives
		// "='abc'". Only ">=" and "<=" are treated as two-character prefixes; every other value
		// splits after its first character.
		StringBuffer sb = new StringBuffer();
		if (whereValue.startsWith(">=") || whereValue.startsWith("<=")) {
			sb.append(whereValue.substring(0, 2) + "'" + whereValue.substring(2)
					+ "'");
		} else {
			sb.append(whereValue.substring(0, 1) + "'" + whereValue.substring(1)
					+ "'");
		}
		return sb.toString();
 }
	

	/**
	 * @Title: delTable
	 * @Description: 根据dataId删除相应的数据表
	 * @param dataId
	 * @param dBInfoBean
	 * @return void
	 */

	public void delTable(String dataId, DBInfoBean dBInfoBean) {

		// Without database info or a dataId there is nothing to drop, so it returns before opening
		// a connection.
		if (null == dBInfoBean || StringTools.isEmpty(dataId)) {
			return;
		}

		boolean retVal = false;
		StorageDBUtil storageDBUtil = null;
		Connection conn = null;
		Statement stmt = null;
		DBUtil dBUtil = null;
		String dbType = null;
		String sql = null;
		try {
			dbType = dBInfoBean.getDbType();
			dBUtil = DBFactory.getInstance(dbType);

			storageDBUtil = StorageDBUtil.getIntance();

			conn = storageDBUtil.getConnection(dBInfoBean);

			stmt = conn.createStatement();

			String owner = dBInfoBean.getDbSchema();
			String tableName = dataId;

			// The table name is lower-cased before the existence check and the drop. The drop runs
			// only when the table exists, so a link whose table was never created deletes without
			// a database error.
			tableName = tableName.toLowerCase();

			retVal = dBUtil.isExistTable(owner, tableName, dbType, conn);
			if (retVal) {
				sql = dBUtil.getDropTableSql(owner, tableName);
				stmt.executeUpdate(sql);

			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so deleteDataLink continues to space
			// recalculation even when the drop fails.
			logger.error("error:", e);
		} finally {
			storageDBUtil = null;

			if (null != stmt) {

				try {
					stmt.close();
				} catch (Exception e) {
					logger.error("error:", e);
				}
				stmt = null;
			}

			if (null != conn) {

				try {
					conn.close();
				} catch (Exception e) {
					logger.error("error:", e);
				}
				conn = null;
			}
		}

	}
	/** 根据dataId查询删除标志 */
	public String queryDelFlagByDataId(LinkNodeBean linkNodeBean){

		// Returns the mapper's delete flag for the node's data as a string, or null when no row
		// matches.
		String delFlag = (String) this.getDAO().selectOne("DataLinkMapper.queryDelFlagByDataId", linkNodeBean);
		return delFlag;
	}
	
}
