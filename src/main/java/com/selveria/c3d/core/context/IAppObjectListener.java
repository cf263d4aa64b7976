/*
 * Callback receiving each CAppObjectEvent that a source fires to its listeners.
 */
package com.selveria.c3d.core.context;

/**
 * Listener interface
 * 
 */
public interface IAppObjectListener {

  void appObjectEventFired(CAppObjectEvent evt);

}
