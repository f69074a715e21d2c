/*
 * Builds one HTML email from an EmailBean, with at most one file attachment, and sends it over
 * SMTP. It reports the result as a boolean instead of throwing. The host comes from
 * DynamicParam.SMTP_ROUTE_HOST when that is non-blank, otherwise from the bean. The port always
 * comes from DynamicParam.EMAIL_SMTP_PORT. Authentication is enabled only when a login name is
 * present, and that one flag drives both the session property and the way the transport connects.
 * Messaging and encoding failures are logged and returned as false, and once a transport has been
 * obtained it is closed on every path.
 */
package org.bi.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.EmailBean;
import org.bi.platform.param.DynamicParam;

/**
 * 发送邮件（SMTP）：HTML正文，可带一个附件。
 * 服务器取 DynamicParam.SMTP_ROUTE_HOST（非空时），否则取邮件的 emailSmpt；端口取 DynamicParam.EMAIL_SMTP_PORT。
 */
public class SendEmail {

	private static Logger logger = LogManager.getLogger(SendEmail.class);

	/** 连接、读写超时（毫秒） */
	private static final String TIMEOUT = "30000";

	/**
	 * 发送邮件
	 * @param emailBean 邮件信息
	 * @return 发送成功返回true
	 */
	public static boolean sendEmail(EmailBean emailBean) {
		// A non-blank route host overrides the bean's server for every message. The bean's
		// emailSmpt is used only when the route host is blank.
		String host = isEmpty(DynamicParam.SMTP_ROUTE_HOST) ? emailBean.getEmailSmpt() : DynamicParam.SMTP_ROUTE_HOST;
		// This is checked before any session is built. For example, a blank route host with a null
		// bean server returns false and logs an error.
		if (isEmpty(host) || isEmpty(emailBean.getSendToAddress())) {
			logger.error("邮件服务器或收件人为空：" + host + "，" + emailBean.getSendToAddress());
			return false;
		}
		// A whitespace-only login name counts as absent, so the mail goes out without
		// authentication.
		boolean auth = !isEmpty(emailBean.getSendLoginName());
		int port = DynamicParam.EMAIL_SMTP_PORT;

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		props.setProperty("mail.smtp.auth", String.valueOf(auth));
		// The three timeouts, 30000 ms each for connect, read and write, make a call to an
		// unresponsive server fail after about 30 seconds rather than block indefinitely.
		props.setProperty("mail.smtp.connectiontimeout", TIMEOUT);
		props.setProperty("mail.smtp.timeout", TIMEOUT);
		props.setProperty("mail.smtp.writetimeout", TIMEOUT);
		// Session.getInstance creates a fresh session for each call instead of sharing the default
		// session.
		Session session = Session.getInstance(props);

		Transport transport = null;
		try {
			MimeMessage message = new MimeMessage(session);
			// The From address falls back to the login name. If both are blank, no From header is
			// set here.
			String from = isEmpty(emailBean.getFromAddress()) ? emailBean.getSendLoginName() : emailBean.getFromAddress();
			if (!isEmpty(from)) {
				message.setFrom(new InternetAddress(from));
			}
			// InternetAddress.parse accepts a comma-separated list of addresses. A malformed
			// address throws an AddressException, which is a MessagingException, so the method
			// returns false.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailBean.getSendToAddress()));
			message.setSubject(null == emailBean.getEmailSubject() ? "" : emailBean.getEmailSubject(), "UTF-8");
			message.setSentDate(new Date());

			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			// A null body becomes an empty HTML part. The body is always the first part, so the
			// multipart is never empty.
			body.setContent(null == emailBean.getEmailBody() ? "" : emailBean.getEmailBody(), "text/html;charset=UTF-8");
			multipart.addBodyPart(body);
			// 附件
			if (!isEmpty(emailBean.getFileAffixPath())) {
				File affix = new File(emailBean.getFileAffixPath());
				// If the path is missing or names a directory, only a warning is logged and the
				// mail is sent without the attachment.
				if (affix.isFile()) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.setDataHandler(new DataHandler(new FileDataSource(affix)));
					String affixName = isEmpty(emailBean.getFileAffixName()) ? affix.getName() : emailBean.getFileAffixName();
					// The file name is B-encoded as UTF-8 so that non-ASCII names survive in MIME
					// headers. An encoding failure is caught below as
					// UnsupportedEncodingException.
					attachment.setFileName(MimeUtility.encodeText(affixName, "UTF-8", "B"));
					multipart.addBodyPart(attachment);
				} else {
					logger.warn("邮件附件不存在：" + emailBean.getFileAffixPath());
				}
			}
			message.setContent(multipart);
			// saveChanges updates the MIME headers from the content before the message is handed
			// to the transport.
			message.saveChanges();

			transport = session.getTransport("smtp");
			if (auth) {
				transport.connect(host, port, emailBean.getSendLoginName(), emailBean.getSendLoginPwd());
			} else {
				transport.connect(host, port, null, null);
			}
			// The recipients are only the TO addresses set above.
			transport.sendMessage(message, message.getAllRecipients());
			logger.info("邮件已发送：" + emailBean.getSendToAddress());
			return true;
		} catch (MessagingException | UnsupportedEncodingException e) {
			logger.error("邮件发送失败：" + host + ":" + port + "，" + emailBean.getSendToAddress(), e);
			return false;
		} finally {
			// The transport is still null if a failure happened before getTransport, so there is
			// nothing to close.
			if (null != transport) {
				try {
					transport.close();
				} catch (MessagingException e) {
					logger.warn("关闭邮件连接异常", e);
				}
			}
		}
	}

	/**
	 * Unlike StringTools.isEmpty, this treats a whitespace-only string as empty.
	 */
	private static boolean isEmpty(String str) {
		return null == str || str.trim().isEmpty();
	}
}
