package com.selveria.c3d.core.context;

/**
 * This interface can be implemented directly by application
 * objects or exposed as an inner class of this IAppObject
 */
public interface IContextObject {

  /**
   * Returns the object this entry exposes, either the implementer itself or an object reached
   * through an inner class.
   */
  public Object getObject();

}
