/*
 * A child entry of an update container, with an ID and a String-to-String property map.
 */
package com.selveria.c3d.core.javascript;

import java.util.HashMap;

public abstract class CScriptUpdateContainerChild {

	public abstract String getID();
	public abstract HashMap<String,String> getProperties();

}
