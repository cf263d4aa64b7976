/*
 * Declares a service with a show action and an accessor returning an IContextManager.
 */
package com.selveria.c3d.core.projectsession;

import com.selveria.c3d.core.context.IContextManager;

public interface IProjectSession {
	public final static String ID = "PROJECT_SESSION";
	
	public void show();
	public IContextManager getProjectSession();
	
}
