package com.wellarel.fastdraw.updater;

import java.util.ResourceBundle;

public class UpdaterStrings {

	private final static String RESOURCE_PACKAGE = "com.wellarel.fastdraw.updater.Updater";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_PACKAGE);

	/**
	 * This is a static getString() method which returns the String for a
	 * key value.
	 *
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		return bundle.getString(key);
	}

 }
