package selveria.c3d.core.proxy;

/**
 * The saved proxy settings: whether no proxy is used, the proxy host, port, user and password,
 * and the hosts reached without it.
 */
public class CProxyData {

	private boolean noProxy;
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String nonProxyHosts;

	public CProxyData() {
	}

	public CProxyData(boolean noProxy, String proxyHost, String proxyPort, String proxyUser, String proxyPassword,
			String nonProxyHosts) {
		this.noProxy = noProxy;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.nonProxyHosts = nonProxyHosts;
	}

	public boolean isNoProxy() {
		return noProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}
}
