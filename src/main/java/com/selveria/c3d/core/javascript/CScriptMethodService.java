/*
 * Lists all methods or only free methods, looks one up by name, and tests whether an execution
 * result counts as cancelled.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptMethodService {

	public abstract CScriptMethod[] getAllMethods();

	public abstract CScriptMethod getMethod(String methodName);

	public abstract CScriptMethod[] getAllFreeMethods();

	public abstract boolean isMethodCancelled(Object result);
}
