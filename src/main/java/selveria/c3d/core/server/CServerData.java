/*
 * Holds one server connection entry as a plain bean: name, address, port, user, password and
 * catalog, with a no-argument constructor and setters for each field.
 */
package selveria.c3d.core.server;

import selveria.c3d.core.common.utils.encrypter.Base64;

import java.nio.charset.StandardCharsets;

public class CServerData {
	/**
	 * Marks a stored password that getPassword Base64-decodes before returning it.
	 */
	public static final String PASSWORD_ENCRYPTION_PREFIX = "ENC-";

	public CServerData() {
	}

	public CServerData( String serverName, String serverAddress, String serverPort, String user, String password,
						String driver ) {
		this.serverName = serverName;
		this.user = user;
		this.password = password;
		// Stores the driver argument as the catalog, so getCatalog returns what callers passed as
		// driver.
		this.catalog = driver;
		this.port = serverPort;
		this.serverAddress = serverAddress;
	}

	public void setServerName( String serverName ) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setUser( String user ) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	/**
	 * Strips the prefix and decodes the rest as Base64 into UTF-8 text, but only when the value
	 * starts with the prefix. Other values, and null, come back unchanged. The setter stores
	 * whatever it is given, so the stored form stays encoded.
	 */
	public String getPassword() {
		if ( this.password != null && this.password.startsWith( PASSWORD_ENCRYPTION_PREFIX ) ) {
			String encoded = this.password.substring( PASSWORD_ENCRYPTION_PREFIX.length() );
			byte decodedBytes[] = Base64.getDecoder().decode( encoded.getBytes() );
			return new String( decodedBytes, StandardCharsets.UTF_8 );
		}
		return this.password;
	}

	public void setCatalog( String catalog ) {
		this.catalog = catalog;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setPort( String port ) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	public void setServerAddress( String serverAddress ) {
		this.serverAddress = serverAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	private String serverName;

	private String user;

	private String password;

	private String catalog;

	private String port;

	private String serverAddress;
}
