/*
 * Logs the process in to Kerberos from files in one directory: krb5.conf and a keytab named after
 * the principal without its realm. It checks that both are regular files, points the JVM at
 * krb5.conf, switches Hadoop security to kerberos and logs in from the keytab. A missing input, a
 * missing file or a login failure each return false after logging.
 */
package org.bi.util;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Spark/Hive连接前的Kerberos认证：authPath 下放 krb5.conf 和 &lt;user&gt;.keytab。
 */
public class SparkAuth {

	private static Logger logger = LogManager.getLogger(SparkAuth.class);

	/**
	 * Kerberos登录
	 * @param authPath 认证文件目录
	 * @param user 用户（keytab中的principal，可带@REALM）
	 * @return 登录成功返回true
	 */
	public boolean intiSpark(String authPath, String user) {
		if (null == authPath || null == user || user.isEmpty()) {
			logger.error("Kerberos认证目录或用户为空");
			return false;
		}
		File krb5Conf = new File(authPath, "krb5.conf");
		// For example, "etl@REALM" looks up "etl.keytab", but the full principal is still passed
		// to the login. A leading '@' gives index 0, so the whole string is used as the file name.
		String userName = user.indexOf('@') > 0 ? user.substring(0, user.indexOf('@')) : user;
		File keytab = new File(authPath, userName + ".keytab");
		if (!krb5Conf.isFile() || !keytab.isFile()) {
			logger.error("Kerberos认证文件不存在：" + krb5Conf + "，" + keytab);
			return false;
		}
		try {
			// This is a process-wide system property, so it affects every Kerberos client in the
			// same JVM.
			System.setProperty("java.security.krb5.conf", krb5Conf.getAbsolutePath());
			Configuration conf = new Configuration();
			conf.set("hadoop.security.authentication", "kerberos");
			// setConfiguration and loginUserFromKeytab both change static UserGroupInformation
			// state. The lock keeps the pair together when several threads log in through this
			// class.
			synchronized (SparkAuth.class) {
				UserGroupInformation.setConfiguration(conf);
				UserGroupInformation.loginUserFromKeytab(user, keytab.getAbsolutePath());
			}
			logger.info("Kerberos认证成功：" + UserGroupInformation.getLoginUser());
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("Kerberos认证失败：" + user, e);
			return false;
		}
	}
}
