package com.selveria.c3d.core.defaults.cclass;

import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.ibox.CIBox;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;

/**
 * Interface for system class preferences handler that defines some aspects associated to a class defined in the system prior to any other cclass, for example the app attribute class A2BaseObject
 *
 */
public interface ISystemClassDefaultsHandler {
	/**
	 * Get the system class name handled
	 * @return the system class name handled
	 */
	public String getHandledClassName();
	
	/**
	 * Get the produced icong for a cclass that is subclass of this one
	 * @return produced icon for a class that is subclass of this one
	 */
	public String getDefaultClassIcon();
	
	/**
	 * Get the produced CUpdateContainerTemplate for a cclass that is subclass of this one
	 * @return produced CUpdateContainerTemplate for a class that is subclass of this one
	 */
	public CUpdateContainerTemplate getDefaultClassTemplate();
	
	/**
	 * Get the produced CClassView for a cclass that is subclass of this one
	 * @return produced CClassView for a class that is subclass of this one
	 */
	public CClassView getDefaultClassView();
	
	/**
	 * Get the produced CIBox for a cclass that is subclass of this one
	 * @return produced CIBox for a class that is subclass of this one
	 */
	public CIBox getDefaultClassIBox();
	
	/**
	 * Get the produced ITable for a cclass that is subclass of this one
	 * @return produced ITable for a class that is subclass of this one
	 */
	public ITable getDefaultClassTable();
	

}
