/*
 * Service for per-user dimension permissions. It pages users and permission rows through mapper
 * statements on the platform DAO. Dimension value labels are read straight from each company's own
 * storage database, in the table "dim_" plus the company ID under the schema given by the
 * company's DBInfoBean. queryAuthorityList ties the two sources together: it pages (user,
 * dimension) rows, loads labels through queryDimValueMap, and joins each pair's labels into one
 * string. Each JDBC method opens its own connection, binds values through placeholders and
 * bindParams, and closes the result set, statement and connection in finally.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.resmanage.bean.AuthorityBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.stereotype.Service;

@Service
public class AuthorityModule extends BaseModule
{
	/**
	 * 查询用户信息
	 * @param page
	 * @param rows
	 * @param userBean
	 * @return
	 */
	public List<UserBean> queryUserList(int page, int rows, UserBean userBean)
	{
		String userName = userBean.getUserName();
		
		if (StringTools.isNotEmpty(userName)) 
		{
			// Wraps the name in % signs for a LIKE match; this changes the caller's bean.
			userBean.setUserName("%"+userName+"%");
		}
		
		String userIds = userBean.getUserIds();
		if(StringTools.isNotEmpty(userIds))
		{
			// Splits on DataConstant.DATA_COMMA, then rebuilds the string with
			// StringTools.arryToStr before it reaches the mapper.
			String[] userIdArr = userIds.split(DataConstant.DATA_COMMA);
			userBean.setUserIds(StringTools.arryToStr(userIdArr));
		}
		
		List<UserBean> list = getDAO().selectList("AuthorityMapper.queryUserList", userBean, new PageBounds(page, rows));
		
		return list;
	}
	
	/**
	 * 查询用户信息
	 * @param userBean
	 * @return
	 */
	public UserBean queryUserInfo(UserBean userBean)
	{
		UserBean returnBean = getDAO().selectOne("AuthorityMapper.queryUserInfo", userBean);
		return returnBean;
	}
	
	/**
	 * 查询已配置权限
	 * @param authorityBean
	 * @return
	 */
	public List<AuthorityBean> queryAuthorityList(int page, int rows, AuthorityBean authorityBean) throws SQLException
	{
		//查询已配置列表
		List<AuthorityBean> authorityList = getDAO().selectList("AuthorityMapper.queryAuthorityList", authorityBean, new PageBounds(page, rows));
		
		// Keyed by userId + "_" + dimId. Each value is a detail bean that collects all the value
		// labels for that pair.
		Map<String, AuthorityBean> allUserDimMap = new HashMap<String, AuthorityBean>();
		
		if(null == authorityList || authorityList.isEmpty())
		{
			return authorityList;
		}
		
		AuthorityBean tempListBean = null;
		
		String userIds = null; //查询配置详情
		String dimIds = null; //查询维度值名称
		
		// Builds quoted lists from the page, e.g. rows (u1,d1),(u2,d2) give userIds "'u1','u2'"
		// and dimIds "'d1','d2'"; queryDimValueMap strips these quotes again.
		for (int i=0; i<authorityList.size(); i++)
		{
			tempListBean = authorityList.get(i);
			
			if(i == 0)
			{
				userIds = "'"+tempListBean.getUserId()+"'";
				dimIds = "'"+tempListBean.getDimId()+"'";
			}
			else
			{
				userIds += ",'"+tempListBean.getUserId()+"'";
				dimIds += ",'"+tempListBean.getDimId()+"'";
			}
		}
		authorityBean.setDimIds(dimIds);
		authorityBean.setUserIds(userIds);
		
		//查询维度值名称
		Map<String, String> dimValueMap = queryDimValueMap(authorityBean);
		
		// Fetches one row per granted value code for the users and dimensions set on the bean just
		// above.
		List<AuthorityBean> tempList = getDAO().selectList("AuthorityMapper.queryAuthorityFullList", authorityBean);
		
		if(null == tempList || tempList.isEmpty())
		{
			return authorityList;
		}
		
		String userId = null;
		String dimId = null;
		String dimVlaueCode = null;
		String dimValueName = null;

		AuthorityBean tempMapBean = null;
		
		// Groups detail rows by user and dimension. For example, (u1,d1,v1) then (u1,d1,v2),
		// labelled Red and Blue, leave "Red，Blue" on the first bean of that pair, joined by a
		// full-width comma.
		for(int i=0; i<tempList.size(); i++)
		{
			tempListBean = tempList.get(i);
			userId = tempListBean.getUserId();
			dimId = tempListBean.getDimId();
			dimVlaueCode = tempListBean.getDimValueCode();
			
			dimValueName = dimValueMap.get(dimId+"_"+dimVlaueCode);
			
			if(null != allUserDimMap && !allUserDimMap.isEmpty())
			{
				tempMapBean = allUserDimMap.get(userId+"_"+dimId);
				if(null != tempMapBean)
				{
					tempMapBean.setDimValueNames(tempMapBean.getDimValueNames() + "，" + dimValueName);
				}
				else
				{
					// The first detail bean of a pair is reused as the accumulator, so its
					// dimValueNames is overwritten.
					tempMapBean = tempListBean;
					tempMapBean.setDimValueNames(dimValueName);
				}
			}
			else
			{
				tempMapBean = tempListBean;
				tempMapBean.setDimValueNames(dimValueName);
			}
			
			allUserDimMap.put(userId+"_"+dimId, tempMapBean);
		}	
		
		if(null != allUserDimMap && !allUserDimMap.isEmpty())
		{
			// Copies the joined labels back onto the paged rows, which are what the method
			// returns.
			for (int i=0; i< authorityList.size(); i++)
			{	
				tempListBean = authorityList.get(i);
				
				tempMapBean = allUserDimMap.get(tempListBean.getUserId()+"_"+tempListBean.getDimId());
				tempListBean.setDimValueNames(tempMapBean.getDimValueNames());
			}	
		}
		
		return authorityList;
	}
	
	/**
	 * 权限控制配置中查询仍未配置过的维度
	 * @param authorityBean
	 * @return
	 */
	public List<DimBean> getUnconfigDimList (AuthorityBean authorityBean)
	{
		List<DimBean> dimList = getDAO().selectList("AuthorityMapper.queryUnconfigDimList", authorityBean);
		return dimList;
	}
	
	/**
	 * 根据已选维度ID查询维度列表
	 * @param dimBean
	 * @return
	 */
	public List<DimBean> getDimList(DimBean dimBean)
	{
		List<DimBean> dimList = getDAO().selectList("AuthorityMapper.queryDimList", dimBean);
		return dimList;
	}
	
	/**
	 * 根据维度Id，实时查询该Id下，已经被选择了的维度值信息
	 */
	public List<DimBean> querySelectedDimValueList(AuthorityBean authorityBean)
	{
		List<DimBean> dimList = new ArrayList<DimBean>();
		
		String companyId = authorityBean.getCompanyId();
		
		String dimId = authorityBean.getDimId();
		
		// Value codes already granted for the bean's dimension, read from the platform database.
		List<String> selectedDimValueList = getDAO().selectList("AuthorityMapper.querySelectedValueCodeList", authorityBean);
		
		String dimTableName = "dim_"+ companyId; // 获取维度表的名称规则
		
		StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
		DBInfoBean dBInfoBeanDes = storageDBUtil.queryCompanyDbInfo(getDAO(), companyId);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
	     
	        // With no storage database registered for the company, an empty list is returned
	        // without opening a connection.
	        if(null == dBInfoBeanDes) {
	        	logger.info("找不到企业ID["+companyId+"]的存储数据库信息");
	        	return dimList;
	        }

	        
	        conn = storageDBUtil.getConnection(dBInfoBeanDes);

			conn.setAutoCommit(false);
			stmt = conn.createStatement();
	        
			String owner = null;
			if(null != dBInfoBeanDes) {
				owner = dBInfoBeanDes.getDbSchema(); 
			}
			
			String sql = null;
	        // No granted codes means no query runs, and the list stays empty.
	        if(!selectedDimValueList.isEmpty()) {
	        	sql = "select code_value, label_value from "+ owner +"."+dimTableName+" where "
	        			+ "dim_id=? and code_value in ("+placeholders(selectedDimValueList.size())+") order by order_value";
	        	
				// The plain statement is closed and replaced by the prepared one, so finally
				// closes whichever statement is current.
				stmt.close();
				PreparedStatement pstmt = conn.prepareStatement(sql);
				stmt = pstmt;
				// Parameter order follows the SQL: dim_id first, then one value per IN
				// placeholder.
				List<String> params = new ArrayList<String>();
				params.add(dimId);
				params.addAll(selectedDimValueList);
				bindParams(pstmt, params);
				
				rs = pstmt.executeQuery();
				
				String paramCode = null;
				String paramLabel = null;
				
				DimBean tempBean = null;
				while (rs.next()) {
					paramCode = rs.getString("code_value");
					paramLabel = rs.getString("label_value");
					tempBean = new DimBean();
					tempBean.setDimCodeAttr(paramCode);
					tempBean.setDimCodeName(paramLabel);
					dimList.add(tempBean);
				}
				
	        }
			
		} catch (SQLException e) {
			e.printStackTrace();
			// finally still runs before this return; rows read before the failure stay in the
			// returned list.
			return dimList;
		} finally {
			// Each resource is closed in its own try, so a failure closing one does not stop the
			// others from closing.
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				rs = null;
			}
			
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				stmt = null;
			}
			
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				conn = null;
			}
					
		}
		
		return dimList;
		
	}
	
	/**
	 * 根据维度Id，实时查询该Id下，尚未被选择的维度值信息
	 */
	public JSONObject queryUnselDimValueList(int page, int rows, AuthorityBean authorityBean)
	{
		JSONObject resultObj = new JSONObject();
		List<DimBean> dimList = new ArrayList<DimBean>();

		String companyId = authorityBean.getCompanyId();
		String dimId = authorityBean.getDimId();
		
		//维度表的名称规则
		String dimTableName = "dim_"+ companyId;
		
		StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
		DBInfoBean dBInfoBeanDes = storageDBUtil.queryCompanyDbInfo(getDAO(), companyId);
		
		Connection conn = null;
		
		Statement stmtCount = null;
		ResultSet rsCount = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// A missing company database gives a zero-total page with an empty list.
		if(null == dBInfoBeanDes)
		{
			logger.info("找不到企业ID["+companyId+"]的存储数据库信息");
			resultObj.put("total", 0);
			resultObj.put("totalPages", 0);
			resultObj.put("rows", dimList);
			return resultObj;
		}

		try {
	        conn = storageDBUtil.getConnection(dBInfoBeanDes);

			conn.setAutoCommit(false);
			
			String owner = null;
			if(null != dBInfoBeanDes)
			{
				owner = dBInfoBeanDes.getDbSchema(); 
			}
			
			String sql = null;
	        
			//根据已配置的值，计算尚未配置的
			String dimValueCodes = authorityBean.getDimValueCodes();
			
			List<String> params = new ArrayList<String>();
			params.add(dimId);
			
			// Codes come in as one comma-separated string and are excluded with NOT IN; with none
			// given, every value of the dimension is listed.
			if(StringTools.isNotEmpty(dimValueCodes))
			{
				String[] dimValueCodeArr = dimValueCodes.split(",");
				params.addAll(Arrays.asList(dimValueCodeArr));
				
				sql = "select code_value, label_value from "+ owner +"."+dimTableName+" where "
						+ "dim_id=? and code_value not in ("+placeholders(dimValueCodeArr.length)+") order by order_value";
			}else
			{
				sql = "select code_value, label_value from "+ owner +"."+dimTableName+" where "
						+ "dim_id=? order by order_value";
			}
			
        	// The count wraps the same SQL as a subquery, so it binds the same parameter list.
        	String cntSql = "select count(*) from ("+sql+") t";
        	PreparedStatement pstmtCount = conn.prepareStatement(cntSql);
        	stmtCount = pstmtCount;
        	bindParams(pstmtCount, params);
        	rsCount = pstmtCount.executeQuery();
        	String totalCountStr = "0";
        	if (rsCount.next()) {
        		totalCountStr = rsCount.getString(1); 
			}
			
        	int totalCount = StringTools.convertIntoInt(totalCountStr, 0);
        	// Rounds the page count up; rows must be positive because it divides. For example, 23
        	// values with rows 10 give 2, plus 1 for the remainder, so 3 pages.
        	int totalPage = totalCount / rows;
        	
        	if(totalCount % rows != 0) {
        		totalPage += 1;
        	}
        	
        	// The paging SQL comes from the DBUtil for the database type; the same parameters are
        	// bound to it, so it has to keep the original placeholders in their order.
        	DBUtil dbUtil = DBFactory.getInstance(dBInfoBeanDes.getDbType());
    		String pageSql = dbUtil.getPageSql(sql, page, rows);
    		
    		PreparedStatement pstmt = conn.prepareStatement(pageSql);
    		stmt = pstmt;
    		bindParams(pstmt, params);
    		rs = pstmt.executeQuery();
    		
    		String paramCode = null;
			String paramLabel = null;
    		DimBean tempBean = null;
    		while (rs.next()) {
    			paramCode = rs.getString("code_value");
    			paramLabel = rs.getString("label_value");
    			tempBean = new DimBean();
    			tempBean.setDimCodeAttr(paramCode);
    			tempBean.setDimCodeName(paramLabel);
    			dimList.add(tempBean);
    		}
    		
    		resultObj.put("total", totalCount);
    		resultObj.put("totalPages", totalPage);
    		resultObj.put("rows", dimList);
			
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure "rows" gets a new empty list, but "dimList" below still receives whatever
			// was read before the error.
			resultObj.put("total", 0);
			resultObj.put("totalPages", 0);
			resultObj.put("rows", new ArrayList<DimBean>());
		} finally {
			DBUtil.close(rsCount, stmtCount);
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				rs = null;
			}
			
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				stmt = null;
			}
			
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				conn = null;
			}
					
		}
		
		// On success "dimList" and "rows" hold the same list object.
		resultObj.put("dimList", dimList);
		return resultObj;
		
	}
	
	/**
	 * 保存用户的权限信息
	 * @param authorityBean
	 */
	public void saveUserDimInfo(AuthorityBean authorityBean)
	{
		String userIds = authorityBean.getUserIds();
		
		// The raw comma-separated IDs are kept in userIdArr for the insert loop; the converted
		// string is used only for the delete.
		String[] userIdArr = userIds.split(",");
		userIds = StringTools.arryToStr(userIdArr);
		
		//删除该维度所属用户的原有配置
		AuthorityBean tempBean = new AuthorityBean();
		tempBean.setUserIds(userIds);
		tempBean.setDimId(authorityBean.getDimId());
		// Clears the existing grants for these users on this dimension first, so the save replaces
		// them instead of adding to them.
		getDAO().delete("AuthorityMapper.deleteAuthorityByUsersDim", tempBean);
		
		//保存新配置信息，以用户为维度循环
		String todayTime = DateUtil.getDateTime();//统一设置今天时间
		// All rows inserted by this call share one timestamp.
		authorityBean.setAdminTime(todayTime);
		
		String dimValueCodes = authorityBean.getDimValueCodes();
		
		// An empty code string leaves only the delete done, which removes every grant for these
		// users on this dimension.
		if(StringTools.isNotEmpty(dimValueCodes))
		{
			String[] dimValueCodeArr = dimValueCodes.split(",");
			
			String userId = null;
			String dimValueCode = null;
			// Inserts one row for each user and code pair, e.g. 2 users and 3 codes give 6
			// inserts. The same bean is changed and reused for each insert.
			for (int i=0; i<userIdArr.length; i++)
			{
				userId = userIdArr[i];
				
				for(int j=0; j<dimValueCodeArr.length; j++)
				{
					dimValueCode = dimValueCodeArr[j];
					
					authorityBean.setUserId(userId);
					authorityBean.setDimValueCode(dimValueCode);
					getDAO().insert("AuthorityMapper.addUserDimInfo", authorityBean);
				}
			}
			
		}

	}
	
	/**
	 * 删除维度权限
	 * @param authorityBean
	 */
	public int deleteAuthorityInfo(AuthorityBean authorityBean)
	{
		String userIds = authorityBean.getUserIds();
		
		String[] userIdArr = userIds.split(",");
		userIds = StringTools.arryToStr(userIdArr);
		
		//执行删除
		AuthorityBean tempBean = new AuthorityBean();
		tempBean.setUserIds(userIds);
		tempBean.setDimId(authorityBean.getDimId());
		// Returns the delete count reported by the DAO.
		int delFlag = getDAO().delete("AuthorityMapper.deleteAuthorityByUsersDim", tempBean);
		
		return delFlag;
	}
	
	/**
	 * 查询用户的权限维度值名称，放入Map
	 * @param authorityBean
	 * @return
	 */
	public Map<String, String> queryDimValueMap(AuthorityBean authorityBean)
	{
		// Maps dimId + "_" + codeValue to its label, which is the key queryAuthorityList uses to
		// look labels up.
		Map<String, String> resultMap = new HashMap<String, String>();
		
		String companyId = authorityBean.getCompanyId();
		String dimIds = authorityBean.getDimIds();
		
		String dimTableName = "dim_"+ companyId; // 获取维度表的名称规则
		
		StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
		DBInfoBean dBInfoBeanDes = storageDBUtil.queryCompanyDbInfo(getDAO(), companyId);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
	     
	        if(null == dBInfoBeanDes) {
	        	logger.info("找不到企业ID["+companyId+"]的存储数据库信息");
	        	return resultMap;
	        }

	        conn = storageDBUtil.getConnection(dBInfoBeanDes);

			conn.setAutoCommit(false);
			stmt = conn.createStatement();
	        
			String owner = null;
			if(null != dBInfoBeanDes) {
				owner = dBInfoBeanDes.getDbSchema(); 
			}
			
			String sql = null;
			// The first statement is closed at once; each branch below opens the statement it
			// actually uses.
			stmt.close();
	        if(StringTools.isNotEmpty(dimIds)) {
	        	
	        	List<String> params = new ArrayList<String>();
	        	// Accepts IDs with or without single quotes, so the quoted list built by
	        	// queryAuthorityList works here too.
	        	for (String part : dimIds.split(",")) {
	        		params.add(unquote(part));
	        	}
	        	sql = "select dim_id, code_value, label_value from "+ owner +"."+dimTableName+" where "
	        			+ "dim_id in ("+ placeholders(params.size()) +")";
	        	
				PreparedStatement pstmt = conn.prepareStatement(sql);
				stmt = pstmt;
				bindParams(pstmt, params);
				
				rs = pstmt.executeQuery();

				String dimId = null;
				String valueCode = null;
				String valueName = null;
				while (rs.next()) {

					dimId = rs.getString("dim_id");
					valueCode = rs.getString("code_value");
					valueName = rs.getString("label_value");
					
					resultMap.put(dimId+"_"+valueCode, valueName);
					
				}
				
	        }else {
	        	
	        	// With no dimension IDs given, every value in the company's dimension table is
	        	// loaded.
	        	sql = "select dim_id, code_value, label_value from "+ owner +"."+dimTableName;
				stmt = conn.createStatement();
				
				rs = stmt.executeQuery(sql);

				String dimId = null;
				String valueCode = null;
				String valueName = null;
				while (rs.next()) {

					dimId = rs.getString("dim_id");
					valueCode = rs.getString("code_value");
					valueName = rs.getString("label_value");
					
					resultMap.put(dimId+"_"+valueCode, valueName);
					
				}
	        }
			
		} catch (SQLException e) {
			e.printStackTrace();
			return resultMap;
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				rs = null;
			}
			
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				stmt = null;
			}
			
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception e2) {
					logger.error(e2.toString());
				}
				conn = null;
			}
					
		}
		
		return resultMap;
		
	}
	
	/**
	 * Returns count placeholders joined by commas, e.g. 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * JDBC parameter indexes start at 1, so list entry i is bound to index i + 1.
	 */
	private static void bindParams(PreparedStatement pstmt, List<String> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++)
		{
			pstmt.setString(i + 1, params.get(i));
		}
	}
	
	/**
	 * Trims and removes one surrounding pair of single quotes, e.g. " 'd1' " becomes "d1". A lone
	 * "'" is left as it is because it is shorter than 2 characters.
	 */
	private static String unquote(String value)
	{
		String s = value.trim();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
		{
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}
	
	/**
	 * MAP的KEY转为带引号的字符串
	 * @param strMap
	 * @param dividedChar
	 * @return
	 */
	public static String mapToStr(Map<String, String> strMap, String dividedChar)
	{
		// Joins the keys, each in single quotes, in the map's iteration order, e.g. keys a and b
		// with "," give "'a','b'". A null or empty map gives "".
		StringBuffer strBuf = new StringBuffer();
		
		if (null != strMap && !strMap.isEmpty()) 
		{
			Set<String> keys = strMap.keySet();

			int i=0;
			for (String key : keys) 
			{
				if (i++ > 0) 
				{
					strBuf.append(dividedChar);
				}
				
				strBuf.append("'").append(key).append("'");
			}

		}

		return strBuf.toString();
	}
}
