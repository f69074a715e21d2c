package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.bi.bace.EmailBean;
import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.StreamUtils;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * SendEmail against a GreenMail SMTP server on a free local port.
 */
public class SendEmailTest {

	/**
	 * Gives each test a fresh directory for the attachment file, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the DynamicParam values seen before the test, written back in stopServer.
	 */
	private GreenMail greenMail;
	private String routeHost;
	private int smtpPort;

	@Before
	public void startServer() {
		routeHost = DynamicParam.SMTP_ROUTE_HOST;
		smtpPort = DynamicParam.EMAIL_SMTP_PORT;
		// Port 0 with dynamicPort lets GreenMail pick a free port. The only configured account is
		// login bi with password secret, which the refused-login test relies on.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("bi@localhost", "bi", "secret"));
		greenMail.start();
		// Must come after start(), because the real port is known only once the server is bound.
		DynamicParam.EMAIL_SMTP_PORT = greenMail.getSmtp().getPort();
	}

	@After
	public void stopServer() {
		greenMail.stop();
		DynamicParam.SMTP_ROUTE_HOST = routeHost;
		DynamicParam.EMAIL_SMTP_PORT = smtpPort;
	}

	/**
	 * Login and password may be null for a send without authentication; the non-ASCII subject and
	 * body check that the text survives the round trip unchanged.
	 */
	private EmailBean mail(String host, String login, String pwd) {
		EmailBean emailBean = new EmailBean();
		emailBean.setEmailSmpt(host);
		emailBean.setFromAddress("bi@localhost");
		emailBean.setSendLoginName(login);
		emailBean.setSendLoginPwd(pwd);
		emailBean.setSendToAddress("user@example.com");
		emailBean.setEmailSubject("报表推送");
		emailBean.setEmailBody("<b>销售</b><br/>本邮件由张三推送");
		return emailBean;
	}

	@Test
	public void sendsHtmlWithAttachmentToTheRouteHostInsteadOfTheBeanHost() throws Exception {
		DynamicParam.SMTP_ROUTE_HOST = "127.0.0.1";
		File img = tmp.newFile("reportImg.png");
		Files.write(img.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
		// The .invalid top-level domain never resolves, so a received message proves the route
		// host was used instead of the bean host.
		EmailBean emailBean = mail("smtp.invalid", "bi", "secret");
		emailBean.setFileAffixPath(img.getPath());
		emailBean.setFileAffixName("销售报表.png");

		assertTrue(SendEmail.sendEmail(emailBean));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("报表推送", received[0].getSubject());
		assertEquals("user@example.com", received[0].getAllRecipients()[0].toString());
		Multipart multipart = (Multipart) received[0].getContent();
		// Expects two parts: the HTML body first, then the attachment.
		assertEquals(2, multipart.getCount());
		Part body = multipart.getBodyPart(0);
		assertTrue(body.isMimeType("text/html"));
		assertEquals("<b>销售</b><br/>本邮件由张三推送", body.getContent());
		Part attachment = multipart.getBodyPart(1);
		// The non-ASCII file name arrives MIME-encoded in the header, so it is decoded before
		// comparing.
		assertEquals("销售报表.png", MimeUtility.decodeText(attachment.getFileName()));
		assertEquals("PNGDATA", StreamUtils.copyToString(attachment.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void sendsToTheBeanHostWithoutLoginWhenNoRouteHostIsSet() {
		DynamicParam.SMTP_ROUTE_HOST = "";

		assertTrue(SendEmail.sendEmail(mail("127.0.0.1", null, null)));

		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void returnsFalseWhenTheServerRefusesTheLogin() {
		DynamicParam.SMTP_ROUTE_HOST = "127.0.0.1";

		assertFalse(SendEmail.sendEmail(mail("smtp.invalid", "bi", "wrong")));

		// A refused login must deliver nothing.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
