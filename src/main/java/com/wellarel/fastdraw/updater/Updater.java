package com.wellarel.fastdraw.updater;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class performs the following operation:
 * <ul>
 * <li>Applies a previously downloaded update</li>
 * <li>Starts {@link FastDrawGUI}</li>
 * <li>Checks for update availability and downloads it</li>
 * </ul>
 *
 */
public class Updater {

	private Logger logger = FastLogger.getLogger();
	public final static String HTTP_SERVER = "http://download.vendor.example/";
	public final static String APP_CONFIG_XML = "appConfig.xml";
	public final static String FILENAME_JAR = "FastDraw.jar";
	public final static String FILENAME_ARCHIVE = "FastDraw.zip";
	public final static String FILENAME_MD5 = "FastDraw.md5";
	public static final String MAIN_CLASS = "com.wellarel.fastdraw.FastDrawGUI";
	public final static String SILENT_UPDATE_FOLDER_URL = "http://download.vendor.example/silentUpdates/FastDraw/6/";
	public static final String SILENT_UPDATE_XML = "FastDrawUpdate.xml";
	public static final String LOCAL_DOWNLOAD_FOLDER = "SilentUpdate";
	public final static String MAJOR_UPDATE_URL = "http://download.vendor.example/installers/FastDraw/6/updates.xml";
	public final static String MAJOR_UPDATE_APP_ID = "144";
	public final static long WAITING_TIME = 120000L;
	private static final String BACKUP_FOLDER = LOCAL_DOWNLOAD_FOLDER + "/backup";
	private static HttpDownloader downloader = null;

	public static synchronized HttpDownloader getDownloader() {
		return downloader;
	}

	public static synchronized void setDownloader(HttpDownloader downloader) {
		Updater.downloader = downloader;
	}

	/**
	 * This is the starting function for starting {@link Updater}.
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		HttpDownloader.TestServerConnection();
		Updater fdu = new Updater();
		fdu.invoke(args);
	}

	/**
	 * Main Logic For {@link Updater}. First it applies any pending silent update, then it starts
	 * {@link FastDrawGUI} and afterwards fetches a new silent update.
	 * @param args
	 */
	public void invoke(String[] args) {
		try {
			checkHardUpdate(null);
			SilentUpdateHandler silentUpdate = new SilentUpdateHandler().apply();

			logger.fine("FastDraw launching");

			URLClassLoader cload = URLClassLoader.newInstance(new URL[]{new File(silentUpdate.getLocalInstallFolder() + FILENAME_JAR).toURI().toURL()});

			Class<?> cl = cload.loadClass(MAIN_CLASS);

			Method startMethod = cl.getMethod("main", new Class[] { String[].class });

			startMethod.invoke(cl, new Object[] { args });
			logger.fine("FastDraw launched");

			//for testing you may want to set this interval lower than WAITING_TIME
			//noinspection IntegerDivisionInFloatingPointContext
			for (int i = 0; i < (WAITING_TIME / 1000); i++) {
				Thread.sleep(1000);
			}

			logger.fine("Finished waiting period after Starting External Application.");

			Arguments arguments = new Arguments(args);
			//setup the silentupdate downloader
			synchronized (getClass()) {
				setDownloader(silentUpdate.fetchSilentUpdate(arguments.getArg("sport")));
			}

			//wait until previous download finishes before we exit.
			while ((getDownloader() != null) && (getDownloader().isAlive())) {
				Thread.sleep(1000);
			}
			setDownloader(null);
			logger.fine("Updater is done. Will wait for application to close.");
		} catch (Exception e) {
			FastLogger.logStackTrace(e);
		}
	}

