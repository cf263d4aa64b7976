/*
 * Persistence service for permission records, identified by ID: it creates and deletes
 * CObjectPermissionsData, reporting failure by exception or, for deletion, a boolean, and accepts
 * registered handler objects.
 */
package com.selveria.c3d.core.objectpermissions.dao;

import com.selveria.c3d.core.objectpermissions.base.CObjectPermissionsData;

public interface IObjectPermissionsDAOManager {

	public static final String ID = "OBJECT_PERMISSIONS_DAO_MANAGER";
	
	public void addDAOHandler(IObjectPermissionsDAOManagerHandler handler);
	
	public void removeDAOHandler(IObjectPermissionsDAOManagerHandler handler);
	
	public CObjectPermissionsData createObjectPermissionsData(CObjectPermissionsData data) throws Exception;
	
	public boolean deleteObjectPermissionsData(CObjectPermissionsData data) throws Exception;
	
}
