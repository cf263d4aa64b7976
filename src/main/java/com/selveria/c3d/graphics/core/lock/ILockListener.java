/*
 * Callback whose one method receives a CLockEvent.
 */
package com.selveria.c3d.graphics.core.lock;

public interface ILockListener {
   void lockChanged(CLockEvent event);
}
