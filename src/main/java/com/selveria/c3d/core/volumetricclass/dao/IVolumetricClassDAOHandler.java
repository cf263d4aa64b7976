/*
 * Contract for code that loads, reloads from a query, resets and deletes volumetric class data,
 * with delete alone declaring no checked exception.
 */
package com.selveria.c3d.core.volumetricclass.dao;

import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;

import com.selveria.c3d.core.sql.CSQLSelect;

public interface IVolumetricClassDAOHandler {

	public void load(CVolumetricClassData[] pLayers) throws Exception;
	public void loadRelations(CSQLSelect pSelect) throws Exception;
	public void reset() throws Exception;
	public void delete(CVolumetricClassData pLayer);
	
}
