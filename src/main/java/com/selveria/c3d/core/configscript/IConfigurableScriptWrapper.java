/*
 * Gives access to one wrapped object through a single getter.
 */
package com.selveria.c3d.core.configscript;

public interface IConfigurableScriptWrapper {
  Object getObject();
}
