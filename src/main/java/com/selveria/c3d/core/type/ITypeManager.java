/*
 * Registry of ITypeObject handlers, iterable after registration, which also converts objects to
 * and from strings and gives a display string per object.
 */
package com.selveria.c3d.core.type;

import java.util.Iterator;

public interface ITypeManager{
  public static final String ID="TYPE_MANAGER";
  public String marshall(Object object);
  public Object unmarshall(String xml);
  public void registerTypeObject(ITypeObject typeObject);
  public Iterator<ITypeObject> getTypeObjects();
  public String getTypeObjectDisplay(Object object);
}
