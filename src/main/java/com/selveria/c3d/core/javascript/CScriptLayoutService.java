/*
 * Declares one operation, setToFront, which takes a view name string.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptLayoutService {
	public abstract void setToFront(String cspView);

}
