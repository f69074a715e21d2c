/*
 * Stores and fetches files in FastDFS under this system's own keys, and keeps the key-to-file-ID
 * map in a properties file on local disk. An instance must call login before uploadFile or
 * downloadFile. login sets up the global client config, opens a tracker connection and builds the
 * storage client, and close drops both. exists can run without a prior login: it connects with the
 * DynamicParam settings and closes again when done. The map file is shared by every instance and
 * guarded by one static lock. uploadFile writes to it through putFileId and removes a key's
 * previous remote file, while the read paths look keys up through getFileId.
 */
package org.bi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.FastDFSBean;
import org.bi.platform.param.DynamicParam;
import org.csource.common.MyException;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

/**
 * FastDFS文件存储（FILE_HANDLE_MODE = 2）。文件按本系统的键（dataId/logId）存取，
 * 键 → FastDFS文件ID 的对应关系保存在 fastdfs.map.file 指定的properties文件中
 * （默认 java.io.tmpdir/fastdfs-keys.properties）。各方法不抛受检异常，失败返回false。
 */
public class FastDFSUtil {

	private static Logger logger = LogManager.getLogger(FastDFSUtil.class);

	/** 对应关系文件的读写锁 */
	private static final Object MAP_LOCK = new Object();

	/**
	 * Both connection fields stay null until login succeeds and are null again after close.
	 * uploadFile and downloadFile treat a null storageClient as "not logged in".
	 */
	private TrackerServer trackerServer;
	private StorageClient1 storageClient;

	/**
	 * 按配置连接tracker服务器
	 * @param fastDFSBean tracker地址（多个用逗号分隔）、超时（秒）、字符集
	 */
	public boolean login(FastDFSBean fastDFSBean) {
		// Closing first means that a repeated login on the same instance releases the earlier
		// tracker connection instead of leaving it open.
		close();
		if (null == fastDFSBean || StringTools.isEmpty(fastDFSBean.getListTrackerServer())) {
			logger.error("fastdfs tracker地址为空");
			return false;
		}
		Properties props = new Properties();
		props.setProperty(ClientGlobal.PROP_KEY_TRACKER_SERVERS, fastDFSBean.getListTrackerServer());
		// Timeouts are passed as whole seconds in string form, as the property keys expect.
		props.setProperty(ClientGlobal.PROP_KEY_CONNECT_TIMEOUT_IN_SECONDS, String.valueOf(fastDFSBean.getConnectTimeout()));
		props.setProperty(ClientGlobal.PROP_KEY_NETWORK_TIMEOUT_IN_SECONDS, String.valueOf(fastDFSBean.getNetworkTimeout()));
		if (StringTools.isNotEmpty(fastDFSBean.getCharset())) {
			props.setProperty(ClientGlobal.PROP_KEY_CHARSET, fastDFSBean.getCharset());
		}
		try {
			// ClientGlobal是全局配置，初始化与取连接一起同步
			synchronized (ClientGlobal.class) {
				ClientGlobal.initByProperties(props);
				trackerServer = new TrackerClient().getConnection();
			}
			if (null == trackerServer) {
				logger.error("fastdfs连接tracker失败：" + fastDFSBean.getListTrackerServer());
				return false;
			}
			storageClient = new StorageClient1(trackerServer, null);
			return true;
		} catch (IOException | MyException | RuntimeException e) {
			logger.error("fastdfs登录异常：" + fastDFSBean.getListTrackerServer(), e);
			// Resets both fields, so a failed login leaves the instance logged out rather than
			// half connected.
			close();
			return false;
		}
	}

	/**
	 * 上传文件并记录键与文件ID的对应；同一个键再次上传时替换旧文件
	 * @param localPath 本地文件
	 * @param key 本系统的文件键（dataId）
	 */
	public boolean uploadFile(String localPath, String key) {
		if (null == storageClient) {
			logger.error("fastdfs未登录");
			return false;
		}
		File localFile = new File(localPath);
		if (!localFile.isFile() || StringTools.isEmpty(key)) {
			logger.error("fastdfs上传参数错误：" + localPath + "，" + key);
			return false;
		}
		String name = localFile.getName();
		int index = name.lastIndexOf('.');
		// The extension is taken after the last dot. For example, "a.tar.gz" gives "gz" and
		// "name." gives an empty string. A name such as ".cfg" (dot at index 0) gives null, so a
		// hidden-file name is not mistaken for an extension.
		String ext = index > 0 ? name.substring(index + 1) : null;
		try {
			String fileId = storageClient.upload_file1(localPath, ext, null);
			if (null == fileId) {
				logger.error("fastdfs上传失败，错误码：" + storageClient.getErrorCode());
				return false;
			}
			// The map is written only after the upload has returned an ID, and putFileId hands
			// back whatever ID the key held before.
			String oldId = putFileId(key, fileId);
			// The old remote file is deleted only when it differs from the new one. If that delete
			// fails, only a warning is logged, because the map already points at the new file.
			if (null != oldId && !oldId.equals(fileId)) {
				try {
					storageClient.delete_file1(oldId);
				} catch (IOException | MyException e) {
					logger.warn("fastdfs删除旧文件失败：" + oldId, e);
				}
			}
			logger.info("fastdfs上传成功：" + key + " -> " + fileId);
			return true;
		} catch (IOException | MyException | RuntimeException e) {
			logger.error("fastdfs上传异常：" + localPath, e);
			return false;
		}
	}

