/*
 * Unchecked exception about a REST API that is not valid. Its five constructors only forward their
 * arguments to the matching RuntimeException constructors.
 */
package cct.lucas.client.error;

public class InvalidRestApiError extends RuntimeException {

	private static final long serialVersionUID = 2601588262125046194L;

	public InvalidRestApiError() {
		super();
	}

	public InvalidRestApiError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidRestApiError(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRestApiError(String message) {
		super(message);
	}

	public InvalidRestApiError(Throwable cause) {
		super(cause);
	}
}
