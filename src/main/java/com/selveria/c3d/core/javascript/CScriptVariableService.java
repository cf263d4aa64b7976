/*
 * Declares one operation that updates a named variable to an Object value.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptVariableService {

	public abstract void updateVariable(String variableName, Object value);

}
