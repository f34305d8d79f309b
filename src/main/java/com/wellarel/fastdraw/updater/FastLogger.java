/*
 * Lazily builds one shared java.util.logging logger named "Updater" that records every level to
 * Updater.log in the working directory, and logs exceptions with their stack trace at SEVERE. If
 * the file cannot be opened, a note goes to standard output and the logger is returned without the
 * file handler.
 */
package com.wellarel.fastdraw.updater;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FastLogger {
	private static Logger logger = null;
	private static FileHandler fh;
	
	private static void initLogger() {
		try {
			// The logger is assigned before the file handler opens, so a failed open is not
			// retried later.
			if (logger == null) {
				logger = Logger.getLogger("Updater");
				File currentDir = new File(".");
				String strAppFolder = currentDir.getCanonicalPath();
				if (!strAppFolder.endsWith(File.separator)) {
					strAppFolder += File.separator;
				}
				fh = new FileHandler(strAppFolder + "Updater.log");
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
				logger.setLevel(Level.ALL);
			}
		} catch (IOException ioe) {
			System.out.println("Could not open log file.");
		}
	}

	/**
	 * Synchronized so that two first calls cannot both run the setup and attach two file handlers.
	 */
	public synchronized static Logger getLogger() {
		initLogger();
		return logger;
	}

	public synchronized static void logStackTrace(Exception e) {
		getLogger().log(Level.SEVERE, "Exception during startup: " + e.toString(), e);
	}
}
