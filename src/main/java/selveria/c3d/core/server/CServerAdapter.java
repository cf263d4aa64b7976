/*
 * Stores a server type's display name, driver and base URL, and builds connection URLs from that
 * base.
 */
package selveria.c3d.core.server;

public class CServerAdapter {

	public CServerAdapter( String displayName, String driver, String baseUrl ) {
		this.display = displayName;
		this.driver = driver;
		this.url = baseUrl;
	}
	public String getDisplay() {
		return this.display;
	}
	public String getDriver() {
		return this.driver;
	}
	public String getURL( String serverAddress, String serverPort ) {
		return this.url + serverAddress + ":" + serverPort;
	}	
	private String display;
	private String driver;
	private String url;
}
