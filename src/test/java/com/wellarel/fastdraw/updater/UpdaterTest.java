package com.wellarel.fastdraw.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdaterTest {

	private static final String SILENT_UPDATE_PATH = "/silentUpdates/FastDraw/6/golf/";
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		TestServer.resetInstall();
		Updater.setDownloader(null);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** The Updater launches FastDrawGUI from ./FastDraw.jar, going on when no major update answers, and logs it. */
	@Test
	public void testLaunchFastDraw() throws Exception {
		runUpdaterUntilFastDrawShows();
		assertTrue(Files.readString(Path.of("Updater.log")).contains("FastDraw launched"));
	}

	/** A pending update above the release is unpacked before the launch: the FastDraw.jar launched is the new one. */
	@Test
	public void testApplyPendingUpdate() throws Exception {
		byte[] newJar = Files.readAllBytes(Path.of(Updater.FILENAME_JAR));
		Files.writeString(Path.of(Updater.FILENAME_JAR), "old release");
		byte[] zip = zip(newJar);
		stage("6.1.0", zip, md5(zip));
		runUpdaterUntilFastDrawShows();
		assertEquals("6.1.0", Files.readString(Path.of("notes.txt")));
		assertEquals("old release", Files.readString(Path.of("SilentUpdate/backup/FastDraw.jar")));
		assertFalse(Files.exists(Path.of("SilentUpdate/FastDrawUpdate.xml")));
		assertEquals("6.1.0", new AppConfig(Updater.APP_CONFIG_XML).getCurrentRelease());
	}

	/** A wrong MD5 deletes the pending update; a version not above the release leaves it alone. */
	@Test
	public void testApplyRejectsPendingUpdate() throws Exception {
		byte[] zip = zip(Files.readAllBytes(Path.of(Updater.FILENAME_JAR)));
		stage("6.1.0", zip, "0123456789abcdef0123456789abcdef");
		new Updater().new SilentUpdateHandler().apply();
		assertEquals(0, new File(Updater.LOCAL_DOWNLOAD_FOLDER).list().length);
		stage("6.0.0", zip, md5(zip));
		new Updater().new SilentUpdateHandler().apply();
		assertEquals(3, new File(Updater.LOCAL_DOWNLOAD_FOLDER).list().length);
		assertFalse(Files.exists(Path.of("notes.txt")));
		assertEquals("6.0.0", new AppConfig(Updater.APP_CONFIG_XML).getCurrentRelease());
	}

	/** Unpacking fails and restores on an entry outside the install folder or a failed backup, and lets go of the archive. */
	@Test
	public void testUnpackRefusesUnsafeUpdate() throws Exception {
		Files.writeString(Path.of("notes.txt"), "6.0.0");
		Files.createDirectories(Path.of("SilentUpdate/backup/notes.txt/kept"));
		stage("6.1.0", zip("x".getBytes()), "");
		assertFalse(FileUtil.unpack("SilentUpdate/FastDraw.zip", ".", "SilentUpdate/backup", FastLogger.getLogger()));
		assertEquals("6.0.0", Files.readString(Path.of("notes.txt")));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith(Updater.FILENAME_ARCHIVE));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("../outside.txt"));
		}
		Files.write(Path.of("SilentUpdate/FastDraw.zip"), bytes.toByteArray());
		assertFalse(FileUtil.unpack("SilentUpdate/FastDraw.zip", ".", "SilentUpdate/backup", FastLogger.getLogger()));
		assertFalse(Files.exists(Path.of("../outside.txt")));
	}

	/** Dotted versions compare part by part as numbers. */
	@Test
	public void testVersionsCompareAsNumbers() {
		assertTrue(new Version("6.10").isGreaterThan(new Version("6.9")));
		assertTrue(new Version("6.0.1").isGreaterThan(new Version("6.0")));
		assertFalse(new Version("6.0").isGreaterThan(new Version("6.0.0")));
		assertFalse(new Version("0").isGreaterThan(new Version("6.0.0")));
	}

	/** A newer silent update is fetched from the default server for the sport argument, and the next start applies it. */
	@Test
	public void testFetchSilentUpdate() throws Exception {
		server = new TestServer(80, null);
		byte[] zip = zip("x".getBytes());
		publish(SILENT_UPDATE_PATH, "6.1.0", zip, md5(zip));
		String sport = new Arguments(new String[] {"sport=golf"}).getArg("sport");
		new Updater().new SilentUpdateHandler().fetchSilentUpdate(sport).join();
		assertArrayEquals(zip, Files.readAllBytes(Path.of("SilentUpdate/FastDraw.zip")));
		assertEquals("6.1.0", new Updater().new SilentUpdateHandler().apply().getLocalVersion().toString());
	}

	/** From appConfig.xml's update server: a version not above the release is not fetched; a wrong MD5 deletes the download. */
	@Test
	public void testFetchRejectsSilentUpdate() throws Exception {
		server = new TestServer(0, null);
		Files.writeString(Path.of(Updater.APP_CONFIG_XML), "<AppConfig currentRelease=\"6.0.0\" updateServer=\"http://localhost:" + server.getPort() + "/golf/\"/>");
		byte[] zip = zip("x".getBytes());
		publish("/golf/", "6.0.0", zip, md5(zip));
		assertNull(new Updater().new SilentUpdateHandler().fetchSilentUpdate("golf"));
		publish("/golf/", "6.1.0", zip, "0123456789abcdef0123456789abcdef");
		new Updater().new SilentUpdateHandler().fetchSilentUpdate("golf").join();
		assertTrue(server.requests.contains("/golf/FastDraw.zip"));
		assertEquals(0, new File(Updater.LOCAL_DOWNLOAD_FOLDER).list().length);
	}

	/** install4j is asked to launch the major update installer only when its descriptor answers 200; asked, it reads i4jparams.conf. */
	@Test(timeout = 20000)
	public void testCheckHardUpdate() throws Exception {
		server = new TestServer(80, null);
		new ProcessBuilder("mkfifo", "i4jparams.conf").start().waitFor();
		// asking install4j here would wait on the pipe
		new Updater().checkHardUpdate(null);
		server.files.put("/installers/FastDraw/6/updates.xml", "<updates/>".getBytes());
		Thread check = new Thread(() -> new Updater().checkHardUpdate(null));
		check.start();
		// opening the pipe returns once install4j opens it; its empty config then fails the launch
		new FileOutputStream("i4jparams.conf").close();
		check.join();
	}

	private void runUpdaterUntilFastDrawShows() throws Exception {
		Thread updater = new Thread(() -> new Updater().invoke(new String[] {"sport=golf"}));
		updater.start();
		Frame fastDraw = null;
		for (int i = 0; i < 200 && fastDraw == null; i++) {
			Thread.sleep(50);
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && "FastDraw".equals(frame.getTitle())) {
					fastDraw = frame;
				}
			}
		}
		updater.interrupt();
		updater.join();
		assertTrue(fastDraw != null);
		fastDraw.dispose();
	}

	private static byte[] zip(byte[] jar) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(Updater.FILENAME_JAR));
			zip.write(jar);
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("6.1.0".getBytes());
		}
		return bytes.toByteArray();
	}

	private static String md5(byte[] bytes) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	private static void stage(String version, byte[] zip, String md5) throws Exception {
		Files.createDirectories(Path.of(Updater.LOCAL_DOWNLOAD_FOLDER));
		Files.writeString(Path.of("SilentUpdate", Updater.SILENT_UPDATE_XML), "<File version=\"" + version + "\"/>");
		Files.write(Path.of("SilentUpdate", Updater.FILENAME_ARCHIVE), zip);
		Files.writeString(Path.of("SilentUpdate", Updater.FILENAME_MD5), md5);
	}

	private void publish(String path, String version, byte[] zip, String md5) {
		server.files.put(path + Updater.SILENT_UPDATE_XML, ("<File version=\"" + version + "\"/>").getBytes());
		server.files.put(path + Updater.FILENAME_ARCHIVE, zip);
		server.files.put(path + Updater.FILENAME_MD5, md5.getBytes());
	}
}
