package com.selveria.c3d.core.classlayout;

import com.selveria.c3d.core.cclass.CClass;

import java.util.ArrayList;

/**
 * Base class layout.
 */
public abstract class CClassLayout {
	
	public abstract String getName();
	
	public abstract String getOriginalLayout();
	/**
	 * Returns a new CClassLayout; how deep the copy goes is up to the implementation.
	 */
	public abstract CClassLayout cloneLayout();
	public abstract ArrayList<CClassLayoutNode> getBaseNodes();
	public abstract CClassLayoutNode getReferencedNode(CClass cclass);
	
	
	/**
	 * Gets classes which make up this layout
	 * 
	 * @return ArrayList<CClass>
	 */
	public abstract ArrayList<CClass> getAllUsedClasses();
	/**
	 * Only a getter is declared here, so each implementation tracks and clears the dirty state
	 * itself.
	 */
	public abstract boolean isDirty();
}
