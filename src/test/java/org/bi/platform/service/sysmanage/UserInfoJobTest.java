/*
 * Tests the personal-info flow through MockMvc, using a plain user whose session holds job C. The
 * test checks that the function page forwards to the no-permission page and that an unset avatar
 * redirects to a default image. It then uploads an avatar that is held for preview and compares
 * the preview with the upload byte for byte. Finally, saving the profile with crop coordinates
 * must update the database row and the session bean, and store a cropped avatar that readUserImg
 * returns.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.bi.webbace.util.SessionInfoUtil;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 个人信息（UserController）：上传头像（Redis 暂存，readByteImg 预览）、保存资料并裁剪头像，readUserImg 读回
 */
public class UserInfoJobTest extends SysmanageTestSupport {

	/**
	 * Returns PNG bytes for an RGB image of the given size, with pixel (1,1) set to red so the
	 * image is not a single colour; width and height must be at least 2 for that setRGB call.
	 */
	private static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void avatarIsUploadedPreviewedCroppedAndReadBackWithTheProfile() throws Exception {
		String companyId = company("PF", "1", 10, "1");
		String userId = user("PFU", "pf123456", companyId, "1", rootDep(companyId), "C", null, null);
		MockHttpSession session = session(userId, companyId, "C");

		// 会话中没有该功能的权限：功能页面转到无权限页
		String noRight = mvc.perform(get("/platform/sysmanage/user/info/f0101").session(session)).andReturn().getResponse()
				.getForwardedUrl();
		// The user's session lacks the right for this function, so the request is forwarded to
		// 501.jsp. The next request shows that changing the trailing function id gives the same
		// result.
		assertEquals("/WEB-INF/501.jsp", noRight);
		// 地址最后一段换成别的功能ID也一样：按页面地址找功能
		assertEquals(noRight, mvc.perform(get("/platform/sysmanage/user/info/f0201").session(session)).andReturn()
				.getResponse().getForwardedUrl());
		assertTrue(new File("src/main/webapp" + noRight).isFile());

		// Before any upload the user has no avatar, so readUserImg redirects to the default
		// picture, and the following line checks that the file exists under the webapp.
		MockHttpServletResponse none = mvc.perform(get("/platform/readUserImg/f0101").session(session)).andReturn().getResponse();
		assertEquals("/bace/img/default.jpg", none.getRedirectedUrl());
		assertTrue(new File("src/main/webapp" + none.getRedirectedUrl()).isFile());

		// The 40x30 upload leaves room for the 30x30 crop at x=5 that comes later, because 5+30=35
		// fits within 40 and 0+30 fits within 30.
		byte[] upload = png(40, 30);
		JSONObject uploaded = JSON.parseObject(mvc.perform(multipart("/platform/sysmanage/user/upload-file/f0101")
				.file(new MockMultipartFile("file", "me.png", "image/png", upload)).param("userFlag", "1").session(session))
				.andReturn().getResponse().getContentAsString());
		assertEquals("succeed", uploaded.getString("flag"));
		assertEquals(40, uploaded.getIntValue("width"));
		MockHttpServletResponse preview = mvc.perform(get("/platform/readByteImg/f0101").param("userFlag", "1")
				.session(session)).andReturn().getResponse();
		assertEquals("image/png", preview.getContentType());
		// The preview bytes equal the uploaded bytes exactly, so the held copy is served unchanged
		// before any crop.
		assertArrayEquals(upload, preview.getContentAsByteArray());

		// operType 1 together with the tc* parameters makes the save also crop the held avatar;
		// userFlag=1 selects the same held upload that the preview used.
		JSONObject saved = JSON.parseObject(mvc.perform(post("/platform/sysmanage/user/save-user-info/f0101").session(session)
				.param("userName", "新名字").param("operType", "1").param("userFlag", "1")
				.param("tcx", "5").param("tcy", "0").param("tcw", "30").param("tch", "30"))
				.andReturn().getResponse().getContentAsString());
		assertEquals("succeed", saved.getString("flag"));
		assertEquals("新名字", one("select user_name from user_info where user_id = ?", userId));
		// The new name must appear both in user_info and in the session bean, so later pages read
		// it without logging in again.
		assertEquals("新名字", SessionInfoUtil.getUserSessBean(session).getUserName());

		MockHttpServletResponse avatar = mvc.perform(get("/platform/readUserImg/f0101").param("userImgId", userId)
				.session(session)).andReturn().getResponse();
		assertEquals("image/png", avatar.getContentType());
		BufferedImage cropped = ImageIO.read(new ByteArrayInputStream(avatar.getContentAsByteArray()));
		// The stored avatar is exactly the 30x30 crop box, not the original 40x30 image.
		assertEquals(30, cropped.getWidth());
		assertEquals(30, cropped.getHeight());
	}
}
