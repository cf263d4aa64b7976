/*
 * Declares storage operations for hyper maps, keyed by map name. loadModelInfo and loadMap each
 * fill a C3DHyperMapModel passed in by the caller, and the other methods save, update or delete
 * maps and components. Every method declares throws Exception.
 */
package com.selveria.c3d.graphics.core.map;

import java.util.ArrayList;

public interface IDBHyperMapManager {
	public static final String ID = "DB_HYPER_MAP_MANAGER";
	
	void saveComponent(String mapName, C3DHyperMapComponent comp)throws Exception;

	/**
	 * Identifies the component by its numeric id alone, with no map name.
	 */
	void deleteComponent(int componentID)throws Exception;

	void updateComponent(String mapName, C3DHyperMapComponent comp)throws Exception;

	void loadModelInfo(String mapName, C3DHyperMapModel model)throws Exception;

	void loadMap(String mapName, C3DHyperMapModel model)throws Exception;

	void updateMap(String mapName, float[] boundingLow, float[] boundingHigh)throws Exception;

	ArrayList<String> getAvailableRegionIds()throws Exception;

	void saveMap(C3DHyperMapModel info)throws Exception;

	void deleteMap(String mapName)throws Exception;

	ArrayList<String> getLoadableMaps()throws Exception;

}
