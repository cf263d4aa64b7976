/*
 * Read-only cloud connection settings, including a port kept as text.
 */
package selveria.c3d.cloud.common.client.connection.base;

public interface ICloudConnection {

	String getHost();

	String getPort();

	String getCloudApplicationPath();

	boolean isSecure();

	boolean isCloudEnabled();
}
