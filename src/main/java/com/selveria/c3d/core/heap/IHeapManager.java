/*
 * Declares the heap manager: it registers heap objects, sets and removes named variables, notifies
 * listeners and can be reset. It finds the heap object for a value or a class, returns list and
 * constant heap objects separately, and lists instances, optionally including subclasses.
 */
package com.selveria.c3d.core.heap;

import java.util.List;
import java.util.Map;

/**
 * This is the interface to be implemented by the heap manager.
 */
public interface IHeapManager {

	public static final String ID = "HEAP_MANAGER";
	
	public void registerHeapObject(IHeapObject pHeapObject);

	public IHeapObject[] getHeapObjects();

	public void setVariable(String pVariableName, Object pVariableValue);
	
	public void removeVariable(String pVariableName);

	public void reset();	
	
	public void addHeapManagerListener(IHeapManagerListener pListener);
	
	public void removeHeapManagerListener(IHeapManagerListener pListener);

	public IHeapObject getHeapObjectFor(Object pValue);

	public IHeapObject getHeapObjectFor(Class pClass);
	
	public Map getVariablesMap();
	
	public IHeapListObject[] getHeapListObjects();

	public IHeapConstantObject[] getHeapConstantObjects();
	
	public List getListInstances(IHeapListObject pHeapListObject, boolean pAlsoSubClasses);
}
