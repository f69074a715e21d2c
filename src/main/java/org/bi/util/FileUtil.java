/*
 * Local file helpers: write a Base64 image string to disk, resize an image with Thumbnailator, and
 * delete a tree by age. deletDirs relies on deleteChildren, which walks the tree depth first
 * without following symbolic links and reports whether a directory ended up empty. A directory is
 * removed only after all of its contents are gone.
 */
package org.bi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import net.coobird.thumbnailator.Thumbnails;

/**
 * 文件工具：Base64图片落盘、图片缩放、目录删除
 */
public class FileUtil {

	private static final Logger logger = LogManager.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * Base64图片（不含 data:...; 头）写为文件，自动创建上级目录
	 *
	 * @return 写入成功返回 true；内容为空、不是Base64或写入失败返回 false
	 */
	public static boolean generateImage(String imgStr, String path) {
		if (StringTools.isEmpty(imgStr) || StringTools.isEmpty(path)) {
			return false;
		}
		String text = imgStr.trim();
		if (!Base64.isBase64(text)) {
			logger.warn("generateImage: not base64 content");
			return false;
		}
		byte[] bytes = Base64.decodeBase64(text);
		// Input that trims to nothing decodes to zero bytes and is rejected here instead of
		// producing an empty file.
		if (bytes.length == 0) {
			return false;
		}
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (null != parent && !parent.exists() && !parent.mkdirs()) {
			logger.error("generateImage: can't create dir " + parent);
			return false;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			out.flush();
			return true;
		} catch (IOException e) {
			logger.error("generateImage: write " + path + " failed", e);
			return false;
		}
	}

	/**
	 * 图片缩放为指定宽高（不保持比例）后写到目标文件，输出格式按目标文件后缀（无后缀时按原图格式）
	 *
	 * @param quality 输出质量 0~1
	 * @return 成功返回 true；源文件不存在、不是图片或写入失败返回 false
	 */
	public static Boolean zipWidthHeightImageFile(String srcPath, String destPath, int width, int height,
			float quality) {
		File src = new File(srcPath);
		if (!src.isFile() || src.length() == 0) {
			logger.warn("zipWidthHeightImageFile: no image at " + srcPath);
			return Boolean.FALSE;
		}
		File dest = new File(destPath);
		File parent = dest.getAbsoluteFile().getParentFile();
		if (null != parent && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			String name = dest.getName();
			int dot = name.lastIndexOf('.');
			// Names without a usable suffix, such as "photo" or "photo.", take this branch.
			// Writing to a stream with no format set keeps the source image's format. A name such
			// as "photo.png" goes to toFile, which picks PNG from the suffix.
			if (dot < 0 || dot == name.length() - 1) {
				try (OutputStream out = new FileOutputStream(dest)) {
					Thumbnails.of(src).forceSize(width, height).outputQuality(quality).toOutputStream(out);
				}
			} else {
				Thumbnails.of(src).forceSize(width, height).outputQuality(quality).toFile(dest);
			}
			// Success is judged by the target file existing after the write.
			return Boolean.valueOf(dest.isFile());
		} catch (IOException | RuntimeException e) {
			logger.error("zipWidthHeightImageFile: " + srcPath + " failed", e);
			return Boolean.FALSE;
		}
	}

	/**
	 * 递归删除目录下的文件。
	 *
	 * @param path       目录（或文件）路径
	 * @param deleteSelf true 时目录清空后连同目录本身一起删除；false 时只删除其中内容
	 * @param keepMillis 只删除最后修改时间早于 (当前时间 - keepMillis) 的文件，0 表示全部删除；
	 *                   目录只在其中内容都已删除时删除
	 */
	public static void deletDirs(String path, boolean deleteSelf, long keepMillis) {
		if (StringTools.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		// exists() follows links, so a dangling link reports false. The extra link check still
		// lets a broken link at the top level be handled.
		if (!file.exists() && !Files.isSymbolicLink(file.toPath())) {
			return;
		}
		// A negative keepMillis counts as 0. For example, with keepMillis = 3600000 at time T,
		// only entries modified at or before T − 1 h qualify. With 0, every entry modified up to
		// now qualifies.
		long deadline = System.currentTimeMillis() - Math.max(keepMillis, 0L);
		boolean empty = deleteChildren(file, deadline);
		// A directory is removed only if deleteChildren emptied it. A plain file given as path is
		// removed only if it is old enough.
		if (deleteSelf && (empty || !file.isDirectory())) {
			if (file.isDirectory() || isOld(file, deadline)) {
				if (!file.delete()) {
					logger.warn("deletDirs: can't delete " + file);
				}
			}
		}
	}

	/**
	 * 删除目录中的内容（不跟随符号链接），返回目录是否已清空
	 */
	private static boolean deleteChildren(File dir, long deadline) {
		// Linked directories are never entered, so deletion cannot leave the given tree.
		if (!dir.isDirectory() || Files.isSymbolicLink(dir.toPath())) {
			return false;
		}
		File[] children = dir.listFiles();
		// listFiles returns null when the directory cannot be read; that counts as not empty, so
		// the parents are kept.
		if (null == children) {
			return false;
		}
		boolean empty = true;
		for (File child : children) {
			boolean link = Files.isSymbolicLink(child.toPath());
			// A subdirectory is removed only after its own contents were all deleted. Any leftover
			// or failed delete marks this directory as not empty.
			if (child.isDirectory() && !link) {
				if (deleteChildren(child, deadline)) {
					if (!child.delete()) {
						empty = false;
					}
				} else {
					empty = false;
				}
			} else if (link || isOld(child, deadline)) {
				if (!child.delete()) {
					logger.warn("deletDirs: can't delete " + child);
					empty = false;
				}
			} else {
				empty = false;
			}
		}
		return empty;
	}

	private static boolean isOld(File file, long deadline) {
		// An entry exactly at the deadline counts as old. lastModified returns 0 for a file that
		// has vanished, so such a file also counts as old.
		return file.lastModified() <= deadline;
	}
}
