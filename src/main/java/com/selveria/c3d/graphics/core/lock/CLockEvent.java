/*
 * Lock notification that pairs a type code with the affected CObject and is delivered to
 * ILockListener.lockChanged. It has no setters.
 */
package com.selveria.c3d.graphics.core.lock;

import com.selveria.c3d.core.geometry.CObject;

public class CLockEvent {
   private int type;
   public static final int LOCK_ACTIVATED = 1;
   public static final int LOCK_DEACTIVATED = 2;
   public static final int LOCK_CHANGED = 3;
   private CObject eventObject;

   /**
    * Neither argument is checked, so the object may be null and the type may be any int.
    */
   public CLockEvent(int type, CObject object) {
      this.type = type;
      this.eventObject = object;
   }

   public int getType() {
      return this.type;
   }

   public CObject getEventObject() {
      return this.eventObject;
   }
}
