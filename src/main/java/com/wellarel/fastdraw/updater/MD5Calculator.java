package com.wellarel.fastdraw.updater;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Calculates the MD5 checksum of a file.
 */
public class MD5Calculator {

	/**
	 * Gets the MD5 checksum of a file as 32 hex digits, as md5sum prints it.
	 * @param strFile
	 * @param bFlag its caller passes false; it changes nothing.
	 * @return the checksum, or an empty String when the file can't be read.
	 */
	public String getMD5CheckSum(String strFile, boolean bFlag) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(strFile);
			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				md.update(buf, 0, bytesRead);
			}
			in.close();
			return HexFormat.of().formatHex(md.digest());
		} catch (Exception e) {
			FastLogger.logStackTrace(e);
			return "";
		}
	}
}
