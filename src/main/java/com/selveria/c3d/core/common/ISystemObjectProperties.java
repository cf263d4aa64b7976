/*
 * Holds one constant, the property name _order; interface fields are implicitly public and static.
 */
package com.selveria.c3d.core.common;

public interface ISystemObjectProperties {

  final static String OBJECT_DEFAULT_ORDER = "_order";
  
}
