/*
 * Holds one error reply from the server: request URL, error id, code, raw and translated message,
 * and per-field errors. LucasClientErrorHandler fills it by reading a response body as this type,
 * and LucasRestError reads it to build its message. Each field is set once in the constructor, and
 * the field-error list is stored as the reference passed in.
 */
package cct.lucas.client.error;

import java.util.List;

public class LucasErrorInfo {

	private final String url;
	private final String errorId;
	private final String errorCode;
	private final String errorMessage;
	private final String translatedMessage;
	private final List<LucasFieldError> fieldErrors;

	public LucasErrorInfo(String url, String errorId, String errorCode, String errorMessage, String translatedMessage, List<LucasFieldError> fieldErrors) {
		super();
		this.url = url;
		this.errorId = errorId;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.translatedMessage = translatedMessage;
		this.fieldErrors = fieldErrors;
	}

	public String getUrl() {
		return url;
	}

	public String getErrorId() {
		return errorId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getTranslatedMessage() {
		return translatedMessage;
	}

	public List<LucasFieldError> getFieldErrors() {
		return fieldErrors;
	}
}
