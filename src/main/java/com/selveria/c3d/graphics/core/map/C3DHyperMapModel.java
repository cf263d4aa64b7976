/*
 * Keeps a map's components together with a list of distinct layer names. Adding a component
 * appends its layer if it is new, and removals rebuild the layer list from the components that
 * remain. Queries find components by id, by layer and class value, or by a point test: checkInside
 * returns the class value of the first component on a layer whose outline contains a rectangle's
 * centre. setLevel flattens every current component's box onto one Z value.
 */
package com.selveria.c3d.graphics.core.map;

import selveria.c3d.graphics.core.hyper.utils.C2DAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;

public class C3DHyperMapModel {

	private int planID;
	private String modelName;
	private CBoundingBox modelBBox;
	private boolean canDraw;
	private float[] boundingHigh,boundinglow;
	private ArrayList<C3DHyperMapComponent> components;
	private float minZ=0;
	private ArrayList<String> layers;
	
	public C3DHyperMapModel() {
		super();
		planID=-1;
		modelName="";
		modelBBox=new CBoundingBox();
		this.canDraw=false;
		components=new ArrayList<C3DHyperMapComponent>();
		layers=new ArrayList<String>(3);
	}
	public C3DHyperMapModel(String modelName,int id) {
		super();
		planID=id;
		this.modelName = modelName;
		modelBBox=new CBoundingBox();
		components=new ArrayList<C3DHyperMapComponent>();
		layers=new ArrayList<String>(3);
	}
	
	public void addComponent(C3DHyperMapComponent component)
	{
		components.add(component);
		//check for new layers
		this.addLayer(component.getLayer());
	}
	
	/**
	 * Rebuilds the layers only when the removed component had a layer, since a null layer never
	 * entered the list; the rebuild keeps a layer that other components still use.
	 */
	public void removeLastComponent()
	{
		if(components.size()>0)
		{
			String layer=components.get(components.size()-1).getLayer();
			components.remove(components.size()-1);
			if(layer!=null)
				recomputeLayers();
		}
		
	}
	
	/**
	 * Calls equals on each component's own layer and class value, so a component with either one
	 * null throws. A new list is built on every call.
	 */
	public ArrayList<C3DHyperMapComponent> getComponents(String layer,String classVal) {
		//maybe cache this? initializing an array list after every board redraw is not a good idea...
		ArrayList<C3DHyperMapComponent> comps=new ArrayList<C3DHyperMapComponent>();
		for(C3DHyperMapComponent comp:components)
			if(comp.getLayer().equals(layer) && comp.getClassValue().equals(classVal))
				comps.add(comp);
		return comps;
	}
	
	/**
	 * The layer rebuild runs even when comp was not in the list.
	 */
	public void removeComponent(C3DHyperMapComponent comp)
	{
		if(components.size()>0)
		{
			components.remove(comp);
			recomputeLayers();
		}
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String name) {
		this.modelName = name;
	}

	public CBoundingBox getModelBBox() {
		return modelBBox;
	}

	public void setModelBBox(CBoundingBox modelBBox) {
		this.modelBBox = modelBBox;
	}
	public ArrayList<String> getLayers() {
		return layers;
	}
	public void setLayers(ArrayList<String> layers) {
		this.layers = layers;
	}
	public void updateElementVisibility(String layer,boolean visibled) {
		for(C3DHyperMapComponent comp:components)
		{
			comp.updateElementVisibility(layer,visibled);
		}
	}
	
	/**
	 * Leaves the layer list unchanged.
	 */
	public void freeComponents() {
		components.clear();
	}
	public float[] getBoundingHigh() {
		return boundingHigh;
	}
	public void setBoundingHigh(float[] boundingHigh) {
		this.boundingHigh = boundingHigh;
	}
	public float[] getBoundinglow() {
		return boundinglow;
	}
	public void setBoundinglow(float[] boundinglow) {
		this.boundinglow = boundinglow;
	}
	public int getPlanID() {
		return planID;
	}
	public void setPlanID(int planID) {
		this.planID = planID;
	}
	/**
	 * Returns null at once if any component already has this ID. Otherwise it tests the centre of
	 * the rectangle with corners (d,e) and (f,g); for example d=0, e=0, f=4, g=2 gives the centre
	 * (2,1). Layer names are compared ignoring case, and components with no layer are skipped.
	 */
	public String checkInside(int ID, String layer,
			float d, float e, float f, float g) {
		//first check if component was created by this ID
		for (C3DHyperMapComponent comp : components) {
			if(comp.getComponentID()==ID)
				return null;
		}
		//then,if this component does not exists,check for generic insertions...just the classvalue
		for (C3DHyperMapComponent comp : components) {
			if(comp.getLayer()==null || !comp.getLayer().equalsIgnoreCase(layer))
				continue;
			float[] center=new float[2];
			center[0]=(d+f)/2.0f;
			center[1]=(e+g)/2.0f;
			// The box test is a cheap first filter, and C2DAlgebra.checkInside runs only for
			// points inside the box; the first match wins, so list order decides between
			// overlapping regions.
			if(comp.getBoundingBox().contains(center[0], center[1]))
			{
					if(C2DAlgebra.checkInside(comp, center))
						return comp.getClassValue();
			}
		}
		return null;
	}
	/**
	 * A linear scan keeps the names unique, and a null name is ignored.
	 */
	public void addLayer(String layer) {
		if(layer==null)
			return;
		for (String currLayer : layers) {
			if(currLayer.equals(layer))
				return;
		}
		layers.add(layer);
	}
	
	/**
	 * Swaps in a new list object, so a list obtained earlier from getLayers no longer sees later
	 * changes.
	 */
	public void recomputeLayers()
	{
		layers=new ArrayList<String>(3);
		for (C3DHyperMapComponent component : components) {
			addLayer(component.getLayer());
		}
	}
	public ArrayList<C3DHyperMapComponent> getComponents() {
		return components;
	}
	public C3DHyperMapComponent getComponent(int id) {
		for (C3DHyperMapComponent c3dHyperMapComponent : components) {
			if(c3dHyperMapComponent.getComponentID()==id)
				return c3dHyperMapComponent;
		}
		return null;
	}
	public boolean isDrawable() {
		return canDraw;
	}
	public void setDrawable(boolean canDraw) {
		this.canDraw = canDraw;
	}
	
	public float getLevel() {
		return this.minZ;
	}
	/**
	 * Sets both min and max Z of each current component's box to the level; components added later
	 * are not adjusted.
	 */
	public void setLevel(float level) {
		this.minZ=level;
		if(this.components!=null)
		{
			for(C3DHyperMapComponent component: components)
			{
				component.getBoundingBox().setMaxZ(this.minZ);
				component.getBoundingBox().setMinZ(this.minZ);	
			}
		}
	}
	
}
