package com.selveria.c3d.core.exception;

/**
 * Listener that will receive exceptions from manager
 *
 */
public interface IExceptionManagerListener {
	/**
	 * Receive and exception and manage that
	 * The listener may ignore the exception or throw another exception with this as previous one
	 * In last case it must checked if it is a CException "is" instance and add the previous exception to obtain more expressive error messages and exception logging
	 * @param exception exception
	 * @return if the listener handle the exception (did or refused, or returns false if not handle the exception
	 */
	public boolean exceptionThrown(Exception exception);
}