	/**
	 * If the major update descriptor is reachable, run {@link ApplicationLauncher}.
	 * @param callback
	 */
	public void checkHardUpdate(ApplicationLauncher.Callback callback) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(MAJOR_UPDATE_URL).openConnection();
			conn.setConnectTimeout(4000);
			if (conn.getResponseCode() == 200) {
				ApplicationLauncher.launchApplication(MAJOR_UPDATE_APP_ID, null, true, callback);
			}
		} catch (Exception e) {
			// Do nothing.
		}
	}

	/**
	 * Gets version number from a local file.
	 * @param strPath
	 * @return
	 */
	private String getVersionNumberFromLocal(String strPath) {
		try {
			InputStream in = new FileInputStream(strPath);
			return getVersionNumberFromStream(in);
		} catch (Exception ex) {
			return "0";
		}
	}

	/**
	 * Gets version number from {@link InputStream}. 
	 * @param in
	 * @return strVersion indicate the version of the application.
	 */
	public String getVersionNumberFromStream(InputStream in) {
		String strVersion = "0";
		try {
			logger.fine("In getVersionNumberFromStream");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// update descriptors come from the network, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);

			NodeList nodes = doc.getElementsByTagName("File");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				strVersion = element.getAttribute("version");
			}
		} catch (Exception e) {
			FastLogger.logStackTrace(e);
		}
		logger.fine("Got version number : " + strVersion);
		return strVersion;
	}

	/**
	 * Gets version info from Remote server.
	 * @param strUrl
	 * @return
	 */
	public String getVersionNumberFromRemote(String strUrl) {
		try {
			URL fileUrl = new URL(strUrl);
			return getVersionNumberFromStream(fileUrl.openStream());
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * Creates a new instance of the {@link SilentUpdateHandler} class
	 * @return SilentUpdateHandler object.
	 */
	public SilentUpdateHandler createSilentUpdateHandler() {

		try {
			return new SilentUpdateHandler();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * This is a helper Inner class for upgrading the application and also for check updates.
	 */
	public class SilentUpdateHandler {
		private String localInstallFolder;
		private String tempUpdateFolder;
		private Version localVersion;

		public SilentUpdateHandler() throws IOException {
			// Setting up the path and folder names for local installation and temporary installation directories.
			File currentDir = new File(".");

			localInstallFolder = currentDir.getCanonicalPath();

			if (!localInstallFolder.endsWith(File.separator)) {
				localInstallFolder += File.separator;
			}

			//noinspection DuplicateStringLiteralInspection
			tempUpdateFolder = localInstallFolder + LOCAL_DOWNLOAD_FOLDER + File.separator;


			logger.fine("Local Update Folder Name: " + tempUpdateFolder);

			// Fetch the local version number
			localVersion = new Version(getCfg().getCurrentRelease());
			logger.fine("Local version number is: " + localVersion);

			// Create temporary folders
			File f = new File(tempUpdateFolder);
			//noinspection FileExistsCanBeFileIsDirectory
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		/**
		 * Gets local InstallFolder
		 * @return
		 */
		public String getLocalInstallFolder() {
			return localInstallFolder;
		}

		/**
		 * Gets {@link AppConfig} which represents appConfig.xml of the installation.
		 * @return
		 */
		public AppConfig getCfg() {
			return new AppConfig(localInstallFolder + APP_CONFIG_XML);
		}

		/**
		 * Gets temporary folder for {@link SilentUpdateHandler}.
		 * @return
		 */
		public String getTempUpdateFolder() {
			return tempUpdateFolder;
		}

		/**
		 * Gets the local {@link Version}.
		 * @return
		 */
		public Version getLocalVersion() {
			return localVersion;
		}

		/**
		 * Applies the update. If the temporary folder holds a newer version of the application whose MD5
		 * check passes, the archive is unpacked into the local install folder.
		 * @return
		 * @throws IOException
		 */
		public SilentUpdateHandler apply() throws IOException {
			File archiveFile = new File(tempUpdateFolder + FILENAME_ARCHIVE);
			File updateXmlFile = new File(tempUpdateFolder + SILENT_UPDATE_XML);
			File md5File = new File(tempUpdateFolder + FILENAME_MD5);

			if (archiveFile.exists() & updateXmlFile.exists() & md5File.exists()) {
				// Put in version check to determine if the files are newer
				Version tempVersion = new Version(getVersionNumberFromLocal(tempUpdateFolder + SILENT_UPDATE_XML));

				if (tempVersion.isGreaterThan(localVersion)) {
					logger.fine("Version in temp is newer. Now check MD5.");

					if (HttpDownloader.ValidateMD5(tempUpdateFolder + FILENAME_ARCHIVE, tempUpdateFolder + FILENAME_MD5)) {
						logger.fine("New version available in temp directory to overwrite. MD5 check passed.");

						if (FileUtil.unpack(tempUpdateFolder + FILENAME_ARCHIVE, localInstallFolder, localInstallFolder + BACKUP_FOLDER , logger)) {
							//noinspection DuplicateStringLiteralInspection
							updateXmlFile.delete(); // delete the update xml as it will cause a perpetual update to happen without this.
							AppConfig cfg = getCfg();
							cfg.setCurrentRelease(tempVersion.toString());
							cfg.save();
							localVersion = tempVersion;
							logger.fine("Update complete");
						} else {
							//noinspection HardcodedFileSeparator
							JOptionPane.showMessageDialog(null, MessageFormat.format(UpdaterStrings.getString("errors.prevented.automatic.installation"), tempVersion.toString()));
						}
					} else {
						logger.warning("MD5 Check failed.");
						try {
							archiveFile.delete();
							updateXmlFile.delete();
							md5File.delete();
						} catch (Exception e) {
							logger.warning("Could not delete files after failed MD5 check.");
						}
					}
				}

			}
			return this;
		}

		/**
		 * Fetches silent update. If the remote version is newer, an {@link HttpDownloader} is started
		 * that downloads the xml, md5 and zip files into the temporary location.
		 * @param sport
		 * @return
		 */
		public HttpDownloader fetchSilentUpdate(String sport) {
			if (getDownloader() != null) {
				return getDownloader();
			}
			String updatePath = this.getCfg().getUpdateServer(SILENT_UPDATE_FOLDER_URL + sport + "/");

			//noinspection DuplicateStringLiteralInspection
			String strUrl = updatePath + SILENT_UPDATE_XML;
			logger.fine("Remote Address : " + strUrl);
			Version remoteVersion = new Version(getVersionNumberFromRemote(strUrl));
			logger.fine("Remote Version : " + remoteVersion + " Local Version : " + getLocalVersion());
			if (remoteVersion.isGreaterThan(getLocalVersion())) {
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(updatePath + SILENT_UPDATE_XML);
				urls.add(updatePath + FILENAME_MD5);
				urls.add(updatePath + FILENAME_ARCHIVE);
				HttpDownloader t = new HttpDownloader(urls, getTempUpdateFolder());
				setDownloader(t);
				t.start();

				logger.fine("Thread HttpDownloader Started.");
				return t;
			}
			return null;
		}
	}
}
