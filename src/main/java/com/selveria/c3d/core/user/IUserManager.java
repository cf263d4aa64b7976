package com.selveria.c3d.core.user;

import com.selveria.c3d.core.security.acl.user.CUser;

/**
 *
 * Engine for managing users
 */
public interface IUserManager
{
	/**
	 * Key for this manager; its value equals its own name.
	 */
	static final String ID = "USER_MANAGER";

	/**
	 * Returns the user currently logged in the system
	 */
	public CUser getAuthenticatedUser();
}
