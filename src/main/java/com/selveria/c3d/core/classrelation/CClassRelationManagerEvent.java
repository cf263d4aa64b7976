/*
 * Notice passed to class relation manager listeners, pairing a type code with the relation
 * concerned; only the reset flag can change after construction.
 */
package com.selveria.c3d.core.classrelation;

/**
 * The event object containing information regarding class relation manager events
 */
public class CClassRelationManagerEvent {

  public static final int CLASS_RELATION_ADDED = 0;
  public static final int CLASS_RELATION_CHANGED = 1;
  public static final int CLASS_RELATION_REMOVED = 2;
  public static final int CLASS_RELATION_SECURITY = 3;

  /**
   * False unless setReset is called, since the constructor does not take it.
   */
  private boolean isReset = false;

  private int type;
  private CClassRelation classRelation;

  public CClassRelationManagerEvent(int type, CClassRelation classRelation) {
    this.type = type;
    this.classRelation = classRelation;
  }

  public int getType() {
    return type;
  }

  public CClassRelation getClassRelation() {
    return classRelation;
  }

  public boolean isReset() {
    return isReset;
  }

  public void setReset(boolean reset) {
    isReset = reset;
  }
}
