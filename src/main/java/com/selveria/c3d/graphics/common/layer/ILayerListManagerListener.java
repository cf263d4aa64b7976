package com.selveria.c3d.graphics.common.layer;

/**
 * Interfaz a implementar por Listeners de Eventos de LayerListManager
 */
public interface ILayerListManagerListener {

	/**
	 * The event type is one of the CLayerListManagerEvent codes, which start at 0.
	 */
	public void layerListEventChanged(CLayerListManagerEvent pEvent);
	
}
