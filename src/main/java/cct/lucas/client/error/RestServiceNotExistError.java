package cct.lucas.client.error;

/**
 * Unchecked exception for a REST service id that is not registered. Every constructor just
 * forwards its arguments to the RuntimeException constructor.
 */
public class RestServiceNotExistError  extends RuntimeException {

	private static final long serialVersionUID = 2601588262125046194L;

	public RestServiceNotExistError() {
		super();
	}

	public RestServiceNotExistError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RestServiceNotExistError(String message, Throwable cause) {
		super(message, cause);
	}

	public RestServiceNotExistError(String message) {
		super(message);
	}

	public RestServiceNotExistError(Throwable cause) {
		super(cause);
	}
}
