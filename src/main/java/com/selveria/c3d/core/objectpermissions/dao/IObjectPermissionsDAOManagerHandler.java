/*
 * Handler that loads or deletes single permission records and can be reset; only load declares
 * exceptions.
 */
package com.selveria.c3d.core.objectpermissions.dao;

import com.selveria.c3d.core.objectpermissions.base.CObjectPermissionsData;

public interface IObjectPermissionsDAOManagerHandler {

	public void load(CObjectPermissionsData data) throws Exception;
	
	public void delete(CObjectPermissionsData data);
	
	public void reset();
	
}
