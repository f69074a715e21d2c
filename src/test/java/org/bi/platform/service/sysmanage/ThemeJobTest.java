/*
 * Tests a company's theme settings end to end against the test database and web context that
 * SysmanageTestSupport provides. The test first saves a skin twice and checks that the later value
 * is the one returned by both the theme and login modules. It then uploads a logo, crops it and
 * reads it back through the read-theme endpoint, and finally restores the default logo. The
 * session built at the start is reused for every request, so uploads, crops and reads all resolve
 * to the same company.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.bi.platform.bean.CompanyBean;
import org.bi.platform.service.frame.login.module.LoginModule;
import org.bi.platform.service.sysmanage.module.ThemeModule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * 企业主题（ThemeModule）：换皮肤（登录时读到）、上传并裁剪logo（read-theme 读出）、恢复默认logo
 */
public class ThemeJobTest extends SysmanageTestSupport {

	@Autowired
	private ThemeModule module;

	@Autowired
	private LoginModule loginModule;

	/**
	 * Builds a multipart request on the shared servlet context and attaches the given session, so
	 * that ThemeModule methods called directly see the logged-in admin and company.
	 */
	private MockMultipartHttpServletRequest request(MockHttpSession session) {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest(context.getServletContext());
		request.setSession(session);
		return request;
	}

	@Test
	public void skinIsSavedAndTheCroppedLogoIsShownUntilRecovered() throws Exception {
		String companyId = company("TC", "1", 10, "1");
		String adminId = user("TA", "abc123", companyId, "1", rootDep(companyId), "A", null, null);
		MockHttpSession session = session(adminId, companyId, "A");

		CompanyBean skin = new CompanyBean();
		skin.setCompanyId(companyId);
		skin.setSkin("green");
		// The skin is saved twice, and the later value must win, so a second ChangeSkin call for
		// the same company overwrites the first instead of adding a row.
		module.ChangeSkin(skin);
		skin.setSkin("red");
		module.ChangeSkin(skin);
		assertEquals("red", module.queryBgColor(companyId));
		assertEquals("red", loginModule.getCompanyTheme(companyId));
		// With no custom logo stored, read-theme answers with a redirect to the bundled default
		// image instead of image bytes; the next assertion checks that the file exists under the
		// webapp.
		String defaultLogo = mvc.perform(get("/platform/read-theme/f0301").param("companyId", companyId).session(session))
				.andReturn().getResponse().getRedirectedUrl();
		assertEquals("/resources/platform/sysmanage/theme/img/system-logo.png", defaultLogo);
		assertTrue(new File("src/main/webapp" + defaultLogo).isFile());

		// Creates a blank 400x100 PNG in memory to serve as the uploaded logo.
		BufferedImage logo = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(logo, "png", png);
		MockMultipartHttpServletRequest upload = request(session);
		upload.addFile(new MockMultipartFile("file", "logo.png", "image/png", png.toByteArray()));
		assertEquals("succeed", module.saveImage(upload).getString("flag"));
		// Before any crop, readByteImg with companyFlag=1 serves the upload that was just made, so
		// saveImage must keep it where that endpoint can find it.
		assertEquals("image/png", mvc.perform(get("/platform/readByteImg/f0301").param("companyFlag", "1").session(session))
				.andReturn().getResponse().getContentType());

		MockMultipartHttpServletRequest crop = request(session);
		crop.setParameter("tcx", "0");
		crop.setParameter("tcy", "0");
		// The crop box spans the whole 400x100 upload.
		crop.setParameter("tcw", "400");
		crop.setParameter("tch", "100");
		assertTrue(module.cropImage(crop));
		// No companyId parameter is sent here, so read-theme has to take the company from the
		// session.
		MockHttpServletResponse shown = mvc.perform(get("/platform/read-theme/f0301").session(session)).andReturn().getResponse();
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(shown.getContentAsByteArray()));
		// Cropping the full 400x100 area yields a stored logo of 200x50, which pins both the size
		// the module writes and the 4:1 aspect ratio it keeps.
		assertEquals("200x50", stored.getWidth() + "x" + stored.getHeight());
		assertEquals("1", module.queryOpenLogoFlag(companyId));
		assertEquals("red", module.queryBgColor(companyId));

		// Restoring clears the open-logo flag back to "0", and read-theme redirects to the default
		// image again.
		module.recoverImage(request(session));
		assertEquals("0", module.queryOpenLogoFlag(companyId));
		assertEquals(defaultLogo, mvc.perform(get("/platform/read-theme/f0301").session(session)).andReturn().getResponse()
				.getRedirectedUrl());
	}
}
