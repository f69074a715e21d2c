/*
 * Wraps Hadoop FileSystem for existence checks, directory creation, upload and download. Each call
 * resolves the file system from DynamicParam.HDFS_DEFAULT_FS and turns an IOException or a bad
 * path argument into false plus a log entry.
 */
package org.bi.util;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;

/**
 * HDFS文件存储（FILE_HANDLE_MODE = 0）。文件系统地址取 DynamicParam.HDFS_DEFAULT_FS，
 * 默认 file:/// 即本地目录。各方法不抛受检异常，失败返回false。
 */
public class HDFSUtil {

	private static Logger logger = LogManager.getLogger(HDFSUtil.class);

	/**
	 * 取文件系统（Hadoop按地址和用户缓存，不要关闭）
	 */
	private static FileSystem getFileSystem() throws IOException {
		// A fresh Configuration is built on each call, with the default file system set both in
		// the configuration and in the URI, so relative paths resolve against the same file
		// system.
		Configuration conf = new Configuration();
		conf.set(FileSystem.FS_DEFAULT_NAME_KEY, DynamicParam.HDFS_DEFAULT_FS);
		return FileSystem.get(URI.create(DynamicParam.HDFS_DEFAULT_FS), conf);
	}

	/**
	 * 判断文件或目录是否存在
	 */
	public static boolean exists(String path) {
		try {
			return getFileSystem().exists(new Path(path));
		} catch (IOException | IllegalArgumentException e) {
			logger.error("HDFS判断存在异常：" + path, e);
			return false;
		}
	}

	/**
	 * 创建目录（含上级目录）
	 */
	public static boolean mkdir(String path) {
		try {
			return getFileSystem().mkdirs(new Path(path));
		} catch (IOException | IllegalArgumentException e) {
			logger.error("HDFS创建目录异常：" + path, e);
			return false;
		}
	}

	/**
	 * 上传本地文件到HDFS目录
	 * @param delSrc 上传后是否删除本地文件
	 * @param overwrite 是否覆盖同名文件
	 * @param localPath 本地文件
	 * @param remoteDir HDFS目标目录
	 */
	public static boolean uploadFile(boolean delSrc, boolean overwrite, String localPath, String remoteDir) {
		try {
			// If remoteDir is an existing directory, the file is copied into it; otherwise the
			// path becomes the target file name. With overwrite false, an existing target raises
			// an IOException, which becomes false.
			getFileSystem().copyFromLocalFile(delSrc, overwrite, new Path(localPath), new Path(remoteDir));
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("HDFS上传异常：" + localPath + " -> " + remoteDir, e);
			return false;
		}
	}

	/**
	 * 下载HDFS文件到本地（不生成.crc校验文件）
	 * @param delSrc 下载后是否删除HDFS文件
	 * @param remotePath HDFS文件
	 * @param localPath 本地文件
	 */
	public static boolean downloadFile(boolean delSrc, String remotePath, String localPath) {
		try {
			FileSystem fs = getFileSystem();
			Path src = new Path(remotePath);
			// Checked explicitly so that a missing source is logged as such instead of as a
			// generic copy error.
			if (!fs.exists(src)) {
				logger.error("HDFS文件不存在：" + remotePath);
				return false;
			}
			// The final true selects the raw local file system, which is what suppresses the .crc
			// files.
			fs.copyToLocalFile(delSrc, src, new Path(localPath), true);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("HDFS下载异常：" + remotePath + " -> " + localPath, e);
			return false;
		}
	}
}
