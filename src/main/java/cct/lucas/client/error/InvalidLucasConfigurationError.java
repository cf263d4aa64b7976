/*
 * Unchecked exception for a bad client configuration, so callers need not declare it. Each
 * constructor passes its arguments unchanged to the matching RuntimeException constructor.
 */
package cct.lucas.client.error;

public class InvalidLucasConfigurationError extends RuntimeException {

	private static final long serialVersionUID = 2601588262125046194L;

	public InvalidLucasConfigurationError() {
		super();
	}
	/**
	 * Lets the thrower turn off suppressed-exception recording or stack-trace capture.
	 */
	public InvalidLucasConfigurationError(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	public InvalidLucasConfigurationError(String message, Throwable cause) {
		super(message, cause);
	}
	public InvalidLucasConfigurationError(String message) {
		super(message);
	}
	public InvalidLucasConfigurationError(Throwable cause) {
		super(cause);
	}
}
