/*
 * Callback interface through which CLogEvent objects reach a registered listener.
 */
package com.selveria.c3d.core.log;

public interface ILogListener {

	public void logInvoked(CLogEvent event);
	
}
