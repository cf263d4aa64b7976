package com.selveria.c3d.core.kernel;

/**
 A listener interface which tracks the DB modification events within the Kernel.
 */
public interface IObjectEngineListener
{
    /**
     * Returns void and declares no exception, so a listener cannot veto or abort the change it is
     * told about.
     */
    public void objectEngineFired(CObjectEngineEvent event);
}
