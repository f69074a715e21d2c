/*
 * Handles a user's own profile: reading basic, job and department details, updating them, and
 * managing the avatar. The avatar flow spans two requests. First, saveImage writes the upload to
 * the uploads folder under the web root and stores its bytes (Base64-encoded) and its suffix in
 * Redis for 1200 seconds under keys built from the session user ID, then reports the image size.
 * Second, cropImage reads those keys back, crops the chosen region, scales it to at most 300
 * pixels wide and replaces the stored avatar. The userFlag parameter picks between two key sets,
 * so both calls must agree on it. The class also resolves where the last login IP is located and
 * fetches files from FTP or HDFS into the uploads folder.
 */
package org.bi.platform.service.sysmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bi.platform.bean.DepBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.util.UploadUtil;
import org.bi.platform.service.sysmanage.bean.UserLatelyLoginBean;
import org.bi.redis.RedisManage;
import org.bi.util.IPAddressUtils;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**个人信息模块:处理个人信息相关逻辑
 * 
 */
@Service
public class UserModule extends BaseModule{

	/**查询用户基本信息
	 * @param userId
	 * @return
	 */
	public UserBean queryUserInfoList(String userId) {
		return (UserBean) this.getDAO().selectOne("UserMapper.queryUserInfoList", userId);
	}
	
	/**查询用户职务信息
	 * @param userId
	 * @return
	 */
	public List<UserBean> queryUserJobList(String userId) {
		return (List<UserBean>) this.getDAO().selectList("UserMapper.queryUserJobList", userId);
	}

	/**查询用户归属部门信息
	 * @param userId
	 * @return
	 */
	public String queryUserDepName(String userId) {
		 // Joins department names in mapper order with " -> ": [HQ, Sales] gives "HQ -> Sales". A
		 // null or empty result gives "".
		 List<DepBean> depList = (List<DepBean>) this.getDAO().selectList("UserMapper.queryUserDepInfo", userId);
		 if(null == depList || depList.size() < 1)return "";
		 StringBuffer depNameBuf = new StringBuffer();
		 for(int i = 0;i< depList.size();i++){
			 if(i > 0) depNameBuf.append(" -> ");
			 DepBean depBean = depList.get(i);
			 depNameBuf.append(depBean.getDepName());
		 }
		 return depNameBuf.toString();
	}
	
	/**更新用户信息
	 * @param userBean
	 * @return
	 */
	public boolean updateUserInfo(UserBean userBean){
		this.getDAO().update("UserMapper.updateUserInfo", userBean);
		// Always returns true; the update count is not checked.
		return true;
	}

	/**剪切图片
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public boolean cropImage(HttpServletRequest request,String  userID) throws IOException{
		boolean flag = true;
		
		// tcx, tcy, tcw and tch give the crop region's x, y, width and height. They are parsed
		// inside the try below, so a missing or non-numeric value makes the method return false.
		String tcx = request.getParameter("tcx");
		String tcy = request.getParameter("tcy");
		String tcw = request.getParameter("tcw");
		String tch = request.getParameter("tch");
		
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String userId = userSessBean.getUserID();
	    String userImageId=userID;
	    // A non-empty userID argument sets whose avatar is saved, but the Redis keys still use the
	    // session user. The image cropped is therefore the one the session user uploaded.
	    if (StringUtils.isNotEmpty(userImageId)){
            userId=userImageId;
        }
	    long time = System.currentTimeMillis();
		String tempImgFolder = request.getSession().getServletContext().getRealPath("/") + "/uploads";
		FileInputStream fis = null;
		//用户头像
		File fileToCrop = null;
		//裁剪完成的用户头像
		File fileCroped = null;
		String tmpStr = null;
		String pSuffix = null;
		//得到此次操作标识 判断是列表还是头部
		String userFlag =  request.getParameter("userFlag");
		
		if (StringTools.isNotEmpty(userFlag)) {
			tmpStr = RedisManage.get(userSessBean.getUserID() + "_upload_pic_user");
			pSuffix = RedisManage.get(userSessBean.getUserID() + "_upload_pic_suffix_user");
		} else {
			tmpStr = RedisManage.get(userSessBean.getUserID() + "_upload_pic");
			pSuffix = RedisManage.get(userSessBean.getUserID() + "_upload_pic_suffix");
		}	
		// A missing key, for example after the 1200-second expiry set by saveImage, returns false
		// before any file is written.
		if (null == tmpStr) {
			return false;
		}
		byte[] imgByte =  Base64.decodeBase64(tmpStr.getBytes());
		// The decoded upload is written to <millis>_t.<suffix> in the uploads folder and then used
		// as the crop source.
		String strFile = "/" + time + "_t." + pSuffix;
		File tempImgFolderFile = new File(tempImgFolder);
		if(!tempImgFolderFile.exists()) tempImgFolderFile.mkdirs();
		FileOutputStream fileOutputStream = new FileOutputStream(tempImgFolder + strFile);
		fileOutputStream.write(imgByte);
		fileOutputStream.flush();
		fileOutputStream.close();
		
		//格式化后图片的宽度
		int imageDefaultWidth = 300;
		try {
			// Caps output width at 300: a 200-pixel selection stays 200, while a 500-pixel one is
			// scaled to 300. keepAspectRatio fits the result inside the square box.
			if (Integer.parseInt(tcw) < imageDefaultWidth) {
				imageDefaultWidth = Integer.parseInt(tcw);
			}
			fileToCrop = new File(tempImgFolder + strFile);
			Thumbnails.of(fileToCrop).sourceRegion(Integer.parseInt(tcx),Integer.parseInt(tcy), Integer.parseInt(tcw),Integer.parseInt(tch))
			.size(imageDefaultWidth,imageDefaultWidth).keepAspectRatio(true)
			.toFile(tempImgFolder+"/"+userId+"-"+time+"_croped."+pSuffix);

			// The name userId-time_croped.suffix matches the userId + "-" prefix that
			// deleteAvatarFile removes on the next upload.
			fileCroped = new File(tempImgFolder+"/"+userId+"-"+time+"_croped."+pSuffix);		
			fis = new FileInputStream(fileCroped);
			byte[] buf = new byte[(int) fileCroped.length()];
			// The buffer is sized to the file length and filled by a single read.
			fis.read(buf);

			//更新头像
			UserBean userBean = new UserBean();
			userBean.setUserID(userId);
			userBean.setImageByte(buf);
			//先删除头像信息
			this.getDAO().insert("UserMapper.deleteAvatar", userBean);
			this.getDAO().insert("UserMapper.saveAvatar", userBean);
		} catch (Exception e) {
			logger.error("剪切用户头像出错:"+e);
			flag = false;
		}finally{
			if(null!=fis){
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		return flag;
	}
	
	/**判断文件后缀是否为ImageIO可读取的图片格式
	 * @param suffix
	 * @return
	 */
	private boolean isImageSuffix(String suffix) {
		if (StringUtils.isEmpty(suffix)) {
			return false;
		}
		// Compares case-insensitively against suffixes of the installed ImageIO readers, so "PNG"
		// matches "png". A null or empty suffix is rejected.
		for (String readerSuffix : ImageIO.getReaderFileSuffixes()) {
			if (readerSuffix.equalsIgnoreCase(suffix)) {
				return true;
			}
		}
		return false;
	}

