/*
 * Event object pairing one of the three type codes declared below with the CLayer it concerns.
 */
package com.selveria.c3d.graphics.common.layer;

/**
 * Evento provocado por ciertas acciones de un CLayerListManager
 */
public class CLayerListManagerEvent {
	
	public static final int LAYER_ADDED = 0;
	public static final int LAYER_REMOVED = 1;
	public static final int LAYER_VISIBILITY_CHANGED = 2;

	/**
	 * Not checked against the constants, and both fields stay settable after construction through
	 * setType and setLayer.
	 */
	private int eventType;
	private CLayer layer;
	
	public CLayerListManagerEvent(int pType, CLayer pLayer) {
		setType(pType);
		setLayer(pLayer);
	}

	public int getType() {
		return this.eventType;
	}

	public void setType(int pType) {
		this.eventType = pType;
	}
	
	public CLayer getLayer() {
		return this.layer;
	}

	public void setLayer(CLayer pLayer) {
		this.layer = pLayer;
	}
}
