/*
 * Declares the key names for proxy settings and the operations to set, clear, save and read them.
 * Reads come back as a CProxyData.
 */
package selveria.c3d.core.proxy.base;

import selveria.c3d.core.proxy.CProxyData;

public interface IProxyManager {

	String ID = "PROXY_MANAGER";
	
	String NO_PROXY = "NO_PROXY";
	String PROXY_HOST = "PROXY_HOST";
	String PROXY_PORT = "PROXY_PORT";
	String PROXY_USER = "PROXY_USER";
	String PROXY_PASS = "PROXY_PASS";
	String NONPROXY_HOSTS = "NONPROXY_HOSTS";

	String PROXY_REQUIRES_AUTH = "PROXY_REQUIRES_AUTH";
	
	public void clearProxySettings();
	public void setProxy(String host, String port, String nonProxyHosts);
	public void setProxy(String host, String port, String user, String pass, String nonProxyHosts);

	public void saveProxySettings(boolean noProxy, String host, String port, String user, String pass, String nonProxyHosts);

	public CProxyData getProxySettings();

}
