/*
 * Contract for a sink that accepts single log messages, registered under ID.
 */
package selveria.c3d.cloud.common.client.connection.log.base;

public interface ICloudLogWriter {
	
	public static final String ID = "CLOUD_LOG_WRITER";

	public void write(String logMessage);
}
