/*
 * Keeps proxy settings in the user preferences node for this class's package, and copies them into
 * JVM system properties when asked. One shared instance, reached through getProxyInfo, backs every
 * getter and setter directly with the Preferences node. Setters take effect in that node at once,
 * but only save flushes it to the backing store. System properties change only when
 * applyProxySettings runs, which sets both the http and https names and installs a default
 * Authenticator when a non-empty user is stored.
 */
package com.wellarel.fastdraw.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.prefs.Preferences;

/**
 * Implementation of IProxyInfo that saves its values in the user preferences.
 */

public class ProxyConfig implements IProxyInfo {

	/**
	 * Preference keys; the first five also serve as the http system property names in
	 * applyProxySettings.
	 */
	public final static String HTTP_PROXY_HOST = "http.proxyHost";
	public final static String HTTP_PROXY_PORT = "http.proxyPort";
	public final static String HTTP_PROXY_USER = "http.proxyUser";
	public final static String HTTP_PROXY_PASSWORD = "http.proxyPassword";
	public final static String HTTP_PROXY_DOMAIN = "http.proxyDomain";
	/**
	 * Stored under this key but applied as the separate system property "trustAll".
	 */
	public final static String HTTP_USE_TRUSTALL = "https.trustAll";
	public final static String IS_CONNECTED_ONCE = "isConnectedOnce";

	private Preferences prefs = Preferences.userNodeForPackage(getClass());

	/**
	 * The private constructor makes this the only instance, so every caller reads and writes the
	 * same node.
	 */
	private final static IProxyInfo proxy = new ProxyConfig();

	private ProxyConfig() {
	}

	public static IProxyInfo getProxyInfo() {
		return proxy;
	}

	public void save() {
		try {
			// Flush writes pending changes to the backing store; on failure only the message is
			// printed and the values stay in the in-memory node.
			prefs.flush();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public void delete() {
		// Removes all seven keys, so string getters then return null and the boolean getters
		// return false; nothing is flushed here and system properties already set stay as they
		// are.
		prefs.remove(HTTP_PROXY_HOST);
		prefs.remove(HTTP_PROXY_PORT);
		prefs.remove(HTTP_PROXY_USER);
		prefs.remove(HTTP_PROXY_PASSWORD);
		prefs.remove(HTTP_PROXY_DOMAIN);
		prefs.remove(HTTP_USE_TRUSTALL);
		prefs.remove(IS_CONNECTED_ONCE);
	}

	public void setProxyHost(String value) {
		prefs.put(HTTP_PROXY_HOST, value);
	}

	public String getProxyHost() {
		return prefs.get(HTTP_PROXY_HOST, null);
	}

	public void setProxyPort(String value) {
		prefs.put(HTTP_PROXY_PORT, value);
	}

	public String getProxyPort() {
		return prefs.get(HTTP_PROXY_PORT, null);
	}

	public void setProxyUser(String value) {
		prefs.put(HTTP_PROXY_USER, value);
	}

	public String getProxyUser() {
		return prefs.get(HTTP_PROXY_USER, null);
	}

	public void setProxyPassword(String value) {
		prefs.put(HTTP_PROXY_PASSWORD, value);
	}

	public String getProxyPassword() {
		return prefs.get(HTTP_PROXY_PASSWORD, null);
	}

	public String getProxyDomain() {
		return prefs.get(HTTP_PROXY_DOMAIN, null);
	}

	public void setProxyDomain(String value) {
		prefs.put(HTTP_PROXY_DOMAIN, value);
	}

	public boolean getTrustAll() {
		return prefs.getBoolean(HTTP_USE_TRUSTALL, false);
	}

	public void setTrustAll(boolean value) {
		prefs.putBoolean(HTTP_USE_TRUSTALL, value);
	}

	public boolean getConnectedOnce() {
		// Kept as a "Y"/"N" string; an absent key reads as "N", so false. Only delete can turn it
		// back off.
		return prefs.get(IS_CONNECTED_ONCE, "N").equals("Y");
	}

	public void setConnectedOnce() {
		prefs.put(IS_CONNECTED_ONCE, "Y");
	}

	public void applyProxySettings() {

		// Each value is copied only when present, so a missing key leaves any earlier system
		// property unchanged.
		if (getProxyHost() != null) {
			System.setProperty(HTTP_PROXY_HOST, getProxyHost());
			System.setProperty("https.proxyHost", getProxyHost());
		}
		if (getProxyPort() != null) {
			System.setProperty(HTTP_PROXY_PORT, getProxyPort());
			System.setProperty("https.proxyPort", getProxyPort());
		}
		// An empty user is what ProxyPrompt stores when no user is entered, and it is treated as
		// having no credentials.
		if (getProxyUser() != null && !getProxyUser().equals("")) {
			System.setProperty(HTTP_PROXY_USER, getProxyUser());
			System.setProperty("https.proxyUser", getProxyUser());

			if (getProxyPassword() != null) {
				System.setProperty(HTTP_PROXY_PASSWORD, getProxyPassword());
				System.setProperty("https.proxyPassword", getProxyPassword());
			}

			if (getProxyDomain() != null) {
				System.setProperty(HTTP_PROXY_DOMAIN, getProxyDomain());
				System.setProperty("https.proxyDomain", getProxyDomain());
			}

			// we set the default authenticator so that we can use username and
			// password information
			Authenticator.setDefault(new Authenticator() {

				// User and password are read from the preferences at each authentication request,
				// not captured when the Authenticator is installed.
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(getProxyUser(),
							getProxyPassword().toCharArray());
				}
			});
		}

		// check if the trustAll value is set.
		if (getTrustAll()) {
			// Set only when true; a stored false does not clear an earlier "true".
			System.setProperty("trustAll", "true");
		}
	}
}
