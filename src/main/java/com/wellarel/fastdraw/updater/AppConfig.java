package com.wellarel.fastdraw.updater;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Represents appConfig.xml of the installation, an element such as
 * &lt;AppConfig currentRelease="6.0.0" updateServer="http://localhost:8000/"/&gt;
 * where updateServer is optional.
 */
public class AppConfig {

	private static final String CURRENT_RELEASE = "currentRelease";
	private static final String UPDATE_SERVER = "updateServer";
	private File file;
	private Document doc;

	/**
	 * Reads appConfig.xml.
	 * @param strPath
	 */
	public AppConfig(String strPath) {
		file = new File(strPath);
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalStateException("Could not read " + strPath, e);
		}
	}

	public String getCurrentRelease() {
		return doc.getDocumentElement().getAttribute(CURRENT_RELEASE);
	}

	public void setCurrentRelease(String strRelease) {
		doc.getDocumentElement().setAttribute(CURRENT_RELEASE, strRelease);
	}

	/**
	 * Gets the folder URL of the silent updates.
	 * @param strDefaultUrl
	 * @return the update server that appConfig.xml names, else strDefaultUrl.
	 */
	public String getUpdateServer(String strDefaultUrl) {
		String strServer = doc.getDocumentElement().getAttribute(UPDATE_SERVER);
		return strServer.isEmpty() ? strDefaultUrl : strServer;
	}

	/**
	 * Writes the values back into appConfig.xml.
	 * @throws IOException
	 */
	public void save() throws IOException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IOException("Could not write " + file, e);
		}
	}
}