   /**删除上传的头像文件
     * @param tempImgFolder
     * @param userId
     */
    private void deleteAvatarFile(String tempImgFolder,String userId){
        File file = new File(tempImgFolder);
        if(file.exists()){
            // Deletes every file whose name starts with the user ID and a dash, which covers both
            // raw uploads and cropped outputs from earlier calls.
            for(File file2:file.listFiles()){
                if(file2.getName().startsWith(userId+"-")){
                    logger.info("delete file: "+file2.getName());
                    file2.delete();
                    logger.info(file2.getName()+" deleted");
                }
            }
        }
    }
    
	/**文件上传
	 * @param request
	 * @return
	 */
	public JSONObject saveImage(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		//头像存放路径
		MultipartHttpServletRequest multipartRequest  = (MultipartHttpServletRequest)request;
		//文件名是与界面上名称对应的
		MultipartFile file = multipartRequest.getFile("file");
		String tempImgFolder = request.getSession().getServletContext().getRealPath("/") + "/uploads";
		System.out.print(tempImgFolder);
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String userId = userSessBean.getUserID();
		FileOutputStream fos = null;
		InputStream is = null;
		//删除已存在的头像文件
		this.deleteAvatarFile(tempImgFolder, userId);
		long time = System.currentTimeMillis();
		String originalFilename = file.getOriginalFilename();
		// Takes the text after the last dot. A name without a dot yields the whole name, which is
		// then checked as the suffix.
		String fileSuffix = originalFilename.substring(originalFilename.lastIndexOf(".")+1);
		if (!isImageSuffix(fileSuffix)) {
			logger.error("不支持的图片格式:" + fileSuffix);
			return json;
		}
		try {
			File tempImgFolderFile = new File(tempImgFolder);
			if(!tempImgFolderFile.exists()) tempImgFolderFile.mkdirs();
			// Names the raw upload userId-millis.suffix so that deleteAvatarFile can find it
			// later.
			File tmpOutFile = new File(tempImgFolder+"/"+userId+"-"+time+"."+fileSuffix);
			if(tmpOutFile.exists()) tmpOutFile.delete();
			fos = new FileOutputStream(tmpOutFile);
			is = file.getInputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			// Copies the upload in 1024-byte chunks until read returns -1.
			while((len=is.read(buf)) != -1){
				fos.write(buf,0,len);
			}
			fos.flush();
		} catch (Exception e) {
			logger.error("", e);
			// A write failure returns the empty JSON; the finally block still closes both streams.
			return json;
		}finally{
			if(null!=fos){
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if(null!=is){
				try {
					is.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		FileInputStream fis = null;
		FileInputStream fis2 = null;
		ImageInputStream iis = null;
		try {
			File picture = new File(tempImgFolder+"/"+userId+"-"+time+"."+fileSuffix);
			// Two streams open the same file: fis2 fills the byte buffer for Redis and fis feeds
			// ImageIO, so neither read shifts the other's position.
			fis = new FileInputStream(picture);
			fis2 = new FileInputStream(picture);
			byte[] bufTemp = new byte[(int) picture.length()];
			fis2.read(bufTemp);
			//头像显示
			String userFlag = request.getParameter("userFlag");
			if (StringTools.isNotEmpty(userFlag)) {
				// Both entries expire after 1200 seconds; cropImage must read the same pair,
				// selected by the same userFlag.
				RedisManage.setex(userSessBean.getUserID() + "_upload_pic_user", 1200, new String(Base64.encodeBase64(bufTemp)));
				RedisManage.setex(userSessBean.getUserID() + "_upload_pic_suffix_user", 1200, fileSuffix);
			} else {
				RedisManage.setex(userSessBean.getUserID() + "_upload_pic", 1200, new String(Base64.encodeBase64(bufTemp)));
				RedisManage.setex(userSessBean.getUserID() + "_upload_pic_suffix", 1200, fileSuffix);
			}
			
			// Uses the first reader for the suffix; if none exists, next() throws into the catch.
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(fileSuffix);
			ImageReader reader = readers.next();
		    iis = ImageIO.createImageInputStream(fis);
		    reader.setInput(iis, true);
		    json.put("width", reader.getWidth(0));
		    json.put("height", reader.getHeight(0));
		    reader.dispose();
		    // "flag" is added only after both sizes are read, so a failed read shows as its
		    // absence, even though Redis already holds the image.
		    json.put("flag", "succeed");
		    logger.info("JSONObject=" + json.toJSONString());
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			if(null!=iis){
				try {
					iis.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if(null!=fis){
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if(null!=fis2){
				try {
					fis2.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		return json;
	}

	/**查询用户校验信息
	 * @param userId
	 * @return
	 */
	public UserBean checkUserInfo(String userId) {
		UserBean userBean = (UserBean) this.getDAO().selectOne("UserMapper.queryUserInfo", userId);
		return userBean;
	}
	
	/**查询用户最近登录IP的归属地
	 * @param userId
	 * @return
	 */
	public JSONObject findIpAddress(String userId){
		UserLatelyLoginBean userLoginBean = (UserLatelyLoginBean) this.getDAO().selectOne("UserMapper.queryUserIp", userId);
		IPAddressUtils addressUtils = new IPAddressUtils();
		JSONObject ipAddress = new JSONObject();
		if(null != userLoginBean){
			try {
				// Passes the query string "ip=<address>". On a non-null result, country, region
				// and city are joined with two spaces.
				ipAddress = addressUtils.getAddresses("ip="+userLoginBean.getAdminIp());
				if(ipAddress != null){
					String address = (String) ipAddress.get("country") + "  " + (String) ipAddress.get("region") + "  " + (String) ipAddress.get("city");
					ipAddress.put("ipFlag", true);
					ipAddress.put("adminTime",userLoginBean.getAdminTime());
					ipAddress.put("address", address);
				}else{
					// A null result is replaced with a fresh object that carries ipFlag false.
					ipAddress = new JSONObject();
					ipAddress.put("ipFlag", false);
				}
			} catch (Exception e) {
				logger.error("error:",e);
			}
		}else{
			// No login record: the JSON says no valid IP and sets ipFlag false.
			ipAddress.put("adminTime","没有有效的ip");
			ipAddress.put("ipFlag", false);
		}		
		return ipAddress;
	}

	/**
	 * 下载图片
	 * @param request
	 * @return
	 */
	public JSONObject getDownLoadPic(HttpServletRequest request,String serverFilePath,String fileName) {
		JSONObject jsonObject = new JSONObject();
		//头像存放路径
		String localFilePath  = request.getSession().getServletContext().getRealPath("/") + "/uploads";
		try {
		    File tempImgFolderFile = new File(localFilePath);
            if(!tempImgFolderFile.exists()) tempImgFolderFile.mkdirs();
            String localFileName=request.getSession().getServletContext().getRealPath("/") + "/uploads/"+fileName;
            File localfile = new File(localFileName);
            // Any local copy is deleted first so the download writes a fresh file.
            // FILE_HANDLE_MODE 1 selects FTP; any other value selects HDFS.
            if (localfile.exists()) localfile.delete();  
            if (1 == DynamicParam.FILE_HANDLE_MODE) {
				logger.info("开始进入文件下载,文件下载模式为Ftp!");
				UploadUtil.downLoadFileFromFtp(localFileName, serverFilePath);
			} else {
				logger.info("开始进入文件下载,文件下载模式为Hdfs!");
				UploadUtil.downLoadFileFromHdfs(localFileName, serverFilePath);
			}
            // picPath is set only when the download returns without throwing; otherwise the JSON
            // stays empty.
            jsonObject.put("picPath","/uploads/"+fileName);
		} catch (Exception e) {
			logger.error("下载文件出错:"+e);
		}
		return jsonObject;
	}
}
