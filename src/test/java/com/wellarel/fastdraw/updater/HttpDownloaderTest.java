package com.wellarel.fastdraw.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import com.wellarel.fastdraw.proxy.ProxyConfig;
import com.wellarel.fastdraw.proxy.ProxyPrompt;
import com.wellarel.fastdraw.proxy.ProxyPromptTest;

public class HttpDownloaderTest {

	@Before
	public void setUp() {
		ProxyConfig.getProxyInfo().delete();
	}

	/** The rule both update jobs rest on: the file's MD5, as md5sum prints it, against the .md5 file. */
	@Test
	public void testValidateMD5() throws Exception {
		Files.writeString(Path.of("check.txt"), "fastdraw 335");
		Files.writeString(Path.of("check.md5"), "006967c8d09e4e33ab7a6f9a37805097\n");
		assertTrue(HttpDownloader.ValidateMD5("check.txt", "check.md5"));
		Files.writeString(Path.of("check.md5"), "6967c8d09e4e33ab7a6f9a37805097");
		assertFalse(HttpDownloader.ValidateMD5("check.txt", "check.md5"));
	}

	/** The connection test asks for the test page once; after a success it reports success without asking. */
	@Test
	public void testConnectionTestRemembersSuccess() throws Exception {
		TestServer server = new TestServer(80, null);
		server.files.put("/test/test.txt", "ok".getBytes());
		assertEquals("Successfully Connected To The Server.", runMain());
		assertEquals(List.of("/test/test.txt"), server.requests);
		server.stop();
		assertEquals("Successfully Connected To The Server.", runMain());
		assertTrue(ProxyConfig.getProxyInfo().getConnectedOnce());
	}

	/** When the test page does not answer, the proxy dialog opens. */
	@Test
	public void testNoAnswerOpensProxyDialog() throws Exception {
		FutureTask<Boolean> test = new FutureTask<Boolean>(HttpDownloader::TestServerConnection);
		new Thread(test).start();
		ProxyPrompt prompt = ProxyPromptTest.waitForPrompt();
		ProxyPromptTest.click(prompt, "btnCancel");
		assertFalse(test.get(10, TimeUnit.SECONDS));
	}

	/** When the server's name does not resolve, the connection test says so. */
	@Test
	public void testUnknownHostIsReported() throws Exception {
		Path hosts = Files.writeString(Path.of("hosts-without-server"), "127.0.0.1 localhost\n");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + hosts.toAbsolutePath(), "-Djava.util.prefs.userRoot=" + Files.createTempDirectory("prefs"),
				"-cp", System.getProperty("java.class.path"), HttpDownloader.class.getName()).start();
		assertEquals("Could Not Connect To the Server.", new String(process.getInputStream().readAllBytes()).trim());
	}

	private static String runMain() {
		return TestServer.captureOut(() -> HttpDownloader.main(new String[0]));
	}
}
