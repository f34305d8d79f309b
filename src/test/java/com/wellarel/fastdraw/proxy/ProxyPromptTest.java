/*
 * Drives the proxy settings dialog by reading its private fields through reflection, then checks
 * what the proxy info saved and which requests a TestServer acting as the proxy received. Each
 * test starts with saved proxy settings deleted and the install folder reset, and ends with every
 * window disposed. The dialog is opened on its own thread and found by polling Window.getWindows.
 * Text is typed on the Swing event thread and buttons are clicked there. Every wait polls for
 * about ten seconds before the test fails.
 */
package com.wellarel.fastdraw.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.wellarel.fastdraw.updater.HttpDownloader;
import com.wellarel.fastdraw.updater.TestServer;
import com.wellarel.fastdraw.updater.Updater;
import com.wellarel.fastdraw.updater.UpdaterStrings;

public class ProxyPromptTest {

	/**
	 * Tests set and save settings through this object before opening the dialog, and the
	 * assertions read what the dialog stored through it.
	 */
	private final IProxyInfo proxy = ProxyConfig.getProxyInfo();

	@Before
	public void setUp() throws Exception {
		// Starting with nothing saved matters because testSaveNeedsHostAndNumericPort expects a
		// null host after its rejected saves.
		proxy.delete();
		TestServer.resetInstall();
	}

