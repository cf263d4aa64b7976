/*
 * Pairs a name string with an arbitrary object, exposed through two getters.
 */
package com.selveria.c3d.core.type;

public interface ITypeInstance {
  public String getName();

  public Object getObject();

}
