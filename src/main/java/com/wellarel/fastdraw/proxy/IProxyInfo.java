package com.wellarel.fastdraw.proxy;

/**
 * Interface that describes the properties required for setting up a proxy. The
 * information can be injected into the system properties.
 */
public interface IProxyInfo {

	public void setProxyHost(String value);

	public void setProxyPort(String value);

	public void setProxyUser(String value);

	public void setProxyPassword(String value);

	public void setProxyDomain(String value);

	public void setTrustAll(boolean value);

	public String getProxyHost();

	public String getProxyPort();

	public String getProxyUser();

	public String getProxyPassword();

	public String getProxyDomain();

	public boolean getTrustAll();

	public boolean getConnectedOnce();

	public void setConnectedOnce();

	public void save();

	public void delete();

	public void applyProxySettings();
}
