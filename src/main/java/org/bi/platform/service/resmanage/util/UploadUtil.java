/*
 * Moves files between local disk and three kinds of remote storage, HDFS, FTP and FastDFS, through
 * HDFSUtil, FTPUtil and FastDFSUtil. Locations and credentials are read from DynamicParam. Uploads
 * return a JSONObject that may carry retVal and serverFilePath, while downloads and the existence
 * check return a boolean. HDFS and FTP paths are built as base directory, then companyId, then
 * file name, joined with File.separator, and each FTP call logs in, acts and closes without shared
 * state.
 */
package org.bi.platform.service.resmanage.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.FastDFSBean;
import org.bi.platform.param.DynamicParam;
import org.bi.util.FTPUtil;
import org.bi.util.FastDFSUtil;
import org.bi.util.HDFSUtil;
import org.bi.util.StringTools;

public class UploadUtil {
	private static Logger logger = LogManager.getLogger(UploadUtil.class);
	/**
	 * Places the file in directory HDFS_DIR/companyId, creating it when missing; the upload is
	 * skipped if the directory cannot be created. serverFilePath holds the directory rather than
	 * the file path and is set even on failure.
	 */
	public static JSONObject uploadFileToHdfs(String filePath,String companyId) {
		JSONObject returnFileInfo = new JSONObject();
		logger.info("本地文件目录:" + filePath);
		String dir = DynamicParam.HDFS_DIR + File.separator + companyId;
		logger.info("文件服务器目录：" + dir);
		boolean retVal = HDFSUtil.exists(dir);
		
		if(!retVal){
			logger.info("创建目录：" + dir);
			retVal = HDFSUtil.mkdir(dir);
		}
		if(retVal){
			logger.info("文件开始上传：");
			retVal = HDFSUtil.uploadFile(false, true, filePath, dir);
		}
		returnFileInfo.put("serverFilePath", dir);
		returnFileInfo.put("retVal", retVal);
		logger.info("文件开始上传结束：" + retVal);
		return returnFileInfo;
	}
	public static JSONObject uploadFileToFtp(String filePath,String companyId) {
		JSONObject returnFileInfo = new JSONObject();
		boolean retVal = true;
		
		// If any of the FTP directory, host, user or password is empty, the method returns an
		// empty JSONObject with no retVal key.
		boolean ftpParamTest = StringTools.isEmpty(DynamicParam.FTP_DIR) || StringTools.isEmpty(DynamicParam.FTP_SERVER_IP)||StringTools.isEmpty(DynamicParam.FTP_SERVER_USER)||StringTools.isEmpty(DynamicParam.FTP_SERVER_PASSWORD);
		if(ftpParamTest){
			retVal =false;
			logger.info("文件上传失败！ftp上传文件路径或ftp地址或ftp用户名或ftp密码为空！");
		}
		if(retVal){
			logger.info("本地文件目录:" + filePath);
			File file = new File(filePath);
			String fileName = file.getName();
			String dir = DynamicParam.FTP_DIR + File.separator + companyId + File.separator+ fileName;
			returnFileInfo.put("serverFilePath", dir);
			logger.info("ftp服务器目录：" + dir);
			FTPUtil fTPUtil = new FTPUtil();
			logger.info("开始登录ftp服务器！");
			retVal = fTPUtil.login(DynamicParam.FTP_SERVER_IP, DynamicParam.FTP_SERVER_PORT, DynamicParam.FTP_SERVER_USER, DynamicParam.FTP_SERVER_PASSWORD);
			// When login fails the result has serverFilePath but still no retVal, so a missing
			// retVal means failure.
			if(retVal){
				logger.info("ftp服务器登录成功,开始上传文件");
				retVal = fTPUtil.uploadFile(filePath,dir);
				// close runs only on the successful-login path, here and in the FTP download.
				fTPUtil.close();
				returnFileInfo.put("retVal", retVal);
				logger.info("ftp上传文件结束!"+retVal);
			}else{
				logger.info("ftp服务器登录失败！");
			}
		}
		return returnFileInfo;
	}
	
	/**
	 * serverFileName is the full remote path and is passed unchanged to FTPUtil. Returns false
	 * when FTP settings are empty, when login fails, or when the download fails.
	 */
	public static boolean downLoadFileFromFtp(String localFileName,String serverFileName) {
		boolean retVal = true;
		
		boolean ftpParamTest = StringTools.isEmpty(DynamicParam.FTP_DIR) || StringTools.isEmpty(DynamicParam.FTP_SERVER_IP)||StringTools.isEmpty(DynamicParam.FTP_SERVER_USER)||StringTools.isEmpty(DynamicParam.FTP_SERVER_PASSWORD);
		if(ftpParamTest){
			retVal =false;
			logger.info("文件下载失败！ftp上传文件路径或ftp地址或ftp用户名或ftp密码为空！");
		}
		if(retVal){
			logger.info("ftp服务器目录：" + serverFileName);
			FTPUtil fTPUtil = new FTPUtil();
			logger.info("开始登录ftp服务器！");
			retVal = fTPUtil.login(DynamicParam.FTP_SERVER_IP, DynamicParam.FTP_SERVER_PORT, DynamicParam.FTP_SERVER_USER, DynamicParam.FTP_SERVER_PASSWORD);
			if(retVal){
				logger.info("ftp服务器登录成功,开始下载文件");
				retVal = fTPUtil.downloadFile(localFileName,serverFileName);
				fTPUtil.close();
				logger.info("ftp下载文件结束!"+retVal);
			}else{
				logger.info("ftp服务器登录失败！");
			}
		}
		return retVal;
	}
	
