/*
 * Handler that flattens an object into a map and rebuilds an object from such a map.
 */
package com.selveria.c3d.core.type;

import java.util.Map;

public interface ITypeVariable extends ITypeObject {

  public Map getContentMap(Object object);

  public Object getObjectValue(Map content);

}
