package com.selveria.c3d.core.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class CException extends Exception {
	protected Exception previousException;
	/**
	 * -1 means no id was set through setID.
	 */
	protected int id = -1;
	/**
	 * Kept apart from Throwable's message: getMessage returns this field, so setMessage changes
	 * what toString and printed stack traces show.
	 */
	protected String message = null;
	protected String messageDetail = null;	
	/**
	 * Starts with capacity 10 and grows by 5, so the 11th parameter raises capacity to 15.
	 */
	protected Vector parameters = new Vector(10, 5);
	
	// UI dependent
	protected String exceptionIcon = "erroricon";
	protected int logTag = 3;
	protected String title = "Exception";
	protected boolean shown = false;

	public CException() {
		super();
	}
	
	public CException(String message) {
		super();
		setMessage(message);
	}

	/**
	 * The message goes both to Throwable and to the local field, so both views agree.
	 */
	public CException(String message, Throwable cause) {
		super(message, cause);
		setMessage(message);
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setID(int id) {
		this.id = id;
	}
	
	public int getID() {
		return id;
	}

	/**
	 * Overwrites icon, log tag, title and shown with the previous CException's values. Call this
	 * before setting those fields, or the settings are lost.
	 */
	public void setPreviousException(Exception previousException) {
		this.previousException = previousException;
		if (previousException instanceof CException && previousException != null) {
			CException clmException = (CException)previousException;
			setExceptionIcon(clmException.getExceptionIcon());
			setLogTag(clmException.getLogTag());
			setTitle(clmException.getTitle());
			setShown(clmException.isShown());
		}
	}
	
	public Exception getPreviousException() {
		return previousException;
	}
	
	/**
	 * Gets the exceptionIcon.
	 * @return Returns a String
	 */
	public String getExceptionIcon() {
		return exceptionIcon;
	}
	
	/**
	 * Sets the exceptionIcon.
	 * @param exceptionIcon The exceptionIcon to set
	 */
	public void setExceptionIcon(String exceptionIcon) {
		this.exceptionIcon = exceptionIcon;
	}
	
	/**
	 * Gets the logTag.
	 * @return Returns a int
	 */
	public int getLogTag() {
		return logTag;
	}
	
	/**
	 * Sets the logTag.
	 * @param logTag The logTag to set
	 */
	public void setLogTag(int logTag) {
		this.logTag = logTag;
	}
	
	/**
	 * Gets the title.
	 * @return Returns a String
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Sets the title.
	 * @param title The title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
		
	/**
	 * Gets the shown.
	 * @return Returns a boolean
	 */
	public boolean isShown() {
		return shown;
	}
	
	/**
	 * Sets the shown.
	 * @param shown The shown to set
	 */
	public void setShown(boolean shown) {
		this.shown = shown;
	}
	
	/**
	 * Appended in call order; duplicates and null are kept.
	 */
	public void addParameter(Object param) {
		parameters.addElement(param);
	}
	
	/**
	 * Returns the live Vector, so changes by callers affect this exception.
	 */
	public Vector getParameters() {
		return parameters;
	}
	
	/**
	 * Uses printStackTrace(PrintWriter), so this trace comes first and the previous exception's
	 * trace follows. Close failures are ignored because the text is already captured.
	 */
	public String getStackString() {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		printStackTrace(writer);
		String result = stringWriter.toString();
		try {
			stringWriter.close();
			writer.close();
		} catch (Exception excepp) {
			//ignore
		}			
		return result;
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace() {
		// Unlike the writer and stream overloads, this prints the previous exception first, to
		// System.err, and this one after it.
		PrintWriter pw = new PrintWriter(System.err);
		Exception previousException = this.previousException;
		if (previousException != null) {
			previousException.printStackTrace(pw);
			pw.flush();
		}
		super.printStackTrace(System.err);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		Exception previousException = this.previousException;
		if (previousException != null)
			previousException.printStackTrace(pw);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		Exception previousException = this.previousException;
		if (previousException != null)
			previousException.printStackTrace(ps);
	}

	/**
	 * Set the detailed message for end user
	 * @param message message detaile for end user
	 */
	public void setMessageDetail(String message) {
		messageDetail = message;
	}

	/**
	 * Gets the detailed message for end user
	 * @return the detailed message for end user
	 */
	public String getMessageDetail() {
		return messageDetail;
	}
	
	/**
	 * Get further information about this exception
	 * @return further information for this exception
	 */
	public String getDetailMessage()
	{
		return getDetailMessage(false);
	}
	
	/**
	 * Get further information about this exception
	 * *
	 * @param includesPreviousExceptions include messages for previous exceptions (following {@link getPreviousException}
	 * @return further information for this exception
	 */
	public String getDetailMessage(boolean includesPreviousExceptions)
	{
		StringBuffer messageBuffer = new StringBuffer("");
		if (message != null)
		{
			messageBuffer.append(message);
		}
		
		// needed for complex exeptions like caused by a batch parser
		if (includesPreviousExceptions && previousException != null)
			{
				if ( messageBuffer.length()>0 )
			    	messageBuffer.append("\n");
			    for ( Exception exception=previousException; exception!=null; )
			    {
			    	if ( exception instanceof CException)
			    	{
			    		CException clmException=(CException)exception;
			    		messageBuffer.append(clmException.getMessage());
			    		messageBuffer.append("\n");
			    		exception=clmException.getPreviousException();
			    	}
			    	else
			    	{
			    		exception=null;
			    	}			     
			    }
			}
		return messageBuffer.toString();
	}
	
	/**
	 * Get the title for the exception
	 * @return title for the exception
	 */
	public String getExceptionTitle()
	{
	    // Shares the title field with getTitle and setTitle.
	    return title;
	 }

	/**
	 * Set the title for the exception
	 * @param title title for the exception
	 */
	public void setExceptionTitle(String title)
	{
	    this.title=title;
	}

	
}