	/**
	 * 按键下载文件到本地
	 * @param localPath 本地文件
	 * @param key 本系统的文件键（logId）
	 */
	public boolean downloadFile(String localPath, String key) {
		if (null == storageClient) {
			logger.error("fastdfs未登录");
			return false;
		}
		String fileId = getFileId(key);
		if (null == fileId) {
			logger.error("fastdfs没有该键的文件：" + key);
			return false;
		}
		try {
			// A return value of 0 means success; any other value is the client's error code.
			int result = storageClient.download_file1(fileId, localPath);
			if (0 != result) {
				logger.error("fastdfs下载失败，错误码：" + result);
				// Removes whatever was partly written, so that the caller is not left with a
				// truncated local file.
				new File(localPath).delete();
				return false;
			}
			return true;
		} catch (IOException | MyException | RuntimeException e) {
			logger.error("fastdfs下载异常：" + fileId, e);
			new File(localPath).delete();
			return false;
		}
	}

	/**
	 * 判断键对应的文件是否存在；未登录时按 DynamicParam 的配置自行连接
	 * @param key 本系统的文件键（dataId）
	 */
	public boolean exists(String key) {
		// The lookup comes first, so an unknown or empty key never opens a connection.
		String fileId = getFileId(key);
		if (null == fileId) {
			return false;
		}
		// Records whether this call opened the connection, so the finally block closes only its
		// own connection and leaves a caller's earlier login in place.
		boolean selfLogin = false;
		if (null == storageClient) {
			FastDFSBean fastDFSBean = new FastDFSBean();
			fastDFSBean.setListTrackerServer(DynamicParam.FASTDFS_TRACKER_SERVER);
			fastDFSBean.setConnectTimeout(DynamicParam.FASTDFS_CONNECT_TIMEOUT);
			fastDFSBean.setNetworkTimeout(DynamicParam.FASTDFS_NETWORK_TIMEOUT);
			fastDFSBean.setCharset(DynamicParam.FASTDFS_CHARSET);
			if (!login(fastDFSBean)) {
				return false;
			}
			selfLogin = true;
		}
		try {
			return null != storageClient.query_file_info1(fileId);
		} catch (IOException | MyException | RuntimeException e) {
			logger.error("fastdfs查询文件异常：" + fileId, e);
			return false;
		} finally {
			if (selfLogin) {
				close();
			}
		}
	}

	/**
	 * 关闭tracker连接
	 */
	public void close() {
		// The client is cleared before the tracker is closed, so the instance reads as logged out
		// even if closing throws.
		storageClient = null;
		if (null != trackerServer) {
			try {
				trackerServer.close();
			} catch (IOException e) {
				logger.warn("fastdfs关闭连接异常", e);
			}
			trackerServer = null;
		}
	}

	/** 键 → 文件ID 对应关系文件 */
	private static File mapFile() {
		// The path is resolved on every call from the DynamicParam key fastdfs.map.file, falling
		// back to the system temp directory.
		return new File(DynamicParam.get("fastdfs.map.file",
				System.getProperty("java.io.tmpdir") + File.separator + "fastdfs-keys.properties"));
	}

	/**
	 * A missing map file yields an empty map, so the first upload starts a new mapping.
	 */
	private static Properties loadMap(File file) throws IOException {
		Properties map = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				map.load(in);
			}
		}
		return map;
	}

	/** 取键对应的文件ID，没有时返回null */
	private static String getFileId(String key) {
		if (StringTools.isEmpty(key)) {
			return null;
		}
		// Reading under the same lock as putFileId means a lookup in this JVM never overlaps a
		// rewrite of the file.
		synchronized (MAP_LOCK) {
			try {
				return loadMap(mapFile()).getProperty(key);
			} catch (IOException e) {
				// A read failure is reported the same way as an unknown key.
				logger.error("fastdfs对应关系文件读取失败：" + mapFile(), e);
				return null;
			}
		}
	}

	/** 记录键对应的文件ID，返回原来的文件ID */
	private static String putFileId(String key, String fileId) throws IOException {
		// The whole load, change and write happens under the lock, so two concurrent uploads
		// cannot overwrite each other's entries.
		synchronized (MAP_LOCK) {
			File file = mapFile();
			Properties map = loadMap(file);
			// setProperty returns the previous value for the key, or null on first use.
			String oldId = (String) map.setProperty(key, fileId);
			File parent = file.getAbsoluteFile().getParentFile();
			if (null != parent && !parent.exists()) {
				parent.mkdirs();
			}
			// The new map is written to a side file and then renamed. An interrupted write
			// therefore never truncates the existing map.
			File tmp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				map.store(out, "FastDFS key -> file id");
			}
			// renameTo can refuse to replace an existing target, so the old file is deleted and
			// the rename tried once more. A second failure throws, and uploadFile turns that into
			// false.
			if (!tmp.renameTo(file)) {
				file.delete();
				if (!tmp.renameTo(file)) {
					throw new IOException("can't write " + file);
				}
			}
			return oldId;
		}
	}
}
