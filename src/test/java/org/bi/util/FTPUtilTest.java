/*
 * Tests FTPUtil against an embedded Apache FtpServer that listens on loopback, with one user who
 * has write permission and a temporary home folder. Each test logs in before making calls, and
 * stopServer closes the FTPUtil before stopping the server. The tests cover an upload into
 * directories that do not exist yet, exists checks and a download, a failed download that leaves
 * no local file, and failed logins.
 */
package org.bi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FTPUtil against an Apache FtpServer on a free local port.
 */
public class FTPUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	/**
	 * A single FTPUtil per test; it keeps the connection between login and later calls, and it is
	 * closed in stopServer.
	 */
	private FTPUtil ftpUtil = new FTPUtil();

	@Before
	public void startServer() throws Exception {
		File home = tmp.newFolder("ftp-home");
		// Binding port 0 picks a free port, and the socket is closed again so FtpServer can bind
		// the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("bi");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the user could only read, and uploads and directory creation
		// would be refused.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		userManager.save(user);
		serverFactory.setUserManager(userManager);
		server = serverFactory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		// The client is closed first, while the server is still up to accept the disconnect.
		ftpUtil.close();
		server.stop();
	}

	@Test
	public void uploadsIntoMissingDirsThenFindsAndDownloadsTheFile() throws IOException {
		byte[] content = "id,name\n1,销售\n".getBytes(StandardCharsets.UTF_8);
		File local = tmp.newFile("D1.csv");
		Files.write(local.toPath(), content);
		assertTrue(ftpUtil.login("127.0.0.1", port, "bi", "secret"));

		// Neither /bi nor /bi/C1 exists on the server yet, so uploadFile has to create both before
		// storing the file.
		assertTrue(ftpUtil.uploadFile(local.getPath(), "/bi/C1/D1.csv"));
		assertTrue(ftpUtil.exists("/bi/C1/D1.csv"));
		assertFalse(ftpUtil.exists("/bi/C1/D2.csv"));

		// The local download folder does not exist either, so downloadFile creates it; the bytes
		// must match, including the UTF-8 text.
		File copy = new File(tmp.getRoot(), "download/D1.csv");
		assertTrue(ftpUtil.downloadFile(copy.getPath(), "/bi/C1/D1.csv"));
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void downloadOfAMissingFileFailsAndLeavesNoLocalFile() {
		assertTrue(ftpUtil.login("127.0.0.1", port, "bi", "secret"));
		File copy = new File(tmp.getRoot(), "L1.zip");

		assertFalse(ftpUtil.downloadFile(copy.getPath(), "/bi/C1/L1.zip"));
		// A failed download must not leave an empty or partial local file.
		assertFalse(copy.exists());
	}

	@Test
	public void loginFailsWithAWrongPasswordOrEmptySettings() {
		assertFalse(ftpUtil.login("127.0.0.1", port, "bi", "wrong"));
		// An empty host fails the login in the same way as a wrong password.
		assertFalse(ftpUtil.login("", port, "bi", "secret"));
		// After failed logins there is no session, and exists reports false.
		assertFalse(ftpUtil.exists("/bi/C1/D1.csv"));
	}
}
