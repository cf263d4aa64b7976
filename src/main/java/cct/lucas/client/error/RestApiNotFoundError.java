package cct.lucas.client.error;

/**
 * Unchecked exception for a REST API that cannot be found. Each constructor forwards to the
 * matching RuntimeException constructor.
 */
public class RestApiNotFoundError extends RuntimeException {

	private static final long serialVersionUID = 2601588262125046194L;

	public RestApiNotFoundError() {
		super();
	}

	public RestApiNotFoundError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RestApiNotFoundError(String message, Throwable cause) {
		super(message, cause);
	}

	public RestApiNotFoundError(String message) {
		super(message);
	}

	public RestApiNotFoundError(Throwable cause) {
		super(cause);
	}
}
