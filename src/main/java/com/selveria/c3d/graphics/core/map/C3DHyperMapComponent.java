/*
 * Holds one 2D map region as an editable outline. Vertices go into the last contour of a CSGLoops,
 * and each insertion widens a bounding box, which the model uses for hit tests and this class
 * returns as its closest-vertex answer. Colour and visibility are set through setProperty, which
 * also flags an attached ES renderer. setSelected keeps a selection holder in step with the
 * selected flag and informs the old holder when it drops out. The triangle cache, element buffers
 * and face buffer are only stored here for other code to fill and read, and components sort by
 * class value.
 */
package com.selveria.c3d.graphics.core.map;

import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.map.opengl.es2.C3DHyperMapRendererES;
import selveria.c3d.graphics.selection.core.base.CSelection;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.base.I3DRenderingProperties;
import com.jogamp.opengl.util.GLArrayDataServer;

import java.util.ArrayList;

public class C3DHyperMapComponent extends CComponent implements Comparable<C3DHyperMapComponent>{

	private static final long serialVersionUID = 1L;
	/**
	 * -1 marks a component built without an id; the int constructor and setComponentID replace it.
	 */
	private int componentID=-1;
	private boolean visible;
	private CBoundingBox box;
	/**
	 * Null means no colour override, in which case getColor returns the rendering default.
	 */
	private CColor3f app_color;
	private String classValue;
	private ArrayList<CHMTriangle> cache;
	private C3DElementBuffers buffers;
	private String layer;
	private CSGLoops loop;
	private GLArrayDataServer faceBuffer;
    private boolean creation;
    private boolean selected ;
    private CSelection sHolder;
    private C3DHyperMapRendererES attachedRenderer;
	
	
	/**
	 * Starts the loop with one empty contour, so the vertex methods have a last contour to work on
	 * from the start.
	 */
	public C3DHyperMapComponent() {
		super();
		
		this.visible=true;
		box=new CBoundingBox();
		cache=null;
		buffers=null;
		layer=null;
		loop=new CSGLoops(10);
		creation=false;
		this.selected=false;		
		loop.addContour(new CSGContour());
	}
	
	public C3DHyperMapComponent(int componentID) {
		// Passes the id's text to the CComponent constructor, so the string form and the int field
		// start out matching.
		super(String.valueOf(componentID));
		this.componentID = componentID;
		this.visible=true;
		box=new CBoundingBox();
		cache=null;
		buffers=null;
		layer=null;
		loop=new CSGLoops(10);
		creation=false;
		this.selected=false;		
		loop.addContour(new CSGContour());
	}

	/**
	 * Appends to the current contour and only ever widens the box, passing 1.1f as the third
	 * checkBounding argument, as updateBoundingBox does.
	 */
	public void addVertex(CSGVertex vertex) {
		loop.getLastContour().addVertex(vertex);
		
		//check possible new minimums and maximums
		box.checkBounding(vertex.getX(), vertex.getY(),1.1f);
	}
	
	/**
	 * Writes the vertex at slot i and pads the list with nulls when i is past the end. Example:
	 * with 2 vertices and i=4, nulls are added at 2, 3 and 4, then slot 4 is set, giving size 5
	 * with nulls at 2 and 3. Readers must skip nulls, as reComputeBox and updateBoundingBox do,
	 * and an overwrite never shrinks the box.
	 */
	public void addVertex(int i,CSGVertex vertex) {
		ArrayList<CSGVertex> verts=loop.getLastContour().getVertices();
		if(i<verts.size())
		{
			verts.set(i, vertex);
		}
		else
		{
			int n=verts.size();
			for(int j=n; j<=i;j++)
			{
				verts.add(j,null);
			}
			verts.set(i,vertex);
		}
		
		
		//check possible new minimums and maximums
		box.checkBounding(vertex.getX(), vertex.getY(),1.1f);
	}
	/**
	 * Rebuilds the box from the remaining vertices, since the removed point may have set one of
	 * its edges; an index out of range throws from ArrayList.remove.
	 */
	public void removeVertex(int i)
	{
		ArrayList<CSGVertex> verts=loop.getLastContour().getVertices();
		verts.remove(i);
		reComputeBox();
	}
	public void setAttachedRenderer(C3DHyperMapRendererES rDraw) {
		this.attachedRenderer = rDraw;
	}

	/**
	 * Rebuilds the box from scratch, passing 0 where updateBoundingBox passes 1.1f, and skips null
	 * padding slots.
	 */
	private void reComputeBox()
	{
		box=new CBoundingBox();
		
		for (CSGVertex vert: loop.getLastContour().getVertices()) {
			if(vert!=null)
				box.checkBounding(vert.getX(),vert.getY(),0);
		}
	}
	
	/**
	 * setVertices and removeLastVertex leave the box untouched, so this rebuild brings it back in
	 * line with the vertex list.
	 */
	public void updateBoundingBox()
	{
		box=new CBoundingBox();
		
		for (CSGVertex vert: loop.getLastContour().getVertices()) {
			if(vert!=null)
				box.checkBounding(vert.getX(),vert.getY(), 1.1f);
		}
	}
	
