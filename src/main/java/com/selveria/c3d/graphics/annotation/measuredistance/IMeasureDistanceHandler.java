package com.selveria.c3d.graphics.annotation.measuredistance;

/**
 * Interfaz a implementar por los Handlers de una herramienta de Distancia
 */
public interface IMeasureDistanceHandler {

	/**
	 * Receives the CDistance object and a length value as two separate arguments.
	 */
	public void updateValues(CDistance pDistance, double pLength);
	
}
