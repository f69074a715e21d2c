/*
 * Loads config.properties from the classpath once, in a static block, and exposes each setting as
 * a public static field. Each field resolves through get, which prefers a JVM system property,
 * then the file, then a built-in default, and trims the result. The static block comes before the
 * field declarations, so SETTINGS is filled before any field initializer reads it; moving it below
 * them would leave every field at its default. A missing file leaves only system properties and
 * defaults in effect.
 */
package org.bi.platform.param;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 运行参数：启动时从 config.properties 读入
 */
public class DynamicParam {

	private static final Logger logger = LogManager.getLogger(DynamicParam.class);

	/** 设置文件 */
	private static final Properties SETTINGS = new Properties();

	static {
		// A missing resource gives a null stream, which is skipped rather than treated as an
		// error.
		try (InputStream in = DynamicParam.class.getResourceAsStream("/config.properties")) {
			if (null != in) {
				SETTINGS.load(in);
			}
		} catch (IOException e) {
			// A read failure is only logged, which may leave SETTINGS empty or partly loaded, and
			// the fields still initialize from system properties and defaults.
			logger.error("config.properties can't be read", e);
		}
	}

	/** 文件存储方式 0:HDFS 1:FTP 2:FastDFS */
	public static int FILE_HANDLE_MODE = getInt("file.handle.mode", 0);
	/** 密码是否MD5加密 */
	public static boolean IS_MD5_ENCRYPTED = Boolean.parseBoolean(get("is.md5.encrypted", "true"));
	/** 初始密码 */
	public static String INIT_PASSWD = get("init.passwd", "123456");

	/**
	 * The fields are public and non-final, so any code can reassign them at runtime.
	 */
	public static String FTP_SERVER_IP = get("ftp.server.ip", "");
	/**
	 * Integer settings go through getInt, so a non-numeric value throws NumberFormatException
	 * during class initialization.
	 */
	public static int FTP_SERVER_PORT = getInt("ftp.server.port", 21);
	public static String FTP_SERVER_USER = get("ftp.server.user", "");
	public static String FTP_SERVER_PASSWORD = get("ftp.server.password", "");
	public static String FTP_DIR = get("ftp.dir", "");

	/** HDFS 文件系统地址 */
	public static String HDFS_DEFAULT_FS = get("hdfs.default.fs", "file:///");
	public static String HDFS_DIR = get("hdfs.dir", "");

	public static String FASTDFS_TRACKER_SERVER = get("fastdfs.tracker.server", "");
	public static int FASTDFS_CONNECT_TIMEOUT = getInt("fastdfs.connect.timeout", 5);
	public static int FASTDFS_NETWORK_TIMEOUT = getInt("fastdfs.network.timeout", 30);
	public static String FASTDFS_CHARSET = get("fastdfs.charset", "UTF-8");

	/** 图表最大数据条数 */
	public static int MAX_CHART_DATA_NUM = getInt("max.chart.data.num", 1000);
	/** 默认首页 */
	public static String INDEX_PAGE_URL = get("index.page.url", "");
	public static String IS_NAVY_SHOW = get("is.navy.show", "1");

	/**
	 * An empty-string default marks a setting as unset; callers test for emptiness, as
	 * DistributeMessage does for the Kafka servers.
	 */
	public static String EMAIL_SMPT = get("email.smtp", "");
	public static int EMAIL_SMTP_PORT = getInt("email.smtp.port", 25);
	public static String EMAIL_FROM_ADDRESS = get("email.from.address", "");
	public static String EMAIL_SEND_LOGIN_NAME = get("email.send.login.name", "");
	public static String EMAIL_SEND_LOGIN_PWD = get("email.send.login.pwd", "");
	/** 设置后所有邮件都发往该主机 */
	public static String SMTP_ROUTE_HOST = get("smtp.route.host", "");

	public static String DACP_DB_URL = get("dacp.db.url", "");
	public static String DACP_DB_URL_SINGLE = get("dacp.db.url.single", "");
	public static String DACP_TABLE_URL_SINGLE = get("dacp.table.url.single", "");
	public static String DACP_FIELD_URL = get("dacp.field.url", "");

	public static String API_SUBSCRIBE_URL = get("api.subscribe.url", "");
	/**
	 * Unlike the other API settings, reqsource has a non-empty default.
	 */
	public static String API_REQSOURCE = get("api.reqsource", "75");
	public static String API_CLENTID = get("api.clientid", "");

	/**
	 * If this is left empty, DistributeMessage refuses to send and returns false.
	 */
	public static String KAFKA_SERVERS = get("kafka.servers", "");
	public static String KAFKA_TOPIC = get("kafka.topic", "bi-download");

	public static String IP_ADDRESS_URL = get("ip.address.url", "");

	/**
	 * 取设置值，系统属性优先
	 */
	public static String get(String key, String defaultValue) {
		// A system property beats the file value, and the file beats the default; for example,
		// -Dkafka.topic=x overrides kafka.topic in the file. Surrounding spaces are trimmed, so an
		// all-space value becomes empty, and a null default with no other source throws
		// NullPointerException at trim.
		return System.getProperty(key, SETTINGS.getProperty(key, defaultValue)).trim();
	}

	private static int getInt(String key, int defaultValue) {
		// Trimming happens first, so " 21 " parses as 21, while an empty value throws
		// NumberFormatException.
		return Integer.parseInt(get(key, String.valueOf(defaultValue)));
	}
}
