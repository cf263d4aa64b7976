/*
 * Named variables an agent exposes for reading, setting and iterating.
 */
package com.selveria.c3d.core.configscript;

import java.util.Iterator;

public interface IConfigurableScriptAgent {

	void setVariable(String name, Object value);
	
	Object getVariableValue(String name);

	Iterator getVariables();

}
