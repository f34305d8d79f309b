/*
 * Background thread that downloads a list of URLs in order into one local folder, naming each file
 * after the text following the URL's last slash. It then compares the downloaded archive with the
 * downloaded MD5 text, and deletes every download if they differ or if the thread is interrupted
 * mid-transfer. Instance counters track progress, which getPercentComplete turns into a
 * percentage. Static helpers check whether a URL answers a HEAD request with 200 and whether the
 * update server can be reached, caching the answer in a shared flag that the proxy settings from
 * ProxyConfig affect.
 */
package com.wellarel.fastdraw.updater;

import com.wellarel.fastdraw.proxy.IProxyInfo;
import com.wellarel.fastdraw.proxy.ProxyConfig;
import com.wellarel.fastdraw.proxy.ProxyPrompt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class HttpDownloader extends Thread {

	private ArrayList<String> remoteUrls;
	private String localDirectory;
	private static Logger logger = FastLogger.getLogger();
	/**
	 * Shared by all callers; starts true and is overwritten by every connection test.
	 */
	private static boolean bConnectionStatus = true;
	private final static IProxyInfo proxy = ProxyConfig.getProxyInfo();
	/**
	 * Number of files fully written so far.
	 */
	private int completed = 0;
	/**
	 * Length reported for the current file; -1 when the server gives none.
	 */
	private int currentFileBytes;
	/**
	 * Bytes of the current file written so far, reset to 0 after each file.
	 */
	private int currentBytes;

	/**
	 * Constructor Logic
	 * 
	 * @param strRemoteUrls
	 * @param strLocalDir
	 */
	HttpDownloader(ArrayList<String> strRemoteUrls, String strLocalDir) {
		remoteUrls = strRemoteUrls;
		localDirectory = strLocalDir;
	}

	@Override
	public void run() {
		try {
			for (String strUrl : remoteUrls) {
				// An IOException on any file stops the remaining downloads and skips the MD5
				// check.
				download(strUrl, localDirectory);
			}
			// Names are joined to localDirectory without a separator, so it must end with one and
			// the list must include the archive and the MD5 file.
			if (!(ValidateMD5(String.format("%s%s", localDirectory, Updater.FILENAME_ARCHIVE), String.format("%s%s", localDirectory, Updater.FILENAME_MD5)))) {
				logger.fine(MessageFormat.format("MD5 checksum of {0} did not match. deleting all downloaded files", Updater.FILENAME_ARCHIVE));
				//noinspection DuplicateStringLiteralInspection
				for (String strUrl : remoteUrls) {
					new File(String.format("%s%s", localDirectory, strUrl.substring(strUrl.lastIndexOf("/") + 1))).delete();
					logger.fine(MessageFormat.format("Deleted {0}{1}", localDirectory, strUrl.substring(strUrl.lastIndexOf("/") + 1)));
				}
			}
		} catch (IOException ioe) {
			FastLogger.logStackTrace(ioe);
		} catch (InterruptedException ie) {
			//noinspection DuplicateStringLiteralInspection
			for (String strUrl : remoteUrls) {
				// Interruption can leave a partial file, so every expected name is deleted; for
				// files never downloaded, delete simply returns false.
				logger.fine(MessageFormat.format("Deleting File: {0}{1}", localDirectory, strUrl.substring(strUrl.lastIndexOf("/") + 1)));
				new File(String.format("%s%s", localDirectory, strUrl.substring(strUrl.lastIndexOf("/") + 1))).delete();
			}
			FastLogger.logStackTrace(ie);
		}
	}

	/**
	 * Download the file from the Remote Server
	 * 
	 * @param strUrl
	 * @param strLocation
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void download(String strUrl, String strLocation) throws IOException, InterruptedException {

		String strFileName = strUrl.substring(strUrl.lastIndexOf("/") + 1);

		URL fileUrl = new URL(strUrl);
		URLConnection connection = fileUrl.openConnection();
		BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
		FileOutputStream fos = new FileOutputStream(strLocation + File.separator + strFileName);
		BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
		currentFileBytes = connection.getContentLength();

		byte[] buf = new byte[1024];
		int bytesRead;

		while ((bytesRead = in.read(buf)) != -1) {
			bout.write(buf, 0, bytesRead);
			// Thread.interrupted clears the flag; it is checked after each chunk so a cancel takes
			// effect within one read.
			if (Thread.interrupted()) {
				bout.close();
				in.close();
				throw new InterruptedException();
			}
			currentBytes += bytesRead;
		}
		bout.close();
		in.close();
		// Counted only after the file has been closed completely.
		completed++;
		currentBytes = 0;
	}

	//for something to call to check status of the download
	public float getPercentComplete() {
		// Each file weighs the same: with 3 URLs perFile is 33.3, so one finished file plus half
		// of the next gives 33.3 + 16.7 = 50. A length of 0 or less adds nothing for the current
		// file.
		float perFile = 100f / remoteUrls.size();
		return (perFile * completed) + ((currentFileBytes <= 0) ? 0f : (perFile * currentBytes) / currentFileBytes);
	}

	/**
	 * 
	 * @param strSourceFile
	 * @param strMD5File
	 * @return
	 */
	public static boolean ValidateMD5(String strSourceFile, String strMD5File) {

		MD5Calculator md5 = new MD5Calculator();

		String md5CalcString = md5.getMD5CheckSum(strSourceFile, false); // Validate zip against md5

		StringBuffer stringBuffer = new StringBuffer();
		try {

			// Reads the whole MD5 file; the comparison below ignores case and surrounding
			// whitespace, so a trailing newline does not matter.
			FileReader reader = new FileReader(strMD5File);

			char[] buffer = new char[1024];

			int c = reader.read(buffer);
			while (c != -1) {
				stringBuffer.append(buffer, 0, c);
				c = reader.read(buffer);
			}

			reader.close();
		} catch (Exception e) {
			// On a read failure the comparison still runs, with whatever text was read before it.
			FastLogger.logStackTrace(e);
		}

		String md5OrigString = stringBuffer.toString();

		if (md5CalcString.toLowerCase().trim().equals(md5OrigString.toLowerCase().trim())) {
			return true;
		}
		return false;
	}

	public static boolean WebSiteExists(String url) {
		try {
			// URLs of 10 characters or fewer are rejected, which also keeps substring(0, 8) in
			// range.
			if (url.length() <= 10) {
				return false;
			}
			boolean siteExists = false;
			URL server = new URL(url);
			//noinspection DuplicateStringLiteralInspection
			if (url.substring(0, 8).toLowerCase().equals("https://")) {// check if https
				HttpsURLConnection.setFollowRedirects(false);

				HttpsURLConnection conS = (HttpsURLConnection) server.openConnection();
				conS.setInstanceFollowRedirects(true);

				// HEAD fetches only the status line, and only a final 200 counts; the connect
				// timeout is 4 seconds.
				conS.setRequestMethod("HEAD");
				conS.setConnectTimeout(4000);
				siteExists = (conS.getResponseCode() == 200);
			} else {
				HttpURLConnection.setFollowRedirects(false);

				HttpURLConnection con = (HttpURLConnection) server.openConnection();
				con.setInstanceFollowRedirects(true);

				con.setRequestMethod("HEAD");
				con.setConnectTimeout(4000);
				siteExists = (con.getResponseCode() == 200);
			}
			return siteExists;
			
									
		} catch (Exception e) {
			logger.fine(e.getStackTrace().toString());
			return false;
		}
	}

	// returns status of the update server connection
	public static boolean TestServerConnection(ProxyPrompt parent, boolean promptForProxyInfo, boolean confirmSuccess) {
		try {
			if (parent != null) {
				// Proxy settings are applied only when a prompt owner is passed; the no-argument
				// overload applies them itself.
				proxy.applyProxySettings();
			}
			String testwebaddress = "download.vendor.example";
			String testwebpage = "/test/test.txt";

			// Throws for an unresolvable host, so a DNS failure reaches the catch and sets the
			// status to false before any HTTP request.
			InetAddress.getByName(testwebaddress);
			if (WebSiteExists(String.format("http://%s%s", testwebaddress, testwebpage))) { // Checking if file is really there
				logger.fine("TestServerConnection: Connected to internet successfully.");
				bConnectionStatus = true;
				// The first success is recorded and saved in the proxy config, which lets later
				// no-argument checks skip the network.
				if (!proxy.getConnectedOnce()) {
					proxy.setConnectedOnce();
					proxy.save();
				}
			} else {
				bConnectionStatus = false;
				logger.warning("TestServerConnection: Cannot connect to test website. Will prompt for proxy info if not passed a connection test in the past");
				// The proxy prompt opens only when asked for and no connection has ever succeeded;
				// the status stays false either way.
				if (promptForProxyInfo && !ProxyConfig.getProxyInfo().getConnectedOnce()) {
					new ProxyPrompt();
				}
			}
		} catch (Exception ex) {
			logger.warning("TestServerConnection: DNS query failed. Not connected to internet.");
			ex.printStackTrace();
			bConnectionStatus = false;
		}

		return bConnectionStatus;
	}

	/**
	 * After a recorded past success this reports true without any network check; otherwise it runs
	 * the full test and may prompt.
	 */
	public static boolean TestServerConnection() {
		proxy.applyProxySettings();

		if (!proxy.getConnectedOnce()) {
			return TestServerConnection(null, true, false);
		}
		bConnectionStatus = true;
		return bConnectionStatus;
	}

	public static boolean getConnectionStatus() {
		return bConnectionStatus;
	}

	/**
	 * Main method for testing the program
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		proxy.applyProxySettings();

		if (TestServerConnection()) { System.out.println("Successfully Connected To The Server."); } else {
			System.out.println("Could Not Connect To the Server.");
		}
	}

}
