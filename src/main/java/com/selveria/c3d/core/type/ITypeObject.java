/*
 * Base handler contract that tests whether an object is handled and reports its class and type
 * name.
 */
package com.selveria.c3d.core.type;

public interface ITypeObject {

  public boolean canHandleObject(Object object);

  public Class getObjectClass();

  public String getObjectTypeName();

}
