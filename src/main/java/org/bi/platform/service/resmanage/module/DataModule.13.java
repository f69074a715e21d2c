package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.resmanage.bean.AreaBean;
import org.bi.platform.service.resmanage.bean.ClassifyBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.platform.service.resmanage.bean.DataShare;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.GroupConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.webbace.bean.RestUserBean;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.bi.webbace.util.restful.RestfulUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * 数据管理
 */
@Service
public class DataModule extends BaseModule {

	@Autowired
	private RestTemplate template;

	/**
	 * 获取项目经理项目下的组
	 * 
	 * @return
	 */
	public List<GroupConfigBean> queryGroup(String groupName, String proIdList) {
		List<GroupConfigBean> dataList = null;
		GroupConfigBean groupConfigBean = new GroupConfigBean();
		groupConfigBean.setProIdList(proIdList);
		if (StringTools.isEmpty(groupName)) {
			dataList = this.getDAO().selectList("DataMapper.queryGroup",
					groupConfigBean);

		} else {
			groupConfigBean.setGroupName(groupName);
			dataList = this.getDAO().selectList("DataMapper.queryGroupName",
					groupConfigBean);
		}

		return dataList;
	}

	/**
	 * 获取数据组名称
	 * 
	 * @return
	 */
	private String getGroupNameByID(String groupId) {
		String groupName = "";
		if (StringTools.isNotEmpty(groupId)) {
			List<GroupConfigBean> dataList = this.getDAO().selectList(
					"DataMapper.queryGroupNameByID", groupId);
			if (null != dataList && dataList.size() > 0) {
				GroupConfigBean groupConfigBean = dataList.get(0);
				groupName = groupConfigBean.getGroupName();
			}
		}
		return groupName;
	}

	public String getDBName(String dbId) {
		String dbName = null;
		DBConfigBean dbConfigBean = this.getDAO().selectOne(
				"DBMapper.getDBInfo", dbId);
		if (null != dbConfigBean) {
			dbName = dbConfigBean.getDbName();
		}
		return dbName;
	}

	/**
	 * 查询数据连接信息
	 * 
	 * @param userSessionBean
	 * @param dataName
	 * @param succcessFlag
	 * @return
	 */
	public List<DataLinkBean> getDataLinkBeanList(
			UserSessionBean userSessionBean, String dataName,
			boolean succcessFlag) {
		List<DataLinkBean> dataLinkBeanList = null;
		DataLinkBean dataLinkBean = new DataLinkBean();
		String jobId = userSessionBean.getJobIdArray()[0];
		dataLinkBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName
						+ "%");
		dataLinkBean.setCompanyId(userSessionBean.getCompanyId());
		if (succcessFlag) {
			dataLinkBean.setRunState("9");
		}
		if ("A".equals(jobId)) {
			dataLinkBeanList = this.getDAO().selectList(
					"DataLinkMapper.queryDataLinkList", dataLinkBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			dataLinkBean.setCreateId(userSessionBean.getUserID());
			dataLinkBeanList = this.getDAO().selectList(
					"DataLinkMapper.queryDataLinkList", dataLinkBean);
			List<DataLinkBean> tmpList = getDataLinkBeanListForShare(
					userSessionBean, dataName);
			dataLinkBeanList.addAll(tmpList);
		}
		return dataLinkBeanList;

	}

