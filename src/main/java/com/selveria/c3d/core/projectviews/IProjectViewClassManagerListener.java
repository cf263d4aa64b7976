package com.selveria.c3d.core.projectviews;

/**
 * Ueber das Interface werden aufgetretene Events vom IProjectViewClassManager
 * weitergeliefert...
 * 
 * 
 */
public interface IProjectViewClassManagerListener {

    /**
     * Hier wird der fuer alle Events, die der IProjectViewClassManager
     * geworfen hat, eine Funktion bereitgestellt...
     *
     * @param clsViewsManagerEvent - ViewsManagerEvent...
     */
    void projectViewClassEventFired(CProjectViewClassManagerEvent
            clsViewsManagerEvent);

}
