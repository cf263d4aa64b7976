/*
 * Contract for locking one CComponent, returned by getLockedComponent. It also switches the lock
 * on and off and manages ILockListener registrations.
 */
package com.selveria.c3d.graphics.core.lock;

import com.selveria.c3d.core.geometry.CComponent;

public interface ILockManager {
   String ID = "LOCK_MANAGER";

   void lockComponent(CComponent component);

   void lockComponent(CComponent component, boolean notify);

   /**
    * The shorter overloads leave out the notify flag, or both the notify and activate flags.
    */
   void lockComponent(CComponent component, boolean notify, boolean activate);

   boolean isLockActivated();

   void addLockListener(ILockListener listener);

   void removeLockListener(ILockListener listener);

   CComponent getLockedComponent();

   void activateLock();

   void desactivateLock();
}
