package com.selveria.c3d.core.classview;

import com.selveria.c3d.core.exception.CException;

/**
 * Represents an exception that occurs through a class view manager operation.
 */
public class CClassViewManagerException extends CException {

  /**
   * Only a no-argument constructor is offered, so this class adds no message or cause.
   */
  public CClassViewManagerException() {
    super();
  }
}
