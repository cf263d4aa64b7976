/*
 * Declares an update container with an ID, a template and string properties, which can be made
 * active, reset, committed or closed. Its children come back as arrays of added, old, updated and
 * removed entries, or as a snapshot, and hasChanges gives a single test.
 */
package com.selveria.c3d.core.javascript;

import java.util.HashMap;

public abstract class CScriptUpdateContainer {

	public abstract String getID();

	public abstract CScriptUpdateContainerTemplate getContainerTemplate();

	public abstract void setActive();

	public abstract void reset();

	public abstract void commit();

	public abstract void close();

	public abstract CScriptUpdateContainerChild[] getAddedChildren();

	public abstract CScriptUpdateContainerChild[] getOldChildren();

	public abstract CScriptUpdateContainerChild[] getChildrenSnapshot();

	public abstract CScriptUpdateContainerChild[] getUpdatedChildren();

	public abstract CScriptUpdateContainerChild[] getRemovedChildren();

	public abstract boolean hasChanges();

	public abstract HashMap<String, String> getProperties();

}
