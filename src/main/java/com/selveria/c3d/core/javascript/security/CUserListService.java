package com.selveria.c3d.core.javascript.security;

/**
 * Returns a plain array. The signature gives no filter or paging.
 */
public abstract class CUserListService {	


	/**
	 * @return all the C3D users
	 */
	public abstract CScriptUser[] getAllC3DUsers();
}
