package com.selveria.c3d.graphics.common.layer;

import com.selveria.c3d.core.exception.CException;

/**
 * Excepción manejada por el CLayerManager 
 */
public class CLayerManagerException extends CException{
	
}
