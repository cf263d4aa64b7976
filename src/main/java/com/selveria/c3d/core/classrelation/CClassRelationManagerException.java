package com.selveria.c3d.core.classrelation;

import com.selveria.c3d.core.exception.CException;

/**
 * Represents an exception that occurs through a class relation manager operation.
 */
public class CClassRelationManagerException extends CException {

  /**
   * Only a no-argument constructor is offered, so this class adds no message or cause.
   */
  public CClassRelationManagerException() {
    super();
  }
}
