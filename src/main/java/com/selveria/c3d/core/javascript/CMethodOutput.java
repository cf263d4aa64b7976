/*
 * Pairs a script method with a cancelled flag; both are set once by the constructor and only read
 * afterwards.
 */
package com.selveria.c3d.core.javascript;

public class CMethodOutput {

	private CScriptMethod method;

	private boolean isCancelled;

	public CMethodOutput(CScriptMethod method, boolean isCancelled) {
		this.method = method;
		this.isCancelled = isCancelled;
	}

	public CScriptMethod getMethod() {
		return method;
	}

	public boolean isCancelled() {
		return isCancelled;
	}
}
