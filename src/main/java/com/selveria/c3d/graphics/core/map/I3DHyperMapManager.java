/*
 * Declares what a hyper map manager offers. It loads, creates, saves and deletes maps and their
 * components, keyed by map name. It draws the loaded map and its selection through JOGL and
 * registers I3DHyperMapListener callbacks. Several methods share names and parameters with
 * C3DHyperMapModel ones, such as getComponent, checkInside, recomputeLayers and
 * removeLastComponent, alongside getModel, which returns the model.
 */
package com.selveria.c3d.graphics.core.map;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.List;

public interface I3DHyperMapManager {

	public static final String ID = "3D_HYPER_MAP_MANAGER";

	public void toggleMapPosition();

	void drawMapSelection(GLAutoDrawable drawable, C3DEngineState engineState);

	public CBoundingBox getBox();

	public boolean isCreation();

	public boolean isLoaded();

	public void setCreationModified(boolean mod);

	public void setComponentsColorEdited(boolean edit);

	public ArrayList<String> getAvailableLayers();

	public C3DHyperMapModel loadMapFromDb(String mapName);

	public void setCreationComponent(C3DHyperMapComponent c);

	/**
	 * One of two updateMap overloads: this one takes a box and a component list, while the other
	 * takes only the low and high bound arrays, matching IDBHyperMapManager.updateMap.
	 */
	public void updateMap(String mapName, CBoundingBox box,
			List<C3DHyperMapComponent> sourceCompObjects) throws Exception;

	public void drawShadedMap(GLAutoDrawable drawable,
			C3DEngineState engineState);

	public C3DHyperMapModel getModel();

	public void loadMap(String mapName) throws Exception;

	public void createMap(String mapName, String alias, float lowX, float lowY,
			float highX, float highY) throws Exception;

	public void deleteMap(String mapName) throws Exception;

	public C3DHyperMapModel getMapInfo(String mapName) throws Exception;

	public ArrayList<String> getLoadableMaps() throws Exception;

	public void deleteComponents(List<C3DHyperMapComponent> sourceCompObjects)
			throws Exception;

	public void updateComponents(String mapName,
			List<C3DHyperMapComponent> targetCompObjects) throws Exception;

	public void saveComponents(String mapName,
			List<C3DHyperMapComponent> targetCompObjects) throws Exception;

	public void unloadMap() throws Exception;

	public void saveMap(C3DHyperMapModel model) throws Exception;

	public void removeHyperMapListener(I3DHyperMapListener l);

	public void addHyperMapListener(I3DHyperMapListener l);

	/**
	 * Takes a component code string, whereas IDBHyperMapManager.deleteComponent takes an int id.
	 */
	public void deleteComponent(String componentCode, String mapName)
			throws Exception;

	public void saveComponent(String mapName,
			C3DHyperMapComponent targetCompObjectValue) throws Exception;

	public void updateComponent(String mapName,
			C3DHyperMapComponent selectedCompObject) throws Exception;

	public ArrayList<C3DHyperMapComponent> getMapContainers();

	public void removeLastComponent();

	public void addComponent(C3DHyperMapComponent cont);

	public C3DHyperMapComponent getMapContainer(String cont, String mapName);

	public ArrayList<String> getAvailableRegionIds();

	public void updateMapRangeValues(float minLevel, float maxLevel);

	/**
	 * Takes a component with a min and max value, alongside updateMapRangeValues, which takes a
	 * min and max level.
	 */
	public void setMapRangeContainer(C3DHyperMapComponent c,float min,float max);

	public void recomputeLayers();

	public void cancelComponent(C3DHyperMapComponent objectHolder);

	public void updateModelLowBound(CBoundingBox bbox);

	public void updateMap(String mapName,float[] boundingLow,float[] boundingHigh)throws Exception;

	public C3DHyperMapComponent getComponent(int id);

	/**
	 * Same parameters as C3DHyperMapModel.checkInside: an id and a layer, followed by the two
	 * rectangle corners (d,e) and (f,g).
	 */
	public String checkInside(int ID, String layer,
			float d, float e, float f, float g);

}
