/*
 * Unchecked exception for a failure while setting up or using TLS.
 */
package cct.lucas.client.error;

public class LucasSSLException extends RuntimeException {

	private static final long serialVersionUID = -1482310177031012428L;

	public LucasSSLException(String message, Throwable cause) {
		super(message, cause);
	}
}
