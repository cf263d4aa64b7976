package com.selveria.c3d.core.exception;

/**
 * Interface for handling a list of exception captured in operations that then pack is resolved in a unique message exception
 *
 */
public interface IExceptionBagListManager {
	/**
	 * handleException and endHandling both declare Exception, so callers must be ready for a throw
	 * while exceptions are still being collected as well as at the end.
	 */
	public static final String ID = "EXCEPTION_BAG_LIST_MANAGER";
	
	
	/**
	 * Clear exceptions in bag list
	 */
	public void clearExceptions();
	
	/**
	 * Handle an exception in an operation
	 * @param exc exception
	 * @param message message excpetion
	 */
	public void handleException(Exception exc, String message) throws Exception;
	
	/**
	 * Start handling of exceptions
	 */
	public void startHandling();
	
	/**
	 * Has exceptions
	 * @return if has exceptions
	 */
	public boolean hasExceptions();
	
	/**
	 * End handling exceptions throwing an exceptions
	 * @param message message of throwed exception
	 */
	public void endHandling(String message) throws Exception;
}
