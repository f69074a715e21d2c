package org.bi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HDFSUtil on the local file system (fs.defaultFS = file:///).
 */
public class HDFSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String defaultFs;

	@Before
	public void useLocalFileSystem() {
		// HDFS_DEFAULT_FS is a shared static, so the old value is kept and put back in restore so
		// that other tests are not affected.
		defaultFs = DynamicParam.HDFS_DEFAULT_FS;
		DynamicParam.HDFS_DEFAULT_FS = "file:///";
	}

	@After
	public void restore() {
		DynamicParam.HDFS_DEFAULT_FS = defaultFs;
	}

	@Test
	public void makesTheDirUploadsIntoItAndDownloadsTheFile() throws IOException {
		byte[] content = "id,name\n1,销售\n".getBytes(StandardCharsets.UTF_8);
		File local = tmp.newFile("D1.csv");
		Files.write(local.toPath(), content);
		String dir = tmp.getRoot().getPath() + "/store/C1";

		assertFalse(HDFSUtil.exists(dir));
		assertTrue(HDFSUtil.mkdir(dir));
		// The file is uploaded into the directory, and local.exists() afterwards shows that these
		// flags keep the source file.
		assertTrue(HDFSUtil.uploadFile(false, true, local.getPath(), dir));
		assertTrue(HDFSUtil.exists(dir + "/D1.csv"));
		assertTrue(local.exists());

		File copy = new File(tmp.getRoot(), "download/D1.csv");
		// The download target sits in a folder that does not exist yet; the call must create it
		// and write identical bytes.
		assertTrue(HDFSUtil.downloadFile(false, dir + "/D1.csv", copy.getPath()));
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void downloadOfAMissingFileFails() {
		File copy = new File(tmp.getRoot(), "L1.zip");

		assertFalse(HDFSUtil.downloadFile(false, tmp.getRoot().getPath() + "/store/C1/L1.zip", copy.getPath()));
		// A missing source leaves no file at the local target.
		assertFalse(copy.exists());
	}
}
