/*
 * Holds one log entry, either a text or an exception, plus an integer type code; each constructor
 * sets only one of the two and leaves the other null.
 */
package com.selveria.c3d.core.log;

public class CLogEvent {

	String log;
	Exception exception;
	int type;
	
	public CLogEvent(String log, int type) {
		setLog(log);
		this.type = type;
	}
	
	public CLogEvent(Exception exception, int type) {
		setException(exception);
		this.type = type;
	}
	
	private void setLog(String log) {
		this.log = log;
	}

	public int getType() {
		return type;
	}
	
	public String getLog() {
		return log;
	}
	
	private void setException(Exception exception) {
		this.exception = exception;
	}
	
	public Exception getException() {
		return exception;
	}

	/**
	 * Falls back to the exception's message, which can itself be null.
	 */
	public String getString() {
		if(log != null) {
			return log;
		} else if(exception != null) {
			return exception.getMessage();
		}
		return null;
	}
	
}
