package selveria.c3d.core.security.manager;

import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;

public interface ISecurityManager {
	static final String ID = "SECURITY_MANAGER";

	/**
	 * Return true if the object has the following permission on the current user
	 */
	public boolean hasPermission( EC3DObject objectType,  ESecurityAction objectAction );

	/**
	 * Return true if the object with the specified id has the following permission on the
	 * current user
	 */
	public boolean hasPermission( EC3DObject objectType, ESecurityAction  objectAction, String objectID );

	/**
	 * Return the objects that are dependent on this object
	 */
	public Object[] getDependentObjects( String objectID );

	/*
	 * Return if current user can execute a given function or not
	 * */
	public boolean functionHasPermission(String functionName);
	
	/*
	 * Return if current user is an admin or not
	 * */
	public boolean isAdmin();
}
