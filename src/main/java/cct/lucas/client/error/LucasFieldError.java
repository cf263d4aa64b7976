package cct.lucas.client.error;

/**
 * One validation error tied to a named field. It holds message codes, message arguments and a raw
 * message, plus a translated message that can be replaced later. LucasRestError prints the field,
 * the first code and both messages.
 */
public class LucasFieldError {
	private final String field;
	private final String[] messageCodes;
	private final Object[] messageArgs;
	private final String message;

	/**
	 * Only mutable field, so a translation can be filled in after the error is built.
	 */
	private String translatedMessage;

	public LucasFieldError(String field, String[] codes, Object[] messageArgs, String message, String translatedMessage) {
		this.field = field;
		// The arrays are cloned so later edits to the caller's arrays do not reach this object,
		// and a null array stays null.
		this.messageCodes = (codes == null) ? null : codes.clone();
		this.messageArgs = (messageArgs != null ? messageArgs.clone() : null);
		this.message = message;
		this.translatedMessage = translatedMessage;
	}

	public String getTranslatedMessage() {
		return translatedMessage;
	}

	public void setTranslatedMessage(String translatedMessage) {
		this.translatedMessage = translatedMessage;
	}

	public String getField() {
		return field;
	}

	public String[] getMessageCodes() {
		return messageCodes;
	}

	public Object[] getMessageArgs() {
		return messageArgs;
	}

	public String getMessage() {
		return message;
	}
}
