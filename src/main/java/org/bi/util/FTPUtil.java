/*
 * Wraps one Apache Commons Net FTPClient per instance. login opens and configures the session,
 * uploadFile, downloadFile and exists need it, and close ends it. Remote paths are first
 * normalized to forward slashes. Directory creation returns to the original working directory, so
 * relative paths keep their meaning.
 */
package org.bi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * FTP文件存储（FILE_HANDLE_MODE = 1）：登录、上传（自动建目录）、下载、判断存在、关闭。
 * 被动模式，二进制传输；各方法不抛受检异常，失败返回false。
 */
public class FTPUtil {

	private static Logger logger = LogManager.getLogger(FTPUtil.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 数据读写超时（毫秒） */
	private static final int DATA_TIMEOUT = 60000;

	private FTPClient ftpClient;

	/**
	 * 连接并登录ftp服务器
	 * @param ip 服务器地址
	 * @param port 端口
	 * @param user 用户名
	 * @param pwd 密码
	 * @return 登录成功返回true
	 */
	public boolean login(String ip, int port, String user, String pwd) {
		// Any earlier session is closed first, so logging in again on the same instance does not
		// leave the old connection open.
		close();
		if (StringTools.isEmpty(ip) || StringTools.isEmpty(user)) {
			logger.error("ftp地址或用户名为空");
			return false;
		}
		FTPClient client = new FTPClient();
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(CONNECT_TIMEOUT);
		client.setDataTimeout(Duration.ofMillis(DATA_TIMEOUT));
		try {
			client.connect(ip, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				logger.error("ftp服务器拒绝连接：" + client.getReplyString());
				disconnect(client);
				return false;
			}
			if (!client.login(user, null == pwd ? "" : pwd)) {
				logger.error("ftp登录失败：" + client.getReplyString());
				disconnect(client);
				return false;
			}
			// Binary type stops line endings from being converted during transfer.
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			// The field is set only after every step has succeeded, so isLogin stays false after a
			// failed login.
			ftpClient = client;
			return true;
		} catch (IOException e) {
			logger.error("ftp连接失败：" + ip + ":" + port, e);
			disconnect(client);
			return false;
		}
	}

	/**
	 * 上传文件，远程目录不存在时逐级创建
	 * @param localPath 本地文件
	 * @param remoteFullPath 远程完整路径（含文件名）
	 */
	public boolean uploadFile(String localPath, String remoteFullPath) {
		if (!isLogin()) {
			logger.error("ftp未登录");
			return false;
		}
		File localFile = new File(localPath);
		if (!localFile.isFile()) {
			logger.error("本地文件不存在：" + localPath);
			return false;
		}
		String remote = normalize(remoteFullPath);
		int index = remote.lastIndexOf('/');
		// The directory is everything before the last slash. "/a/b/c.txt" gives "/a/b" and
		// "/c.txt" gives "/", while a bare "c.txt" gives "" and no directory is created.
		String dir = index > 0 ? remote.substring(0, index) : (index == 0 ? "/" : "");
		try {
			if (!dir.isEmpty() && !makeDirs(dir)) {
				logger.error("ftp创建目录失败：" + dir);
				return false;
			}
			try (InputStream in = new FileInputStream(localFile)) {
				boolean retVal = ftpClient.storeFile(remote, in);
				if (!retVal) {
					logger.error("ftp上传失败：" + ftpClient.getReplyString());
				}
				return retVal;
			}
		} catch (IOException e) {
			logger.error("ftp上传异常：" + remote, e);
			return false;
		}
	}

	/**
	 * 下载文件到本地，失败时删除不完整的本地文件
	 * @param localPath 本地文件
	 * @param remotePath 远程完整路径
	 */
	public boolean downloadFile(String localPath, String remotePath) {
		if (!isLogin()) {
			logger.error("ftp未登录");
			return false;
		}
		File localFile = new File(localPath);
		File parent = localFile.getAbsoluteFile().getParentFile();
		if (null != parent && !parent.exists()) {
			parent.mkdirs();
		}
		boolean retVal = false;
		try (OutputStream out = new FileOutputStream(localFile)) {
			retVal = ftpClient.retrieveFile(normalize(remotePath), out);
			if (!retVal) {
				logger.error("ftp下载失败：" + ftpClient.getReplyString());
			}
		} catch (IOException e) {
			logger.error("ftp下载异常：" + remotePath, e);
			retVal = false;
		}
		// A failed transfer can leave a partial local file, so the file is removed.
		// try-with-resources has already closed the stream at this point.
		if (!retVal) {
			localFile.delete();
		}
		return retVal;
	}

	/**
	 * 判断远程文件是否存在
	 * @param remotePath 远程完整路径
	 */
	public boolean exists(String remotePath) {
		if (!isLogin()) {
			logger.error("ftp未登录");
			return false;
		}
		String remote = normalize(remotePath);
		int index = remote.lastIndexOf('/');
		// A null dir lists the current working directory; this is used when the path has no slash.
		String dir = index > 0 ? remote.substring(0, index) : (index == 0 ? "/" : null);
		String name = remote.substring(index + 1);
		try {
			String[] names = null == dir ? ftpClient.listNames() : ftpClient.listNames(dir);
			if (null == names) {
				return false;
			}
			for (String n : names) {
				// 部分服务器返回带目录的路径
				if (name.equals(n.substring(n.lastIndexOf('/') + 1))) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			logger.error("ftp查询文件异常：" + remote, e);
			return false;
		}
	}

	/**
	 * 退出登录并断开连接
	 */
	public void close() {
		if (null == ftpClient) {
			return;
		}
		try {
			// logout is attempted only on a live connection, but disconnecting and clearing the
			// field always follow, so close can be called repeatedly.
			if (ftpClient.isConnected()) {
				ftpClient.logout();
			}
		} catch (IOException e) {
			logger.warn("ftp退出异常", e);
		}
		disconnect(ftpClient);
		ftpClient = null;
	}

	/** 逐级创建目录，并回到初始目录 */
	private boolean makeDirs(String dir) throws IOException {
		String home = ftpClient.printWorkingDirectory();
		try {
			// An existing directory needs no work. Otherwise an absolute path is walked from the
			// root and a relative one from the current directory, one part at a time. For "/a/b"
			// the steps are cd /, then cd or mkdir a, then cd or mkdir b. Empty parts from leading
			// or doubled slashes are skipped.
			if (ftpClient.changeWorkingDirectory(dir)) {
				return true;
			}
			if (dir.startsWith("/") && !ftpClient.changeWorkingDirectory("/")) {
				return false;
			}
			for (String part : dir.split("/")) {
				if (part.isEmpty()) {
					continue;
				}
				if (!ftpClient.changeWorkingDirectory(part)) {
					if (!ftpClient.makeDirectory(part) || !ftpClient.changeWorkingDirectory(part)) {
						return false;
					}
				}
			}
			return true;
		} finally {
			if (null != home) {
				// Restoring the saved directory makes the following storeFile resolve relative
				// paths from the original place.
				ftpClient.changeWorkingDirectory(home);
			}
		}
	}

	private boolean isLogin() {
		// isConnected is also checked because the control connection can be lost after login.
		return null != ftpClient && ftpClient.isConnected();
	}

	/** 远程路径统一用 / 分隔 */
	private static String normalize(String path) {
		// Backslashes become slashes and runs of slashes collapse, so a\b//c becomes a/b/c.
		return path.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	private static void disconnect(FTPClient client) {
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				logger.warn("ftp断开连接异常", e);
			}
		}
	}
}
