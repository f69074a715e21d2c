/*
 * Lets a company upload, crop and store a logo image, and reads or writes skin settings. saveImage
 * must run first. It writes the upload under the webapp's uploads folder, caches its Base64 bytes
 * and suffix in Redis for 1200 seconds under keys built from the user ID, and returns the image's
 * width and height. cropImage then reads those entries, rewrites the bytes to a temporary file,
 * and crops and scales the requested region. It then replaces the company's stored logo through
 * deleteAvatar and saveAvatar. recoverImage only removes the stored logo. ChangeSkin updates or
 * inserts based on a count.
 */
package org.bi.platform.service.sysmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.bi.platform.bean.CompanyBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.util.UploadUtil;
import org.bi.redis.RedisManage;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.SessionInfoUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 主题化模型层
 *
 */
@Service
public class ThemeModule extends BaseModule {
	
	/**
	 * crop image as logo
	 * 
	 * @return
	 * @throws IOException 
	 */
	public boolean cropImage(HttpServletRequest request) throws IOException {
		
		boolean flag = true;
		// tcx and tcy are the crop's top-left corner, and tcw and tch its width and height in
		// source pixels. They are parsed inside the try, so a missing or non-numeric value makes
		// the method return false.
		String tcx = request.getParameter("tcx");
		String tcy = request.getParameter("tcy");
		String tcw = request.getParameter("tcw");
		String tch = request.getParameter("tch");
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		String skin = request.getParameter("skin");
		// Both keys are written by saveImage for the same user ID. A crop from a different user
		// finds nothing.
		String fileSuffix = RedisManage.get(userSessBean.getUserID()+"_company_logo_suffix");
		String tempImgFolder = request.getSession().getServletContext().getRealPath("/") + "/uploads";
		FileInputStream fis = null;
		File fileToCrop = null;
		File fileCroped = null;
		//时间戳
		long time = System.currentTimeMillis();
		String tmpStr = null;
		tmpStr = RedisManage.get(userSessBean.getUserID()+"_company_logo");
		// The entries expire 1200 seconds after saveImage. A late crop logs the expiry and returns
		// false.
		if (null == tmpStr || null == fileSuffix) {
			logger.error("剪切企业logo失败：缓存的图片已过期");
			return false;
		}
		byte[] imgByte = Base64.decodeBase64(tmpStr.getBytes());			
		String strFile = "/"+time+"_t."+fileSuffix;
		File tempImgFolderFile = new File(tempImgFolder);
		if (! tempImgFolderFile.exists()) {
			// mkdirs()会为新建文件夹所在的多级父文件夹进行创建，但mkdir()只能为唯一父文件夹创建目录
			tempImgFolderFile.mkdirs();
		}
		// This write happens outside the try, so an IOException here reaches the caller instead of
		// producing false.
		FileOutputStream fileOutputStream = new FileOutputStream(tempImgFolder+strFile);
		try {
			fileOutputStream.write(imgByte);
			fileOutputStream.flush();
		} finally {
			fileOutputStream.close();
		}
		
		// The output box is 250x50, shrunk to the crop size when that is smaller. For example,
		// tcw=120 and tch=80 give size(120,50). keepAspectRatio then fits the 120x80 region inside
		// it at about 75x50.
		int imageDefaultWidth = 250;
		int imageDefaultHeight = 50;
		try {
			if (Integer.parseInt(tcw) < imageDefaultWidth){
				imageDefaultWidth = Integer.parseInt(tcw);
			} 
			if (Integer.parseInt(tch) < imageDefaultHeight){
				imageDefaultHeight = Integer.parseInt(tch);
			}
			fileToCrop = new File(tempImgFolder+"/"+strFile);
			//进行图片按比率裁剪和压缩
			Thumbnails.of(fileToCrop).sourceRegion(Integer.parseInt(tcx), Integer.parseInt(tcy), Integer.parseInt(tcw), Integer.parseInt(tch))
			.size(imageDefaultWidth, imageDefaultHeight).keepAspectRatio(true).toFile(tempImgFolder+"/"+companyId+"-"+time+"_croped."+fileSuffix);
			
			// The cropped file name starts with the company id and "-", the prefix form that
			// deleteAvatarFile matches.
			fileCroped = new File(tempImgFolder+"/"+companyId+"-"+time+"_croped."+fileSuffix);
			fis = new FileInputStream(fileCroped);
			byte[] buf = new byte[(int) fileCroped.length()];
			fis.read(buf);
			CompanyBean companyBean = new CompanyBean();
			companyBean.setCompanyId(companyId);
			companyBean.setSkin(skin);
			companyBean.setImageByte(buf);
			// The company's existing logo row is removed before the new bytes and skin are saved.
			// Both statements go through insert.
			this.getDAO().insert("ThemeMapper.deleteAvatar", companyBean);
			this.getDAO().insert("ThemeMapper.saveAvatar", companyBean);
			
		}catch (Exception e) {
			logger.error("剪切用户头像:"+e);
			flag = false;
		}finally{
			if(null != fis){
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("",e);
				}
			}
		}
		
