package cct.lucas.client.error;

/**
 * Authentication failure with the HTTP status it came with. The screens match the message text,
 * which reads "Status: <status> Error: <message>".
 */
public class LucasAuthenticationError extends RuntimeException {

	private static final long serialVersionUID = 4512790186371547329L;
	private int status;

	public LucasAuthenticationError(String message, int status, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return "Status: " + status + " Error: " + super.getMessage();
	}
}