	public static boolean downLoadFileFromHdfs(String localFileName,String serverFileName) {
		// substring keeps the separator itself, so local /tmp/x.csv with server directory /data/7
		// gives /data/7/x.csv. A local name without a separator makes index -1, and substring then
		// throws StringIndexOutOfBoundsException.
		int index=localFileName.lastIndexOf(File.separator);
		String fileName =localFileName.substring(index);
		logger.info("downLoadFileFromHdfs:"+fileName);
		logger.info("本地文件目录:" + localFileName);
		serverFileName =serverFileName+fileName;
		logger.info("HDFS文件服务器目录：" + serverFileName);
		
		// The download is attempted only when the composed HDFS path exists.
		boolean retVal = HDFSUtil.exists(serverFileName);
		if(!retVal){
			logger.info("HDFS文件服务器目录不存在！");
		}
		if(retVal){
			logger.info("HDFS文件开始下载：");
			retVal = HDFSUtil.downloadFile(false, serverFileName, localFileName);
		}
		logger.info("HDFS文件开始下载结束：" + retVal);
		return retVal;
	}
	/**
	 * fileMode 0 checks HDFS, 1 checks FTP and 2 checks FastDFS; any other value returns false.
	 * HDFS and FTP look for base/companyId/dataId.FileSuffix, while FastDFS checks dataId alone
	 * and ignores companyId and the suffix.
	 */
	public static boolean isFileExists(int fileMode,String companyId,String dataId,String FileSuffix) {
		boolean flag = false;
		String filePath = null;
		if(0 == fileMode){
			filePath = DynamicParam.HDFS_DIR + File.separator +companyId+ File.separator+dataId+"."+FileSuffix;
			logger.info("HDFS判断文件是否存在目录：" + filePath);
			flag = HDFSUtil.exists(filePath); 
		}else if(1 == fileMode){
			filePath = DynamicParam.FTP_DIR + File.separator +companyId+ File.separator+dataId+"."+FileSuffix;
			logger.info("FTP判断文件是否存在目录：" + filePath);
			boolean ftpParamTest = StringTools.isEmpty(DynamicParam.FTP_DIR) || StringTools.isEmpty(DynamicParam.FTP_SERVER_IP)||StringTools.isEmpty(DynamicParam.FTP_SERVER_USER)||StringTools.isEmpty(DynamicParam.FTP_SERVER_PASSWORD);
			if(ftpParamTest){
				flag =false;
				logger.info("FTP判断文件是否存在失败！ftp上传文件路径或ftp地址或ftp用户名或ftp密码为空！");
			}else{
			// Unlike the upload and download methods, close runs here whether or not login
			// succeeded.
			FTPUtil fTPUtil = new FTPUtil(); 
			flag = fTPUtil.login(DynamicParam.FTP_SERVER_IP, DynamicParam.FTP_SERVER_PORT, DynamicParam.FTP_SERVER_USER, DynamicParam.FTP_SERVER_PASSWORD);
			logger.info("FTP判断文件开始登录ftp服务器！");
			if(flag){
				logger.info("FTP判断文件登录ftp服务器成功！");
				flag = fTPUtil.exists(filePath);
			}else{
				flag = false;
				logger.info("FTP判断文件登录ftp服务器失败！");
			}
			fTPUtil.close();
			}
		}else if(2 == fileMode){
			logger.info("fastDFS判断文件是否存在开始！");
			FastDFSUtil fastDFSUtil = new FastDFSUtil();
			flag = fastDFSUtil.exists(dataId);
			logger.info("fastDFS判断文件是否存在结束！返回值："+flag);
		}
		return flag;
	}
	/**
	 * Fills tracker, timeout and charset settings from DynamicParam, logs in, then uploads the
	 * file keyed by dataId. close runs even when login fails, and the result carries only retVal.
	 */
	public static JSONObject uploadFileToFastDFS(String filePath,String dataId) {
		JSONObject returnFileInfo = new JSONObject();
		boolean retVal = true;
		FastDFSBean fastDFSBean = new FastDFSBean();
		fastDFSBean.setListTrackerServer(DynamicParam.FASTDFS_TRACKER_SERVER);
		fastDFSBean.setConnectTimeout(DynamicParam.FASTDFS_CONNECT_TIMEOUT);
		fastDFSBean.setNetworkTimeout(DynamicParam.FASTDFS_NETWORK_TIMEOUT);
		fastDFSBean.setCharset(DynamicParam.FASTDFS_CHARSET);
		FastDFSUtil fastDFSUtil = new FastDFSUtil(); 
		retVal = fastDFSUtil.login(fastDFSBean);
		if(retVal){
			retVal = fastDFSUtil.uploadFile(filePath,dataId);
		}else{
			logger.error("登录fastfdfs失败");
		}
		fastDFSUtil.close();
		returnFileInfo.put("retVal", retVal);
		return returnFileInfo;
	}
}
