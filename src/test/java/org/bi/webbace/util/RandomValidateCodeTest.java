/*
 * Tests the captcha servlet through Spring mock request, response and session objects. drawCode
 * runs doGet, checks that the body is a PNG, and reads the 4-character code the servlet stored in
 * the session. Each test then calls validateCaptcha on that same session.
 */
package org.bi.webbace.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * RandomValidateCode：图片请求把验证码存入会话，校验不区分大小写且只能用一次
 */
public class RandomValidateCodeTest {

	/**
	 * The first four bytes of the PNG file signature.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };

	/** 请求一张验证码图片，返回存入会话的验证码 */
	private String drawCode(RandomValidateCode servlet, MockHttpSession session) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/validate-code");
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Writes the image to the response and stores the code in the session under
		// RANDOM_CODE_KEY.
		servlet.doGet(request, response);
		assertEquals("image/png", response.getContentType());
		// copyOf pads with zeros, so a body shorter than 4 bytes fails the comparison instead of
		// throwing.
		assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(response.getContentAsByteArray(), 4));
		String code = (String) session.getAttribute(RandomValidateCode.RANDOM_CODE_KEY);
		assertEquals(4, code.length());
		return code;
	}

	@Test
	public void rightCodeAcceptedOnceIgnoringCase() throws Exception {
		RandomValidateCode servlet = new RandomValidateCode();
		MockHttpSession session = new MockHttpSession();
		String code = drawCode(servlet, session);
		// 需要含字母才能检验大小写
		while (code.equals(code.toLowerCase())) {
			// Each redraw replaces the code in the session, so the last code drawn is the one that
			// gets validated.
			code = drawCode(servlet, session);
		}

		// The lower-case form is accepted, so the comparison ignores case.
		assertTrue(servlet.validateCaptcha(session, code.toLowerCase()));
		// The same code is refused the second time, because a successful check uses it up.
		assertFalse(servlet.validateCaptcha(session, code));
	}

	@Test
	public void wrongCodeRefused() throws Exception {
		RandomValidateCode servlet = new RandomValidateCode();
		MockHttpSession session = new MockHttpSession();
		String code = drawCode(servlet, session);
		// Replaces the first character with A, or with B when it is already A.
		String wrong = (code.charAt(0) == 'A' ? "B" : "A") + code.substring(1);

		assertFalse(servlet.validateCaptcha(session, wrong));
	}
}
