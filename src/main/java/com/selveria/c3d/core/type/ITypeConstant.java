/*
 * Extends ITypeObject with named-constant lookup and conversion of an object to text.
 */
package com.selveria.c3d.core.type;

public interface ITypeConstant extends ITypeObject {

  public Object getConstant(String constantName);

  public String getText(Object text);

}
