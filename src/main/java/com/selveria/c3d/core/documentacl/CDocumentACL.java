package com.selveria.c3d.core.documentacl;

/**
 * One access entry. getId holds a role id or a user id, depending on getType.
 */
public abstract class CDocumentACL {
	/**
	 * Gets the ID of ACE, depending on its type is the role id or the user id 
	 */
	public abstract String getId();
	
	/**
	 * 
	 * Gets tye type of ace
	 */
	public abstract int getType();
	
	/**
	 * Gets permissions granted to the ACE when they already defined without having into account superior container ACL
	 */

	public abstract int getPermission();
}
