package cct.lucas.client.error;

/**
 * Unchecked exception for registering a REST service under an id that is already registered. Each
 * constructor forwards its arguments unchanged to RuntimeException.
 */
public class RestServiceAlreadyRegisteredError  extends RuntimeException {

	private static final long serialVersionUID = 2601588262125046194L;

	public RestServiceAlreadyRegisteredError() {
		super();
	}

	public RestServiceAlreadyRegisteredError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RestServiceAlreadyRegisteredError(String message, Throwable cause) {
		super(message, cause);
	}

	public RestServiceAlreadyRegisteredError(String message) {
		super(message);
	}

	public RestServiceAlreadyRegisteredError(Throwable cause) {
		super(cause);
	}
}