	/**
	 * Leaves the box as it was, and throws on an empty list because size()-1 is then -1.
	 */
	public void removeLastVertex()
	{
		ArrayList<CSGVertex> verts=loop.getLastContour().getVertices();
	    verts.remove(verts.size()-1);
	}

	@Override
	public CBoundingBox getBoundingBox() {
		
		return box;
	}
	

	public CBoundingBox getBox() {
		return box;
	}

	public void setBox(CBoundingBox box) {
		this.box = box;
	}

	public int getComponentID() {
		return componentID;
	}

	/**
	 * Also writes the inherited componentId field, so the superclass copy matches the int id.
	 */
	public void setComponentID(int componentID) {
		this.componentID = componentID;
		this.componentId=String.valueOf(this.componentID);
	}
	
	/**
	 * Derived from the int field rather than the inherited one; an object built with the no-arg
	 * constructor reports "-1".
	 */
	@Override
	public String getComponentId() {
		return String.valueOf(this.componentID);
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public ArrayList<CSGVertex> getVertices() {
		return loop.getLastContour().getVertices();
	}

	/**
	 * Replaces the last contour's vertices only, and leaves the box unchanged.
	 */
	public void setVertices(ArrayList<CSGVertex> vertices) {
		loop.getLastContour().setVertices(vertices);
	}
	
	public CColor3f getColor() {
		if(app_color!=null)
		{
			return app_color;
		}
		else
		{
			return I3DRenderingProperties.DEFAULT_COLOR;
		}
	}
	/**
	 * Only a component whose own layer equals the given name changes; a null own layer never
	 * matches.
	 */
	public void updateElementVisibility(String layer,boolean visibility)
	{
		if(this.layer!=null && this.layer.equals(layer))
			this.setVisible(visibility);
	}
	
	public String getClassValue() {
		return classValue;
	}

	public void setClassValue(String classValue) {
		this.classValue = classValue;
	}

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	/**
	 * Only the COLOR and VISIBLE keys are handled; any other key does nothing. A COLOR value that
	 * is neither null nor a CColor3f leaves the colour as it was, but still flags the renderer.
	 */
	@Override
	public void setProperty(String key, Object value) {
		if(key.equals("COLOR"))
		{
			//for being able to deselect the color
			if(value==null)
				this.setColor(null);
			else
				if(value instanceof CColor3f)
					this.setColor((CColor3f)value);
			if(attachedRenderer!=null)
			{
				attachedRenderer.setComponentColorModified(true);
			}
		}
		else if(key.equals("VISIBLE"))
		{	
			// A null value hides the component, and a value that is not a Boolean throws
			// ClassCastException.
			this.setVisible((value==null?false:((Boolean)value)));
			if(attachedRenderer!=null)
				attachedRenderer.setModified(true);
		}
		
	}

	private void setColor(CColor3f col) {
		this.app_color = col;
	}

	public ArrayList<CHMTriangle> getCache() {
		return cache;
	}

	public void setCache(ArrayList<CHMTriangle> cache) {
		this.cache = cache;
	}

	public C3DElementBuffers getBuffers() {
		return buffers;
	}

	public void setBuffers(C3DElementBuffers buffers) {
		this.buffers = buffers;
	}

	public CSGLoops getLoop() {
		return loop;
	}

	public void setCreation(boolean creation) {
		this.creation = creation;
	}

	public boolean isCreation() {
		return creation;
	}

	public boolean isSelected() {
		return selected;
	}

	public CSelection getSelectionHolder() {
		return sHolder;
	}
	
	/**
	 * If the component is already selected, its old holder is told it is deselected when the new
	 * holder is null or of a different type; the parent stands in for this component when given.
	 * The holder is then kept only while selected, and the attached renderer receives the new
	 * state.
	 */
	public void setSelected(boolean selected,CSelection holder,CComponent parent) {
		if(this.isSelected() && sHolder!=null)
		{
			if(holder==null || sHolder.getType()!=holder.getType())
			{
				//inform the holder that this is unselected
				if(parent!=null)
					sHolder.updateObjectSelection(parent,false);
				else
					sHolder.updateObjectSelection(this,false);
			}
		}
		this.selected=selected;
		// Cleared before the check below, so a deselect leaves no stale holder.
		sHolder=null;
		if(this.selected)
			sHolder=holder;
		
		if(attachedRenderer!=null)
			this.attachedRenderer.setSelected(this,selected);
	}

	public GLArrayDataServer getFaceBuffer() {
		return faceBuffer;
	}

	public void setFaceBuffer(GLArrayDataServer faceBuffer) {
		this.faceBuffer = faceBuffer;
	}

	@Override
	public int compareTo(C3DHyperMapComponent other) {
		// Compares by class value, so a null class value on either side throws.
		return this.getClassValue().compareTo(other.getClassValue());
	}

	/**
	 * The pos argument is ignored.
	 */
	public float[] getClosestVertex(float[] pos) {
		//just the bounding box center as we have a 2d geometry
		return this.box.getCenter();
	}
	
}
