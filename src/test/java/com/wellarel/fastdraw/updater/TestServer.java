package com.wellarel.fastdraw.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server for the tests: answers GET and HEAD for the files put into it, 404 for others, and records
 * the URI of each request. Given user:password, it is a proxy that asks for them.
 */
public class TestServer {

	/**
	 * Concurrent collections are used because the handler runs on server threads while the test
	 * thread fills and reads them.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public TestServer(int port, String userPassword) throws IOException {
		// Port 0 lets the system choose a port, and getPort reports the one bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// The URI is recorded before the credential check, so rejected requests are listed
			// too. Proxy requests carry an absolute URI here, while the file lookup uses only the
			// path.
			requests.add(exchange.getRequestURI().toString());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			// Credentials are checked before the file lookup, so with userPassword set a wrong or
			// missing header gets 407 even for an unknown path.
			if (userPassword != null && !("Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes())).equals(auth)) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(407, -1);
			} else if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs a job and returns what it printed on standard output.
	 */
	public static String captureOut(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes printed text reach the buffer without an explicit flush.
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			// Restoring in finally keeps later tests printing to the real output even if the job
			// throws.
			System.setOut(out);
		}
		return bytes.toString().trim();
	}

	/**
	 * Makes the working directory, the tests' install folder, a fresh installation.
	 */
	public static void resetInstall() throws IOException {
		// The source paths are relative to the working directory.
		Files.copy(Path.of("../../src/main/install", Updater.APP_CONFIG_XML), Path.of(Updater.APP_CONFIG_XML), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("..", Updater.FILENAME_JAR), Path.of(Updater.FILENAME_JAR), StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(Path.of("notes.txt"));
		Files.deleteIfExists(Path.of("i4jparams.conf"));
		if (Files.exists(Path.of(Updater.LOCAL_DOWNLOAD_FOLDER))) {
			try (Stream<Path> paths = Files.walk(Path.of(Updater.LOCAL_DOWNLOAD_FOLDER))) {
				// Sorting in reverse puts each path after its children, so directories are empty
				// when deleted, and the folder itself goes last.
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}
}
