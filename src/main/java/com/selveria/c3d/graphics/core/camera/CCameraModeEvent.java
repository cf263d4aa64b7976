/*
 * Carries a camera projection mode change to listeners as an int code, ORTHO or PERSPECTIVE.
 */
package com.selveria.c3d.graphics.core.camera;

public class CCameraModeEvent {
   public static final int ORTHO = 0;
   public static final int PERSPECTIVE = 1;
   /**
    * The constructor does not check this value, so any int is stored.
    */
   int type;

   public CCameraModeEvent(int type) {
      this.type = type;
   }

   public int getEventType() {
      return this.type;
   }
}
