/*
 * Serves a login captcha. Each GET picks four random characters from a reduced alphabet, stores
 * them in the session under RANDOM_CODE_KEY, and renders them tilted over noise lines as a PNG.
 * validateCaptcha compares the user's input with the stored code and removes it whatever the
 * outcome. So a fresh image must be fetched before each check, and a code cannot be reused.
 */
package org.bi.webbace.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 登录验证码：GET 生成 4 位验证码图片（PNG）并把验证码存入会话，登录时校验
 */
public class RandomValidateCode extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** 会话中保存验证码的属性名 */
	public static final String RANDOM_CODE_KEY = "RANDOM_VALIDATE_CODE_KEY";

	/** 验证码字符（去掉易混的 0/O、1/I/L） */
	private static final String CODE_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
	/** 验证码长度 */
	private static final int CODE_LENGTH = 4;
	/** 图片宽、高 */
	private static final int WIDTH = 80;
	private static final int HEIGHT = 26;
	/** 干扰线数量 */
	private static final int LINE_NUM = 20;

	/**
	 * SecureRandom makes the code hard to predict; this one instance is shared by every request
	 * this servlet serves.
	 */
	private final Random random = new SecureRandom();

	public RandomValidateCode() {
	}

	/**
	 * 输出验证码图片，验证码存入会话
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("image/png");
		// The no-cache headers keep the browser from reusing an old image whose code the session
		// has already replaced.
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setDateHeader("Expires", 0);

		StringBuilder code = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		// The session holds only the latest code: a second GET replaces it, so an image shown
		// earlier no longer validates.
		request.getSession().setAttribute(RANDOM_CODE_KEY, code.toString());

		BufferedImage image = drawImage(code.toString());
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "png", out);
		out.flush();
	}

	/**
	 * 画验证码图片
	 */
	private BufferedImage drawImage(String code) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(randColor(200, 250));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			// 干扰线
			for (int i = 0; i < LINE_NUM; i++) {
				g.setColor(randColor(160, 200));
				int x = random.nextInt(WIDTH);
				int y = random.nextInt(HEIGHT);
				g.drawLine(x, y, x + random.nextInt(13), y + random.nextInt(15));
			}
			// 验证码字符
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
			// Each character gets a (80 - 8) / 4 = 18 pixel slot starting at x = 6, so the
			// characters start at 6, 24, 42 and 60.
			int charWidth = (WIDTH - 8) / CODE_LENGTH;
			for (int i = 0; i < code.length(); i++) {
				g.setColor(randColor(20, 130));
				// The tilt is a whole number of degrees in -15..15, converted to radians.
				double angle = (random.nextInt(31) - 15) * Math.PI / 180;
				int x = 6 + i * charWidth;
				int y = 19 + random.nextInt(4);
				g.rotate(angle, x, y);
				g.drawString(String.valueOf(code.charAt(i)), x, y);
				// Rotating back by the same angle about the same point restores the transform, so
				// one character's tilt does not add to the next.
				g.rotate(-angle, x, y);
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * 取 [min, max) 范围内的随机颜色
	 */
	private Color randColor(int min, int max) {
		// nextInt needs range > 0, so max must exceed min. The calls here use 200-250, 160-200 and
		// 20-130, which keeps each channel within 0..255.
		int range = max - min;
		return new Color(min + random.nextInt(range), min + random.nextInt(range), min + random.nextInt(range));
	}

	/**
	 * 校验验证码（不区分大小写）；不论结果如何，会话中的验证码都被清除，一个验证码只能用一次
	 *
	 * @param session 会话
	 * @param captcha 用户输入的验证码
	 * @return 与会话中的验证码一致时为 true
	 */
	public boolean validateCaptcha(HttpSession session, String captcha) {
		if (null == session) {
			return false;
		}
		Object code = session.getAttribute(RANDOM_CODE_KEY);
		// The code is removed before the null checks, so a failed or empty attempt also uses it
		// up.
		session.removeAttribute(RANDOM_CODE_KEY);
		if (null == code || null == captcha) {
			return false;
		}
		// Only the input is trimmed and case is ignored; for example, stored "K7MP" matches input
		// " k7mp ".
		return code.toString().equalsIgnoreCase(captcha.trim());
	}
}