	@After
	public void tearDown() throws Exception {
		// Disposal finishes before the next test starts, because waitForPrompt returns the first
		// showing ProxyPrompt and would otherwise pick up a leftover one.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** Save with a proxy that asks for a user: saved, the test page asked through it with that user, the dialog closed. */
	@Test
	public void testSaveTestsConnectionThroughProxy() throws Exception {
		// Port 0 lets the system pick a free port. With "ann:secret" the server answers 407 unless
		// those credentials arrive, so the test page loads only if the dialog sends the typed user
		// and password.
		TestServer server = new TestServer(0, "ann:secret");
		server.files.put("/test/test.txt", "ok".getBytes());
		ProxyPrompt prompt = open();
		type(prompt, "txtProxyHost", "127.0.0.1");
		type(prompt, "txtProxyPort", String.valueOf(server.getPort()));
		type(prompt, "txtProxyUser", "ann");
		type(prompt, "txtProxyPassword", "secret");
		click(prompt, "btnOK");
		waitFor(() -> !prompt.isShowing());
		server.stop();
		// A request sent through a proxy carries the absolute URI, so the full URL is recorded
		// rather than just the path.
		assertTrue(server.requests.contains("http://download.vendor.example/test/test.txt"));
		assertEquals(String.valueOf(server.getPort()), proxy.getProxyPort());
		assertEquals("ann", proxy.getProxyUser());
		assertTrue(proxy.getConnectedOnce());
	}

	/** A proxy that can't give the test page is reported and the dialog stays; a user cleared is saved cleared; Cancel closes it. */
	@Test
	public void testFailedProxyIsReported() throws Exception {
		// No credentials and no files are given, so the test page answers 404 and the connection
		// test fails.
		TestServer server = new TestServer(0, null);
		proxy.setProxyUser("ann");
		proxy.setProxyPassword("secret");
		ProxyPrompt prompt = open();
		type(prompt, "txtProxyHost", "127.0.0.1");
		type(prompt, "txtProxyPort", String.valueOf(server.getPort()));
		type(prompt, "txtProxyUser", "");
		click(prompt, "btnOK");
		assertEquals(UpdaterStrings.getString("the.proxy.information.did.not.work"), takeMessage());
		server.stop();
		// This passes only if both values are empty strings; a null user would concatenate to
		// "null" and fail.
		assertEquals("", proxy.getProxyUser() + proxy.getProxyPassword());
		assertTrue(prompt.isShowing());
		click(prompt, "btnCancel");
		waitFor(() -> !prompt.isShowing());
	}

	/** Save needs both a host and a numeric port; otherwise it says what is missing and saves nothing. */
	@Test
	public void testSaveNeedsHostAndNumericPort() throws Exception {
		ProxyPrompt prompt = open();
		// Each row holds a host, a port and the UpdaterStrings key of the expected message. For
		// example, "proxy" with "31x" expects proxy.port.must.be.number. Both fields are
		// overwritten each round because the dialog stays open.
		String[][] cases = {{"proxy", "", "proxy.port.is.required"}, {"", "3128", "proxy.host.is.required"}, {"proxy", "31x", "proxy.port.must.be.number"}};
		for (String[] c : cases) {
			type(prompt, "txtProxyHost", c[0]);
			type(prompt, "txtProxyPort", c[1]);
			click(prompt, "btnOK");
			assertEquals(UpdaterStrings.getString(c[2]), takeMessage());
		}
		assertNull(proxy.getProxyHost());
		click(prompt, "btnCancel");
		waitFor(() -> !prompt.isShowing());
	}

	/** The dialog shows the saved settings; Delete removes them and closes it. */
	@Test
	public void testDeleteRemovesSavedSettings() throws Exception {
		proxy.setProxyHost("proxy.example");
		proxy.setProxyPort("3128");
		proxy.save();
		ProxyPrompt prompt = open();
		assertEquals("proxy.example", this.<JTextField>part(prompt, "txtProxyHost").getText());
		click(prompt, "btnDelete");
		waitFor(() -> !prompt.isShowing());
		assertNull(proxy.getProxyHost());
		assertNull(proxy.getProxyPort());
	}

	/** Saved settings are applied at the Updater's start: the connection test, update check and downloads use the proxy. */
	@Test
	public void testUpdaterRequestsGoThroughSavedProxy() throws Exception {
		TestServer server = new TestServer(0, null);
		String silentUpdate = Updater.SILENT_UPDATE_FOLDER_URL + "golf/";
		// The server looks files up by path alone, so a request naming another host reaches it
		// only through the proxy.
		for (String url : new String[] {"http://download.vendor.example/test/test.txt", Updater.MAJOR_UPDATE_URL, silentUpdate + Updater.FILENAME_MD5, silentUpdate + Updater.FILENAME_ARCHIVE}) {
			server.files.put(new URL(url).getPath(), "x".getBytes());
		}
		server.files.put(new URL(silentUpdate + Updater.SILENT_UPDATE_XML).getPath(), "<File version=\"6.1.0\"/>".getBytes());
		proxy.setProxyHost("127.0.0.1");
		proxy.setProxyPort(String.valueOf(server.getPort()));
		proxy.save();
		assertTrue(HttpDownloader.TestServerConnection());
		Updater updater = new Updater();
		updater.checkHardUpdate(null);
		// join waits for the download, so the archive request is recorded before the server stops.
		updater.new SilentUpdateHandler().fetchSilentUpdate("golf").join();
		server.stop();
		assertTrue(server.requests.contains("http://download.vendor.example/test/test.txt"));
		assertTrue(server.requests.contains(Updater.MAJOR_UPDATE_URL));
		assertTrue(server.requests.contains(silentUpdate + Updater.FILENAME_ARCHIVE));
	}

	private ProxyPrompt open() throws Exception {
		// On its own thread, the test thread stays free to find the window and drive it.
		new Thread(() -> ProxyPrompt.main(new String[0])).start();
		return waitForPrompt();
	}

	private void type(ProxyPrompt prompt, String field, String text) throws Exception {
		JTextField textField = part(prompt, field);
		// invokeAndWait makes sure the text is set before any later click reads it.
		SwingUtilities.invokeAndWait(() -> textField.setText(text));
	}

	@SuppressWarnings("unchecked")
	private static <T> T part(ProxyPrompt prompt, String name) throws Exception {
		// Only declared fields of ProxyPrompt are found. A field of the wrong type fails with
		// ClassCastException where the caller assigns the result.
		Field field = ProxyPrompt.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(prompt);
	}

	/** Waits for the message dialog, closes it and returns its message. */
	private static String takeMessage() throws InterruptedException {
		// A one-element array lets the lambda hand back the pane it found.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// The message dialog's content pane holds the JOptionPane as its first component;
				// the ProxyPrompt itself is skipped.
				if (window.isShowing() && window instanceof JDialog && !(window instanceof ProxyPrompt) && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// Disposal is queued on the event thread because this check runs on the test
					// thread.
					SwingUtilities.invokeLater(window::dispose);
					return true;
				}
			}
			return false;
		});
		return pane[0].getMessage().toString().trim();
	}

	public static ProxyPrompt waitForPrompt() throws InterruptedException {
		ProxyPrompt[] prompt = new ProxyPrompt[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof ProxyPrompt) {
					prompt[0] = (ProxyPrompt) window;
					return true;
				}
			}
			return false;
		});
		return prompt[0];
	}

	public static void click(ProxyPrompt prompt, String button) throws Exception {
		JButton jButton = part(prompt, button);
		// invokeLater is used because a click can open a modal message dialog that blocks the
		// event thread until it closes, while the test thread must stay free to find and close it.
		SwingUtilities.invokeLater(jButton::doClick);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 polls of 50 ms give about 10 seconds before assertTrue fails.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
		}
	}
}
