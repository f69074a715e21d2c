package org.bi.platform.service.resmanage.module;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.dataview.module.DataViewModule;
import org.bi.platform.service.overview.bean.SysGlobalBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.platform.service.resmanage.util.FileUplodadUtil;
import org.bi.platform.service.resmanage.util.UploadUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DataModule extends BaseModule {
	/** dataViewModule */
	@Autowired
	private DataViewModule dataViewModule;

	@Autowired
	private RestTemplate template;

	/**
	 * queryFileDataList
	 * 
	 * @param userSessionBean
	 *            userSessionBean
	 * @param dataName
	 *            dataName
	 * @param succcessFlag
	 *            succcessFlag
	 * @return List<FileConfigBean>
	 */
	public List<FileConfigBean> queryFileDataList(UserSessionBean userSessionBean, String dataName,
			boolean succcessFlag) {
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCompanyId(userSessionBean.getCompanyId());
		fileConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		if (succcessFlag) {
			fileConfigBean.setImportState("9");
		}
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryFileDataList", fileConfigBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			fileConfigBean.setCreateId(userSessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryFileDataList", fileConfigBean);
			// 追加共享给当前用户的文件
			List<FileConfigBean> tmpList = getSharedFileList(userSessionBean, dataName);
			dataList.addAll(tmpList);
		}
		return dataList;
	}


	/**
	 * 通过分页获取文件列表
	 *
	 * @param userSessionBean
	 * @param configBean
	 * @return
	 */
	public JSONObject queryFileDataListByPageNum(UserSessionBean userSessionBean, FileConfigBean configBean) {
		JSONObject jsonObject = new JSONObject();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		configBean.setCompanyId(userSessionBean.getCompanyId());
		int page = Integer.parseInt(configBean.getPageFileNum());
		configBean.setDataName(StringTools.isEmpty(configBean.getDataName()) ? "" : "%" + configBean.getDataName() + "%");
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryFileDataList", configBean, new PageBounds(page, 9));
		} else if ("B".equals(jobId)) {
			configBean.setCreateId(userSessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryFileDataListForSharePage", configBean, new PageBounds(page, 9));
		}
		jsonObject.put("pageList", dataList);
		return jsonObject;
	}

	/**
	 * getSharedFileList
	 * 
	 * @param userSessionBean
	 *            userSessionBean
	 * @param dataName
	 *            dataName
	 * @return List<FileConfigBean>
	 */
	private List<FileConfigBean> getSharedFileList(UserSessionBean userSessionBean, String dataName) {
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCreateId(userSessionBean.getUserID());
		fileConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		List<FileConfigBean> dataList = getDAO().selectList("DataMapper.queryFileDataListForShare", fileConfigBean);
		return dataList;
	}


	/**
	 * 通过分页获取表列表
	 *
	 * @param userSessionBean
	 * @param configBean
	 * @return
	 */
	public JSONObject queryTableDataListByPageNum(UserSessionBean userSessionBean, TableConfigBean configBean) {
		JSONObject jsonObject = new JSONObject();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<TableConfigBean> dataList = null;
		int page = Integer.parseInt(configBean.getPageTableNum());
		configBean.setDataName(StringTools.isEmpty(configBean.getDataName()) ? "" : "%" + configBean.getDataName() + "%");
		configBean.setCompanyId(userSessionBean.getCompanyId());
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryTableDataList", configBean, new PageBounds(page, 9));
		} else if ("B".equals(jobId)) {
			configBean.setCreateId(userSessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryTableDataListForSharePage", configBean, new PageBounds(page, 9));
		}
		jsonObject.put("pageList", dataList);
		return jsonObject;
	}

	public List<TableConfigBean> queryTableDataList(UserSessionBean sessionBean, String dataName,
			boolean succcessFlag) {
		String jobId = sessionBean.getJobIdArray()[0];

		List<TableConfigBean> dataList = null;
		TableConfigBean tableConfigBean = new TableConfigBean();
		tableConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		tableConfigBean.setCompanyId(sessionBean.getCompanyId());
		String importStates = "'9',".concat("'A'");
		if (succcessFlag) {
			tableConfigBean.setImportState(importStates);
		}
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryReportTableDataListForSuper", tableConfigBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			tableConfigBean.setCreateId(sessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryReportTableDataListForUser", tableConfigBean);
		}
		return dataList;
	}


	public SysGlobalBean getMsgInfo(UserSessionBean userSessBean){
		SysGlobalBean sysGlobalBean = (SysGlobalBean) getDAO().selectOne("SysGlobalMapper.getMsgInfo", userSessBean.getCompanyId());
		return sysGlobalBean;
	}
	
	/**
	 * getSharedTableList
	 * @param userSessionBean userSessionBean 
	 * @param dataName dataName
	 * @return List<TableConfigBean>
	 */
	private List<TableConfigBean> getSharedTableList(UserSessionBean userSessionBean, String dataName) {
		TableConfigBean configBean = new TableConfigBean();
		configBean.setCreateId(userSessionBean.getUserID());
		configBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		List<TableConfigBean> dataList = getDAO().selectList("DataMapper.queryTableDataListForShare", configBean);
		return dataList;
	}
	
	/**
	 * 文件上传
	 * @param opType opType
	 * @param file file
	 * @param fileConfigBean fileConfigBean
	 * @return JSONObject
	 */
	public JSONObject uploadFile(String opType, MultipartFile file, FileConfigBean fileConfigBean) {
		JSONObject json = new JSONObject();
		String tmpFilePath = fileConfigBean.getFilePath();
		File tempFolder = new File(tmpFilePath);
		if (!tempFolder.exists()) {
			tempFolder.mkdirs();
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			String companyId = fileConfigBean.getCompanyId();
			//获取文件id，没有则生成
			String dataId = fileConfigBean.getDataId();
			if (StringTools.isEmpty(dataId)) {
				dataId = UniqueCodeUtil.queryDataId(getDAO());
				fileConfigBean.setDataId(dataId);
			}
			//获取文件后缀名
			String fileSuffix = fileConfigBean.getFileSuffix();
			String tempFileName = dataId + DataConstant.DATA_PERIOD + fileSuffix;
			if (!isPlainFileName(tempFileName)) {
				throw new IOException("文件名不合法：" + tempFileName);
			}
			//根据路径创建临时文件
			File tempFile = new File(tempFolder + DataConstant.DATA_BACKSLASH + tempFileName);
			logger.info("临时文件具体目录：" + tempFile.getAbsolutePath());
			if (tempFile.exists()) {
				tempFile.delete();
			}
			os = new FileOutputStream(tempFile);
			is = file.getInputStream();
			byte [] data = new byte[1024];
			int count = 0;
			
			//本地创建临时文件
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			
			os.flush();
			is.close();
			// 校验文件
			FileConfigBean fileBean = checkFile(tempFile, fileConfigBean);
			//修改或追加时，再与原文件进行校验
			if(null != fileBean && fileBean.isCheckFlag() && (DataConstant.DATA_EDIT.equals(opType) || DataConstant.DATA_APPEND.equals(opType))){
				fileBean = checkEditFile(fileBean, dataId, companyId);
			}
			if (null != fileBean && fileBean.isCheckFlag()) {
				// 按文件处理模式上传文件
				JSONObject fileReturn = new JSONObject();
				if (1 == DynamicParam.FILE_HANDLE_MODE) {
					logger.info("开始进入文件上传,文件上传模式为Ftp!");
					//上传文件到ftp服务器
					fileReturn = UploadUtil.uploadFileToFtp(tempFile.getAbsolutePath(), companyId);
				} else if (0 == DynamicParam.FILE_HANDLE_MODE) {
					logger.info("开始进入文件上传,文件上传模式为Hdfs!");
					// 上传文件到HDFS服务器
					fileReturn = UploadUtil.uploadFileToHdfs(tempFile.getAbsolutePath(), companyId);
				} else if (2 == DynamicParam.FILE_HANDLE_MODE) {
                    logger.info("开始进入文件上传,文件上传模式为FastDFS!");
                    // 上传文件到FastDFS服务器
                    fileReturn = UploadUtil.uploadFileToFastDFS(tempFile.getAbsolutePath(), dataId);
				}
				if (fileReturn.getBoolean("retVal")) {
					logger.info("文件上传成功!");
					json.put("resFlag", "success");
					json.put("fileConfigBean", fileBean);
				} else {
					json.put("resFlag", "fail");
					json.put("msg", "文件上传服务器失败！");
				}
				
			} else {
				json.put("resFlag", "checkFail");
				json.put("msg", fileBean == null ? "文件校验失败！" : fileBean.getErrInfo());
			}
			logger.info("开始删除临时文件:");
			File delFile = new File(tempFile.getAbsolutePath());
			delFile.delete();
			logger.info("删除本地临时文件结束！");
		} catch(Exception e) {
			
			json.put("resFlag", "fail");
			json.put("msg", "文件上传出错！");
			logger.error("文件上传出错：", e);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭异常：", e);
				}
			}
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("文件输出流关闭异常：", e);
				}
			}
		}
		return json;
	}
	
	/**
	 * 判断是否为不含目录的文件名
	 * @param name name
	 * @return boolean
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& name.equals(new File(name).getName())
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * 校验文件
	 * @param userFile userFile
	 * @param fileConfigBean fileConfigBean
	 * @return FileConfigBean
	 */
	public FileConfigBean checkFile(File userFile, FileConfigBean fileConfigBean) {
		String fileSuffix = fileConfigBean.getFileSuffix();
		if ("txt".equalsIgnoreCase(fileSuffix)) {
			//校验文本文件txt
			fileConfigBean = FileUplodadUtil.checkTxtFile(userFile, fileConfigBean);
		} else if ("csv".equalsIgnoreCase(fileSuffix)) {
			//校验文本文件csv
			fileConfigBean = FileUplodadUtil.checkCsvFile(userFile, fileConfigBean);
		} else {
			//其余后缀按excel文件校验
			fileConfigBean = FileUplodadUtil.checkXlsFile(userFile, fileConfigBean);
		}
		return fileConfigBean;

	}
	
	/**
	 * 复制文件数据到存储数据库临时表
	 * @param companyId companyId
	 * @param userId userId
	 * @param fileConfigBean fileConfigBean
	 * @return FileConfigBean
	 */
	public FileConfigBean copyFromFile(String companyId, String userId, FileConfigBean fileConfigBean) {
		DBInfoBean dbInfoBean = getCompanyDBInfoBean(companyId, userId);
		if (null != dbInfoBean) {
			fileConfigBean = createTmpTableByFile(fileConfigBean, dbInfoBean);
		} else {
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("该企业没有存储数据库或存储数据库创建失败！");
		}
		return fileConfigBean;
	}
	
	/**
	 * 导入文件数据到临时表中
	 * @param fileConfigBean fileConfigBean
	 * @param dbInfoBean dbInfoBean
	 * @return fileConfigBean
	 */
	private FileConfigBean createTmpTableByFile(FileConfigBean fileConfigBean, DBInfoBean dbInfoBean) {
		//存储数据库连接
		Connection conn = null;
		Statement stmt = null;
		try {
			String dataId = fileConfigBean.getDataId();
			String tableName = dataId + "_TMP";
			String schemaName = dbInfoBean.getDbSchema();
			tableName = schemaName + DataConstant.DATA_PERIOD + tableName;
			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			//获取字段个数
			int columnNum = fileConfigBean.getTypeArr().length;
			fileConfigBean.setColumnNum(columnNum);
			//获取字段名在sql中的字符串
			String columnNames = ColumnUtil.getSqlColumnName(columnNum);
			fileConfigBean.setColumnNames(columnNames);
			//获取字段数组
			String[] columnNameArr = columnNames.split(DataConstant.DATA_COMMA); 
			fileConfigBean.setFieldArr(columnNameArr);
			fileConfigBean.setDataId(dataId);
			fileConfigBean.setTableName(tableName);
			fileConfigBean.setStorageDBId(dbInfoBean.getDbId());
			//生成创建表的Sql
			fileConfigBean = getCreateSqlByFile(fileConfigBean);
			//创建临时表并插入数据
			fileConfigBean = createTmpTableFormFile(stmt, fileConfigBean);
		} catch(Exception e) {
			logger.error("error:", e);
			logger.error("文件导入数据临时表创建失败:" + e.toString());
			logger.error("error:", e);
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("文件导入失败！");
			
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception sex) {
					logger.error("数据库Statement关闭异常:" + sex.toString());
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception sex) {
					logger.error("数据库Connection关闭异常:" + sex.toString());
				}
			}
		}
		return fileConfigBean; 
		
		
	}
	
	
	/**
	 * 获取文件数据库类型创建sql语句
	 * @param fileConfigBean fileConfigBean
	 * @return fileConfigBean
	 */
	private FileConfigBean getCreateSqlByFile(FileConfigBean fileConfigBean) {
		int columnNum = fileConfigBean.getColumnNum();
		String[] columnNameArr = fileConfigBean.getFieldArr();
		String[] typeArr = fileConfigBean.getTypeArr();
		int[] lengthArr = fileConfigBean.getLengthArr();
		int[] scaleArr = fileConfigBean.getScaleArr();
		String[] columnTypeArr = new String[columnNum];
		StringBuffer createSqlBuf = new StringBuffer();
		String columnType = null;
		for (int i = 0; i < columnNum; i++) {
			createSqlBuf.append(columnNameArr[i]);
			createSqlBuf.append(" ");
			if("1".equals(typeArr[i])){
				columnType = "decimal(" + lengthArr[i] + DataConstant.DATA_COMMA + scaleArr[i] + ")";
			} else {
				columnType = "varchar(" + lengthArr[i] + ")";
			}
			createSqlBuf.append(columnType);
			columnTypeArr[i] = columnType;
			if (i != columnNum -1) {
				createSqlBuf.append(DataConstant.DATA_COMMA);
			}
		}
		fileConfigBean.setCreateSql(createSqlBuf.toString());
		fileConfigBean.setColumnTypeArr(columnTypeArr);
		return fileConfigBean;
	}
	
	
	/**
	 * 在存储数据库创建临时表并插入数据
	 * @param stmt stmt
	 * @param fileConfigBean fileConfigBean
	 * @return fileConfigBean
	 */
	private FileConfigBean createTmpTableFormFile(Statement stmt, FileConfigBean fileConfigBean) {
		try {
			String createSql = fileConfigBean.getCreateSql();
			String valuesStr = fileConfigBean.getValuesStr();
			String tableName = fileConfigBean.getTableName();
			String dataId = fileConfigBean.getDataId();
			//删除已有的表
			String dropSql = "drop table if exists " + tableName;
			stmt.execute(dropSql);
			// 创建表
			String columnNames = fileConfigBean.getColumnNames();
			createSql = createSql + ",row_num integer";
			String sql = "create table " + tableName + "(" + createSql + ")";
			logger.info("开始为" + dataId + "创建临时表!");
			stmt.execute(sql);
			logger.info(dataId + "临时表创建成功！");
			// 导入数据
			columnNames = columnNames + ",row_num";
			String insertSql = "insert into " + tableName + "(" + columnNames + ") values " + valuesStr;
			logger.info("开始为" + dataId + "临时表插入数据！");
			stmt.execute(insertSql);
			logger.info(dataId + "临时表数据插入成功！");
			fileConfigBean.setCheckFlag(true);
		} catch (Exception e) {
			logger.error("error:", e);
			logger.error("文件导入数据临时表创建失败:" + e.toString());
			
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("文件导入失败！");
		}
		return fileConfigBean;
	}
	

	
}
