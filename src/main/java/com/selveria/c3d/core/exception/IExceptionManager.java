package com.selveria.c3d.core.exception;

/**
 * Interface for exception managers that handle and show the exceptions in the information application area
 *
 */
public interface IExceptionManager {
	/**
	 * The two-argument add decides whether a listener is called ahead of others when it has higher
	 * priority. Listeners report through their boolean result whether they handled the exception.
	 */
	public static final String ID = "EXCEPTION_MANAGER";

	/**
	 * Handle and show an exception
	 * @param exception the exception to be showed
	 */
	public void throwException(Exception exception);
	
	/**
	 * Add an exception manager listener
	 * @param listener listener
	 */
	public void addExceptionManagerListener(IExceptionManagerListener listener);
	
	/**
	 * Add an exception manager listener specifying the priority (first called to true if it is higher priority than default
	 * Lesser priority handlers will refused exception throwed by high priority handler exceptions
	 * @param listener listener
	 * @param firstIfHigherOnRequired the handler will be called first when is higher priority (false as high priority is more general as file system storage, and so it will be second)
	 */
	public void addExceptionManagerListener(IExceptionManagerListener listener, boolean firstIfHigherOnRequired);
	
	/**
	 * Remove an exception manager listener
	 * @param listener listener
	 */
	public void removeExceptionManagerListener(IExceptionManagerListener listener);
}
