package com.selveria.c3d.graphics.common.layer;

import java.util.Objects;

/**
 * Estructura de Layers que indica el ID del Layer, el ID del Color y el nombre del material
 */
public class CLayerStruct {
	
	private String layerId;
	private int colorId;
	private String materialName;
	
	public CLayerStruct() {
		
	}
	
	public CLayerStruct(String pLayerId, int pColorId, String pMaterialName) {
		this.setLayerId(pLayerId);
		this.setColorId(pColorId);
		this.setMaterialName(pMaterialName);
	}
	
	public void setLayerId(String pLayerId) {
		this.layerId = pLayerId;
	}
	
	public String getLayerId() {
		return this.layerId;
	}
	
	public void setColorId(int pColorId) {
		this.colorId = pColorId;
	}
	
	public int getColorId() {
		return this.colorId;
	}
	
	public void setMaterialName(String pMaterialName) {
		this.materialName = pMaterialName;
	}
	
	public String getMaterialName() {
		return this.materialName;
	}
	
	@Override
	public String toString() {
		// The material name is left out, so two unequal structs can print the same text.
		return "Layer " + this.layerId + " , Color " + this.colorId;
	}
	
	@Override
	public boolean equals(Object pObject) {
		if(this == pObject) {
			return true;
		}
		if(!(pObject instanceof CLayerStruct)) {
			return false;
		}
		CLayerStruct cls = (CLayerStruct)pObject;
		// Compares layer ID, color ID and material name. Null layer IDs or material names
		// are equal only to null.
		return (!Objects.equals(cls.getLayerId(), this.layerId))? false :
			(cls.getColorId() != this.colorId)? false :
				(!Objects.equals(cls.getMaterialName(), this.materialName))? false : true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.layerId, this.colorId, this.materialName);
	}
	
}