		return flag;
	}
	
	public boolean recoverImage(HttpServletRequest request) {
		boolean flag = true;
		UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		String companyId = userSessBean.getCompanyId();
		CompanyBean companyBean = new CompanyBean();
		companyBean.setCompanyId(companyId);
		// Removes only the stored logo row and returns true.
		this.getDAO().insert("ThemeMapper.deleteAvatar", companyBean);
		return flag;
	}
	
	/**
	 * 删除头像文件
	 */
	private void deleteAvatarFile(String tempImgFolder, String companyId){
		// Deletes every file in the folder whose name starts with the given id followed by "-".
		File file = new File(tempImgFolder);
		if (file.exists()) {
		   File[] files = file.listFiles();
		   for (File file2 : files) {
			   if (file2.getName().startsWith(companyId+"-")) {
				   logger.info("delete file: "+file2.getName());
				   file2.delete();
				   logger.info(file2.getName()+" deleted");
			   }
		   }
		} 
	}
	
	/**
	 * move image to server
	 * 
	 * @return
	 */
	public JSONObject saveImage(HttpServletRequest request) {
			
		 JSONObject json = new JSONObject();
		 
		 MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		 MultipartFile file = multipartRequest.getFile("file");
		 String tempImgFolder = request.getSession().getServletContext().getRealPath("/") + "/uploads";
		 System.out.print(tempImgFolder);
		 UserSessionBean userSessBean = SessionInfoUtil.getUserSessBean(request.getSession());
		 String userId = userSessBean.getUserID();
		FileOutputStream fos = null;
		InputStream is = null;
		
		//删除服务器旧有文件
		deleteAvatarFile(tempImgFolder, userId);
		
		//时间戳
		long time = System.currentTimeMillis();
		
		String originalFilename = file.getOriginalFilename();
		// The suffix is the text after the last dot, so "logo.png" gives "png". If no reader
		// exists for that format name, an empty JSON with no "flag" is returned.
		String fileSuffix = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
		if (!ImageIO.getImageReadersByFormatName(fileSuffix).hasNext()) {
			logger.error("unsupported image format: " + fileSuffix);
			return json;
		}
		try {
			//创建上传文件夹及文件
			File tempImgFolderFile = new File(tempImgFolder);
			if (! tempImgFolderFile.exists()) {
				// mkdirs()会为新建文件夹所在的多级父文件夹进行创建，但mkdir()只能为唯一父文件夹创建目录
				tempImgFolderFile.mkdirs();
			}
			File tmpOutFile = new File(tempImgFolder + "/" + userId + "-" + time + "." + fileSuffix);
			if (tmpOutFile.exists()) {
				tmpOutFile.delete();
			}
			// The upload is copied in 1024-byte chunks. A failure here is only logged, so the next
			// block then fails as well and the result lacks "flag".
			fos = new FileOutputStream(tmpOutFile);
			is = file.getInputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("",e);
				}
			}
			if(null != is){
				try {
					is.close();
				} catch (IOException e) {
					logger.error("",e);
				}
			}
		}
		//获取图片宽高
		FileInputStream fis = null;
		FileInputStream fis2 = null;
		ImageInputStream iis = null;  
		try {
			File picture = new File(tempImgFolder + "/" + userId + "-" + time + "." + fileSuffix);
			fis = new FileInputStream(picture);
			fis2 = new FileInputStream(picture);
			// The whole file is read into memory and cached as Base64 with a 1200-second expiry,
			// together with its suffix. cropImage reads both entries.
			byte[] bufTemp = new byte[(int) picture.length()];
			fis2.read(bufTemp);
			RedisManage.setex(userSessBean.getUserID()+"_company_logo", 1200, new String(Base64.encodeBase64(bufTemp)));
			RedisManage.setex(userSessBean.getUserID()+"_company_logo_suffix", 1200, fileSuffix);
			// The first reader registered for the suffix reports the size of image index 0, read
			// from a second stream on the same file.
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(fileSuffix);
			ImageReader reader = readers.next();
			iis = ImageIO.createImageInputStream(fis);
			reader.setInput(iis, true);
			json.put("width", reader.getWidth(0));
			json.put("height", reader.getHeight(0));
			reader.dispose();
			// "flag" is set to "succeed" only when every step of this block has passed.
			json.put("flag", "succeed");
			logger.info("JSONObject=" + json.toJSONString());
		} catch (Exception e) {
			logger.error("",e);
		}finally{
			if(null != iis){
				try {
					iis.close();
				} catch (IOException e) {
					logger.error("",e);
				}
			}
			if(null != fis){
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e.getMessage(),e);
				}
			}
			if(null != fis2){
				try {
					fis2.close();
				} catch (IOException e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
		return json;
	}
	/***
	 * 通过ftp或hdfs加载图片
	 * 
	 * @param request
	 * @param serverFilePath
	 * @param fileName
	 * @return
	 */
	public JSONObject getDownLoadPic(HttpServletRequest request,String serverFilePath,String fileName){
		// Any existing local copy is deleted. The file is then fetched over FTP when
		// FILE_HANDLE_MODE is 1, otherwise from HDFS. On success the web-relative path under
		// /uploads is returned; on an exception the object stays empty.
		JSONObject jsonObject = new JSONObject();
		String localFilePath = request.getSession().getServletContext()
				.getRealPath("/")
				+ "/uploads";
		try{
			//创建上传文件夹及文件
			File tempImgFolderFile = new File(localFilePath);
			if (! tempImgFolderFile.exists()) {
				// mkdirs()会为新建文件夹所在的多级父文件夹进行创建，但mkdir()只能为唯一父文件夹创建目录
				tempImgFolderFile.mkdirs();
			}
			String localFileName = request.getSession().getServletContext()
					.getRealPath("/")
					+ "/uploads/"+ fileName ;
			File localfile = new File(localFileName) ;
			
			if(localfile.exists()){
				localfile.delete();
			}
			//1:ftp存储；其他:hdfs存储
			if(1 == DynamicParam.FILE_HANDLE_MODE){
				logger.info("开始进入文件下载,文件下载模式为Ftp!");
				UploadUtil.downLoadFileFromFtp(localFileName, serverFilePath) ;
			}else{
				logger.info("开始进入文件下载,文件下载模式为Hdfs!");
				UploadUtil.downLoadFileFromHdfs(localFileName, serverFilePath);
			}
			jsonObject.put("picPath", "/uploads/" + fileName);
		}catch(Exception e){
			logger.error("下载文件出错:" + e);
		}
		return jsonObject;
	}
	/**
	 * 更新换肤
	 * 
	 * @param companyBean
	 * @return
	 */
	public boolean ChangeSkin(CompanyBean companyBean) {
			// A count of exactly "1" means a skin row exists and is updated. Any other value,
			// including null, inserts a new row. Both paths return true.
			String count = (String) this.getDAO().selectOne("ThemeMapper.querySkin", companyBean);
			if("1".equals(count)){
				this.getDAO().update("ThemeMapper.updateSkin", companyBean);
				return true;
			}else{
				this.getDAO().insert("ThemeMapper.insertSkin", companyBean);
				return true;
			}
		}

	/**
	 * 查询当前主题色
	 * 
	 * @param companyId
	 * @return
	 */
	public String queryBgColor(String companyId) {
		// Returns the colour string as stored, or null when the company has none.
		String BgColor = (String) this.getDAO().selectOne("ThemeMapper.queryBgColor",companyId);
		logger.info(BgColor+"1111111111111111111111111111111111111111111111111111111111");
		return BgColor;
	}

	/**
	 * 是否使用公司自定义logo
	 * @param companyId	公司ID
	 * @return
	 */
	public String queryOpenLogoFlag(String companyId) {
		String openLogoFlag = (String) this.getDAO().selectOne("ThemeMapper.queryOpenLogoFlag",companyId);
		return openLogoFlag;
	}
}
