package com.selveria.c3d.core.javascript;

import com.selveria.c3d.core.javascript.ibox.CScriptIBoxService;

/**
 * Abstraction layer giving scripts access to the runtime services.
 */

public abstract class CScriptRuntimeService {

	public abstract CScriptClassService getClassService();

	public abstract CScriptMethodService getMethodService();

	public abstract CScriptDataService getDataService();

	/**
	 * Only these four services can be reached through this class; the IBox service lives in the
	 * ibox subpackage.
	 */
	public abstract CScriptIBoxService getIBoxService();

}
