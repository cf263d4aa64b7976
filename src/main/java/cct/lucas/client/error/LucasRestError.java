/*
 * Unchecked exception for a REST failure whose body parsed as LucasErrorInfo, carrying that info
 * and the HTTP status. Its getMessage expands the base message into a multi-line report built from
 * the info.
 */
package cct.lucas.client.error;

public class LucasRestError extends RuntimeException {
	private static final long serialVersionUID = -2819746345334371153L;
	private LucasErrorInfo errorInfo;
	private int status;

	public LucasRestError(LucasErrorInfo errorInfo, int status, Throwable throwable) {
		// errorInfo must be non-null here, because its message becomes the base exception message.
		super(errorInfo.getErrorMessage(), throwable);
		this.errorInfo = errorInfo;
		this.status = status;
	}

	public LucasErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(LucasErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String getMessage() {
		// With base message "Bad input" and status 422, the report starts "Bad input Error code:
		// 422".
		StringBuilder builder = new StringBuilder(super.getMessage() + " Error code: " + this.status);
		if (errorInfo != null) {
			builder.append("\n\tError id: " + errorInfo.getErrorId());
			// If the reply has field errors, one block is printed per field. Otherwise the
			// top-level code, message and translation are printed, and null entries appear as the
			// text "null".
			if (errorInfo.getFieldErrors() != null) {
				for (LucasFieldError fieldErr : errorInfo.getFieldErrors()) {
					if (fieldErr != null) {
						builder.append("\n\tError on field: " + fieldErr.getField());
						// Only the first message code is shown, and only when the array is
						// non-empty.
						if (fieldErr.getMessageCodes() != null && fieldErr.getMessageCodes().length > 0) {
							builder.append(" - " + fieldErr.getMessageCodes()[0]);
						}
						builder.append("\n\t" + fieldErr.getMessage());
						builder.append("\n\t" + fieldErr.getTranslatedMessage());
					}
				}
			} else {
				builder.append("\n\t" + errorInfo.getErrorCode());
				builder.append("\n\t" + errorInfo.getErrorMessage());
				builder.append("\n\t" + errorInfo.getTranslatedMessage());
			}
		}
		return builder.append("\n").toString();
	}
}
