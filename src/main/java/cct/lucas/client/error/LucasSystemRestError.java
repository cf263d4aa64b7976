package cct.lucas.client.error;

/**
 * REST failure whose body could not be read as a LucasErrorInfo; keeps the raw body and status.
 */
public class LucasSystemRestError extends RuntimeException {

	private static final long serialVersionUID = -7283011693741106574L;
	private int status;

	public LucasSystemRestError(String message, int status, Throwable cause) {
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
