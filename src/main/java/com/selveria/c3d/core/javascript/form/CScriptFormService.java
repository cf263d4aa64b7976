/*
 * Declares abstract form runs taking a name string and a two-dimensional parameter array.
 */
package com.selveria.c3d.core.javascript.form;

public abstract class CScriptFormService {

	public abstract void runForm(String uar, Object[][] params);

	public abstract void runForm(String uar, Object[][] params, boolean waitForEndOfExecution);
}
