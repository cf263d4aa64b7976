package com.selveria.c3d.core.session;

import com.selveria.c3d.core.context.IContextManager;

public interface IContextLauncher {
    public static final String ID = "CONTEXTLAUNCHER";

    /**
    * Launches the context.
    *
    * @exception   Exception   If the launch fails.
    */
    public void launchContext() throws Exception;

    /**
     * The context manager that launchContext started, read once the launch has completed.
     */
    public IContextManager getLaunchedContext();
}
