/*
 * Declares an object that is told of named variables being added and removed, and exposes its type
 * object.
 */
package com.selveria.c3d.core.heap;

import com.selveria.c3d.core.type.ITypeObject;

public interface IHeapObject 
{
	public void addVariable(String pVariableName, Object pVariableValue);
	
	public void removeVariable(String pVariableName, Object pVariableValue);
	
	public ITypeObject getTypeObject();
}
