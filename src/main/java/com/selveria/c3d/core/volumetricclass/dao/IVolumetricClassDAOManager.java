/*
 * Declares a manager that registers and unregisters DAO handlers and creates, updates and deletes
 * volumetric class data, reporting failures as CVolumetricClassManagerException.
 */
package com.selveria.c3d.core.volumetricclass.dao;

import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;

import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerException;

public interface IVolumetricClassDAOManager {

	/**
	 * Constant identifier string exposed on every implementation of this interface.
	 */
	public static final String ID = "VOLUMETRIC_CLASS_DAO_MANAGER";
	
	public void addDAOHandler(IVolumetricClassDAOHandler pHandler);
	
	public void removeDAOHandler(IVolumetricClassDAOHandler pHandler);
	
	public CVolumetricClassData createVolumetricClassData(String pName, String pDescription) throws CVolumetricClassManagerException;
	
	/**
	 * Update takes only a name and description, like create, rather than an existing data object.
	 */
	public CVolumetricClassData updateVolumetricClassData(String pName, String pDescription) throws CVolumetricClassManagerException;
	
	public void deleteVolumetricClassData(CVolumetricClassData pVolumetricClass) throws CVolumetricClassManagerException;
	
}
