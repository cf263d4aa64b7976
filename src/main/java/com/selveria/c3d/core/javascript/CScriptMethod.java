/*
 * Declares a named script method with caption, description, snippet and linked class. The method
 * can be enabled or disabled and run either directly or threaded.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptMethod {

	public abstract String getCaption();

	public abstract String getName();

	public abstract CScriptSnippet getSnippet();

	public abstract String getDescription();

	public abstract CScriptClass getLinkedClass();

	public abstract void setEnabled(boolean value);

	public abstract Object execute(Object[] params);

	public abstract Object executeThreaded(Object[] params);

	/**
	 * The allParams variants take an Object[][] in place of a single Object[] parameter list.
	 */
	public abstract Object allParamsExecuteThreaded(Object[][] params);

	public abstract Object allParamsExecute(Object[][] params);

	/**
	 * No-argument forms of execute and executeThreaded sit beside the parameterised ones.
	 */
	public abstract Object execute();

	public abstract Object executeThreaded();
}
