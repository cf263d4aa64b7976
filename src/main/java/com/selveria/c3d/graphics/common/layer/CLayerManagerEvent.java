package com.selveria.c3d.graphics.common.layer;

public class CLayerManagerEvent {
	/**
	 * Variables
	 */
	private int type;
	private CLayerStruct layerStruct;
	
	/**
	 *  constantes de los tipos de evento en los que se utiliza el listener
	 */
	public static final int MATERIAL_ASSIGNMENT_SAVED = 0;
	public static final int MATERIAL_ASSIGNMENT_REMOVED = 1;
	
	public CLayerManagerEvent(int pType, CLayerStruct pLayerStruct) {
		super();
		this.setType(pType);
		this.setLayerStruct(pLayerStruct);
	}

	public void setType(int pType) {
		this.type = pType;
	}
	
	public int getType() {
		return type;
	}
	
	public void setLayerStruct(CLayerStruct pLayerStruct) {
		this.layerStruct = pLayerStruct;
	}
	
	public CLayerStruct getLayerStuct() {
		return layerStruct;
	}
}
