/*
 * Notice passed to class view manager listeners, pairing a type code, read through getEventType,
 * with the class view concerned; only the reset flag changes after construction.
 */
package com.selveria.c3d.core.classview;

/**
 * The event object containing information regarding class view manager events
 */
public class CClassViewManagerEvent {

  /**
   * Values 0 to 3 match CClassRelationManagerEvent's codes, so a bare int does not tell the two
   * apart.
   */
  public static final int CLASS_VIEW_ADDED = 0;
  public static final int CLASS_VIEW_CHANGED = 1;
  public static final int CLASS_VIEW_REMOVED = 2;
  public static final int CLASS_VIEW_SECURITY = 3;

  private boolean isReset = false;

  private int eventType;
  private CClassView classView;

  public CClassViewManagerEvent(int eventType, CClassView classView) {
    this.eventType = eventType;
    this.classView = classView;
  }

  public int getEventType() {
    return eventType;
  }

  public CClassView getClassView() {
    return classView;
  }

  public boolean isReset() {
    return isReset;
  }

  public void setReset(boolean reset) {
    isReset = reset;
  }
}
