package com.selveria.c3d.core.kernel;

/**
 * The ILoaderListener interface is the listener used to register an action to be performed 
 * when a CLoaderEvent is fired.
 */
public interface ILoaderListener {
     /**
      * The event's progress is an unchecked int. Listeners should not assume it stays in a fixed
      * range.
      */
     public void loaderEventFired(final CLoaderEvent event);
}