	/**
	 * 查询授权的连接数据
	 * 
	 * @param userSessionBean
	 * @param dataName
	 * @return
	 */
	private List<DataLinkBean> getDataLinkBeanListForShare(
			UserSessionBean userSessionBean, String dataName) {
		List<DataLinkBean> dataLinkBeanList = null;
		DataLinkBean dataLinkBean = new DataLinkBean();
		dataLinkBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName
						+ "%");
		dataLinkBean.setCreateId(userSessionBean.getUserID());
		dataLinkBeanList = this.getDAO().selectList(
				"DataLinkMapper.queryDataLinkListForShare", dataLinkBean);
		return dataLinkBeanList;
	}

	/**
	 * 封装所有数据
	 * 
	 * @return
	 */
	public JSONObject getAllDataJObj(UserSessionBean userSessionBean,
			String dataName) {

		JSONObject jsonObject = new JSONObject();
		List<FileConfigBean> fileList = queryFileDataList(userSessionBean,
				dataName, true);
		List<TableConfigBean> tableList = queryTableDataList(userSessionBean,
				dataName, true);
		List<DataLinkBean> dataLinkBeanList = this.getDataLinkBeanList(
				userSessionBean, dataName, true);
		jsonObject.put("importList", fileList);
		jsonObject.put("dbList", tableList);
		jsonObject.put("linkList", dataLinkBeanList);
		return jsonObject;
	}

	/**
	 * 轮询 启动、导入状态
	 * 
	 * @param fileConfigBean
	 * @return
	 */
	public JSONObject ajaxQueryDataState(FileConfigBean fileConfigBean) {
		JSONObject jsonObject = new JSONObject();
		String dataType = null;
		if ("1".equals(fileConfigBean.getDataType())) {
			dataType = this.getDAO().selectOne(
					"DataMapper.queryFileImportState", fileConfigBean);
		} else if ("2".equals(fileConfigBean.getDataType())) {
			dataType = this.getDAO().selectOne(
					"DataMapper.queryTableImportState", fileConfigBean);
			
		} else {
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryLinkTaskState", fileConfigBean);
			dataType = this.getDAO().selectOne(
					"DataMapper.queryLinkTaskState", fileConfigBean);
		}
		jsonObject.put("dataType", dataType);
		return jsonObject;
	}

	// 公共方法 start
	/**
	 * 共享数据时，查询用户列表
	 * 
	 * @param userBean
	 * @param dataId
	 * @param page
	 * @param rows
	 * @return
	 */
	public List<UserBean> queryUserList(UserBean userBean, String dataId, int page, int rows) throws Exception{
		ConnectConfigBean configBean = this.getDAO().selectOne("DataMapper.getConnectConfig", dataId);
		
		if(null != configBean && StringTools.isNotEmpty(configBean.getProId())) {
			List<RestUserBean> userlist = RestfulUtil.getStaffByProject(template, configBean.getProId());
			return queryInList(userBean, userlist);
		}
		
		String userName = userBean.getUserName();
		if (StringTools.isNotEmpty(userName)) {
			userBean.setUserName("%" + userName + "%");
		}
		String userIds = userBean.getUserIds();
		// 得到共享用户已有数据权限的userIds 才能截取如：'2202','B8203'
		if (StringTools.isNotEmpty(userIds)) {
			String[] userIdArr = userIds.split(DataConstant.DATA_COMMA);
			userBean.setUserIds(StringTools.arryToStr(userIdArr));
		}
		List<UserBean> userlist = this.getDAO().selectList(
				"DataMapper.queryUserList", userBean, new PageBounds(page, rows));
		return userlist;
	}
	
	private List<UserBean> queryInList(UserBean userBean, List<RestUserBean> userlist){
		String userName = userBean.getUserName();
		String userId = userBean.getUserID();
		// 是否需要模糊查询
		boolean nameFlag = StringTools.isNotEmpty(userName);
		String userIds = userBean.getUserIds();
		// 如：'2202','B8203'
		String[] userIdArr = null;
		if (StringTools.isNotEmpty(userIds)) {
			userIdArr = userIds.split(DataConstant.DATA_COMMA);
		}
		
		
		List<UserBean> resList = new ArrayList<UserBean>();
		for (int i = 0; i < userlist.size(); i++) {
			RestUserBean restUserBean = userlist.get(i);
			String resName = restUserBean.getUserName();
			String resId = restUserBean.getUserID();
			
			if(nameFlag && resName.indexOf(userName) < 0){
				continue;
			}
			
			if(null != userIdArr){
				boolean isFind = false;
				//不显示自己
				if(resId.equals(userId)){
					continue;
				}
				
				// 过滤掉已经有访问权限的人员
				for (String tId : userIdArr) {
					if (resId.equals(tId)) {
						isFind = true;
						break;
					}
				}

				if (isFind) {
					continue;
				}
			}
			
			UserBean resUserBean = new UserBean();
			resUserBean.setUserID(resId);
			resUserBean.setUserName(resName);
			resUserBean.setDepName("--");
			resList.add(resUserBean);
		}
		
		return resList;
	}

	/**
	 * 查询已经有数据权限的人员
	 * 
	 * @param dataId
	 * @param rows
	 * @param page
	 * @return
	 */
	public List<UserBean> queryRightUserList(String companyId, String dataId,
			int page, int rows) {
		DataShare dataShare = new DataShare();
		dataShare.setDataId(dataId);
		dataShare.setCompanyId(companyId);
		List<UserBean> userlist = this.getDAO().selectList(
				"DataMapper.queryShareUserList", dataShare,
				new PageBounds(page, rows));
		return userlist;
	}

	/**
	 * 数据授权保存
	 * 
	 * @param dataShare
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveUserRight(DataShare dataShare, String userId) {
		DataShare shareBean = null;
		DataShare share = new DataShare();
		List<DataShare> insertList = new ArrayList<DataShare>();
		String userIds = dataShare.getUserIds();
		String dataId = dataShare.getDataId();
		this.getDAO().delete("DataMapper.deleteDataShare", dataId);
		if (StringTools.isNotEmpty(userIds)) {
			String[] userIdArr = userIds.split(DataConstant.DATA_COMMA);
			String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < userIdArr.length; i++) {
				shareBean = new DataShare();
				shareBean.setDataId(dataId);
				shareBean.setUserId(userIdArr[i]);
				shareBean.setAdminId(userId);
				shareBean.setAdminTime(dateTime);
				insertList.add(shareBean);
			}
			share.setInsertList(insertList);
			this.getDAO().insert("DataMapper.addDataShare", share);
		}
	}

	// 公共方法 end
	
	// 用户自助查数查询模块 start
	
	/**
	 *  异步查询省份
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONArray queryProvince() {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		AreaBean area = null;
		AreaBean areaBean = new AreaBean();
		String name = null;

		List<AreaBean> list = (List<AreaBean>) this.getDAO().selectList(
				"DataMapper.queryProvince", areaBean);
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				area = list.get(i);
				name = area.getProvince();
				jsonObject = new JSONObject();
				jsonObject.put("code", name);
				jsonObject.put("label", name);
				jsonArray.add(jsonObject);
			}
		}
		return jsonArray;
	}

	/**
	 * 异步查询城市
	 * @param upperValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONArray queryCity(String upperValue) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		AreaBean area = null;
		AreaBean areaBean = new AreaBean();
		String name = null;

		if (StringTools.isNotEmpty(upperValue)) {
			areaBean.setProvince(upperValue);
		}

		List<AreaBean> list = (List<AreaBean>) this.getDAO().selectList(
				"DataMapper.queryCity", areaBean);
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				area = list.get(i);
				if (null != area) {
					name = area.getCity();
					jsonObject = new JSONObject();
					jsonObject.put("code", name);
					jsonObject.put("label", name);
					jsonArray.add(jsonObject);
				}
			}
		}

		return jsonArray;
	}

	/**
	 * 查询[所有数据]菜单数据
	 * 
	 * @param serviceConditionArr
	 * @param sourceConditionArr
	 * @param updateConditionArr
	 * @param orderType
	 * @param userSessionBean
	 * @return
	 */
	public List<FileConfigBean> queryDataList(String dataName,
			JSONArray serviceConditionArr, JSONArray sourceConditionArr,
			JSONArray updateConditionArr, String orderType,
			UserSessionBean userSessionBean, int pageNum, int pageSize) {
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCompanyId(companyId);
		// 数据名称模糊查询
		fileConfigBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%"
						+ dataName + "%");

		// 服务归类条件
		if (null != serviceConditionArr && serviceConditionArr.size() > 0) {
			StringBuffer classifyBuf = new StringBuffer();
			String classify = null;
			for (int i = 0; i < serviceConditionArr.size(); i++) {
				classify = serviceConditionArr.getString(i);
				if (!"0".equals(classify)) {
					if (i > 0) {
						classifyBuf.append(",");
					}
					classifyBuf.append(quoteLiteral(classify));
				}
			}
			fileConfigBean.setClassifyIds(classifyBuf.toString());
		}
		// 数据来源条件
		if (null != sourceConditionArr && sourceConditionArr.size() > 0) {
			String union = sourceConditionArr.getString(0);
			String source = null;
			for (int i = 0; i < sourceConditionArr.size(); i++) {
				source = sourceConditionArr.getString(i);
				if ("0".equals(source)) {
					fileConfigBean.setFileSource("1");
					fileConfigBean.setDbSource("1");
					fileConfigBean.setDbUnion("1");
					fileConfigBean.setApiSource("1");
					fileConfigBean.setApiUnion("1");
					fileConfigBean.setLinkSource("1");
					fileConfigBean.setLinkUnion("1");
				} else if ("1".equals(source)) {
					fileConfigBean.setFileSource("1");
				} else if ("2".equals(source)) {
					fileConfigBean.setDbSource("1");
					if (union.equals(source)) {
						fileConfigBean.setDbUnion("");
					} else {
						fileConfigBean.setDbUnion("1");
					}

				} else if ("4".equals(source)) {
					fileConfigBean.setApiSource("1");
					if (union.equals(source)) {
						fileConfigBean.setApiUnion("");
					} else {
						fileConfigBean.setApiUnion("1");
					}
				} else if ("3".equals(source)) {
					fileConfigBean.setLinkSource("1");
					if (union.equals(source)) {
						fileConfigBean.setLinkUnion("");
					} else {
						fileConfigBean.setLinkUnion("1");
					}
				}
			}
		} else {
			fileConfigBean.setFileSource("1");
			fileConfigBean.setDbSource("1");
			fileConfigBean.setDbUnion("1");
			fileConfigBean.setApiSource("1");
			fileConfigBean.setApiUnion("1");
			fileConfigBean.setLinkSource("1");
			fileConfigBean.setLinkUnion("1");
		}
		// 更新方式条件
		if (null != updateConditionArr && updateConditionArr.size() > 0) {
			StringBuffer updateBuf = new StringBuffer();
			String update = null;
			for (int i = 0; i < updateConditionArr.size(); i++) {
				update = updateConditionArr.getString(i);
				if (!"0".equals(update)) {
					if (i > 0) {
						updateBuf.append(",");
					}
					// "1" 同时对应 I 和 S 两种方式
					if ("1".equals(update)) {
						updateBuf.append("'").append("I").append("'");
						updateBuf.append(",");
						updateBuf.append("'").append("S").append("'");
					} else {
						updateBuf.append(quoteLiteral(update));
					}
				}
			}
			fileConfigBean.setUpdataIds(updateBuf.toString());
		}
		// 自定义排序方式
		if (StringTools.isEmpty(orderType)) {
			orderType = "createTime";
		}
		fileConfigBean.setOrderType(orderType);

		if ("A".equals(jobId)) {
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryDataListForSuper", fileConfigBean);
			dataList = this.getDAO().selectList(
					"DataMapper.queryDataListForSuper", fileConfigBean,
					new PageBounds(pageNum, pageSize));
		}
		else if ("B".equals(jobId) || "C".equals(jobId)) {
			fileConfigBean.setCreateId(userId);
			StringBuilder sb = new StringBuilder();
			List<String> pmProlist = userSessionBean.getPmProjectIdList();
			for (String proId : pmProlist) {
				sb.append("'").append(proId).append("'").append(",");
			}
			if (1 < sb.length()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			fileConfigBean.setProIdList(sb.toString());
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryDataListForUser", fileConfigBean);
			dataList = this.getDAO().selectList(
					"DataMapper.queryDataListForUser", fileConfigBean,
					new PageBounds(pageNum, pageSize));
		}
		return dataList;
	}

	/**
	 * 将值转为SQL字符串字面量（转义引号和反斜杠）
	 */
	private static String quoteLiteral(String value) {
		String text = String.valueOf(value);
		return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * 获取所有的数据分类
	 * 
	 * @return
	 */
	public List<ClassifyBean> queryClassifyList(String proIdList) {
		ClassifyBean classifyBean = new ClassifyBean();
		classifyBean.setProIdList(proIdList);
		List<ClassifyBean> classifyList = this.getDAO().selectList(
				"DataMapper.queryClassifyList", classifyBean);
		return classifyList;
	}

	/**
	 * 设置热度自增
	 */
	public void setHitCount(String type, String dataId) {
		if ("1".equals(type)) {
			// 文件导入数据热度值+1
			this.getDAO().update("DataMapper.updateFileHit", dataId);
		} else if ("2".equals(type)) {
			// 表数据热度值+1
			this.getDAO().update("DataMapper.updateTableHit", dataId);
		} else if ("4".equals(type)) {
			// openApi数据热度值+1
			this.getDAO().update("DataMapper.updateOpenApiHit", dataId);
		} else if ("3".equals(type)) {
			// 连接数据热度值+1
			this.getDAO().update("DataMapper.updateLinkHit", dataId);
		} else if ("5".equals(type)) {
			// 数据库连接数据热度值+1
			this.getDAO().update("DataMapper.updateConnectDBHit", dataId);
		} else if ("7".equals(type)) {
			this.getDAO().update("DataMapper.updateTableViewHit", dataId);
		}
	}

	/**
	 * 获取数据连接数据库
	 * 
	 * @param userSessionBean
	 * @return
	 */
	public List<DBConfigBean> getUserDB(UserSessionBean userSessionBean, String interfaceFlag) {
		String[] jobIdArray = userSessionBean.getJobIdArray();
		String jobId = jobIdArray[0];
		List<DBConfigBean> resList = null;
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessionBean.getPmProjectIdList();
		for (String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if (1 < sb.length()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		DBConfigBean dbBean = new DBConfigBean();
		dbBean.setProIdList(sb.toString());
		if(StringTools.isNotEmpty(interfaceFlag) && Constant.INTERFACE_FLAG_DACP.equals(interfaceFlag)){
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_DACP);
		}else if(StringTools.isNotEmpty(interfaceFlag) && Constant.INTERFACE_FLAG_CONNECT.equals(interfaceFlag)){
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_CONNECT);
		}else{
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_COMMON);
		}

		if ("A".equals(jobId)) {
			dbBean.setCompanyId(companyId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForSuper",
					dbBean);
		} else {
			dbBean.setUserID(userId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForOther",
					dbBean);
		}

		return resList;
	}
	
	public List<DBConfigBean> getEtlDB(UserSessionBean userSessionBean,String etlDbId){
		String[] jobIdArray = userSessionBean.getJobIdArray();
		String jobId = jobIdArray[0];
		List<DBConfigBean> resList = null;
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessionBean.getPmProjectIdList();
		for (String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if (1 < sb.length()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		DBConfigBean dbBean = new DBConfigBean();
		dbBean.setProIdList(sb.toString());
		if (StringTools.isNotEmpty(etlDbId)) {
			dbBean.setDbId(etlDbId);
		}
		dbBean.setInterfaceFlag(null);

		if ("A".equals(jobId)) {
			dbBean.setCompanyId(companyId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForSuper",
					dbBean);
		} else {
			dbBean.setUserID(userId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForOther",
					dbBean);
		}
		return resList;
	}

	/**
	 * 在指定数据库上执行SQL，返回第一行第一列的值，失败时返回"error"
	 * 
	 * @param dbConfig
	 * @param sql
	 */
	public String excuteTableTimeSqlForDB(DBConfigBean dbConfig, String sql) {
		String tableTime = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = new DBConfigUtil().getConnection(dbConfig);
			if (null != conn) {
				stmt = conn.createStatement();
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					Object colunmValue = result.getObject(1);
					tableTime = colunmValue.toString();
				}
			} else {
				logger.error("数据库连接失败!");
				tableTime = "error";
			}

		} catch (Exception e) {
			logger.error(e.toString());
			tableTime = "error";
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return tableTime;
	}

	/**
	 * 不够字段的用m补齐
	 * 
	 * @param key
	 * @param minLen
	 * @return
	 */
	public String fillChar(String key, int minLen) {
		if (null == key || key.length() < 8) {
			return "PLACEHOLDER_KEY0";// 返回默认密钥
		}

		int leng = key.length();
		if (leng < minLen) {
			for (int i = leng; i < minLen; i++) {
				key = key + "m";
			}
			return key;
		}

		return key;
	}

}
