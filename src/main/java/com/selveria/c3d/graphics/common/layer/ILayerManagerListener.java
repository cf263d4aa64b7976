package com.selveria.c3d.graphics.common.layer;

/**
 * Interfaz a implementar en las clases que quieren escuchar los cambios del CLayerManager
 */
public interface ILayerManagerListener {
	
	/**
	 *  metodo usado en el CLayerManager para avisar a los listener el evento que se produjo
	 */
	public void layerEventFired(CLayerManagerEvent pEvent);
}
