/*
 * Declares the layer list manager. Layers are added, removed and looked up by name, and shown or
 * hidden singly, in groups or all at once. Listeners can be registered for list events.
 */
package com.selveria.c3d.graphics.common.layer;

public interface ILayerListManager {

	public static final String ID = "LAYER_LIST_MANAGER";

	/**
	 * Returns a boolean result, while removeLayer returns nothing.
	 */
	public boolean addLayer(String pLayerName);

	public void removeLayer(String pLayerName);

	public void removeAllLayers();

	public boolean isVisible(String pLayerName);

	/**
	 * Visibility can be set by layer name, by CLayer or for an array of layers.
	 */
	public void setLayerVisible(String pLayerName, boolean pVisible);
	
	public void setLayerVisible(CLayer pLayer, boolean pVisible);
	
	public void setLayersVisible(CLayer[] pLayers, boolean pVisible);

	public CLayer[] getAllLayers();

	public CLayer getLayer(String pLayerName);

	public void addLayerListManagerListener(ILayerListManagerListener pLayerListManagerListener);

	public void removeLayerListManagerListener(ILayerListManagerListener pLayerListManagerListener);

	public void showAllLayers();

	public void hideAllLayers();

	public boolean checkStatus();

	public boolean checkStatusExcept();

	public void hideAllExcept(CLayer pLayer);
	
	/**
	 * Overload of hideAllExcept that takes several layers to leave visible instead of one.
	 */
	public void hideAllExcept(CLayer[] pLayers);
	
}
