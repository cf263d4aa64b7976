package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The interface IComponentPropertyManager provides a set of
 * methods to set and retrieve information about the properties of a
 * component (for manipulating the visibility and various visual attributes).
 */
public interface IComponentPropertyManager {

	// user-controlled properties
	public static final String VISIBLE = "VISIBLE";
	/**
	 * Property names are plain String keys, so compare them with equals, not ==.
	 */
	public static final String COLOR = "COLOR";
	public static final String TRANSPARENT = "TRANSPARENT";

	/**
	 * Code that looks the manager up through this constant follows a change of value. Code using
	 * the literal string does not.
	 */
	public final static String ID = "COMPONENT_PROPERTY_MANAGER";

	/**
	 * Returns a list of transparent components.
	 * 
	 * @return CComponent object array
	 */
	public CComponent[] getTransparentComponents();

	/**
	 * Returns a list of hidden components.
	 * 
	 * @return a CComponent object array
	 */
	public CComponent[] getHiddenComponents();

	/**
	 * Returns the property bags of the components.
	 * 
	 * @return a HashMap
	 */
	public HashMap getPropertyBagslist();

	/**
	 * Detects the visibility state of a component.
	 * 
	 * @param component
	 *            the component being analyzed
	 * 
	 * @return true/false
	 */
	public boolean isVisible(CComponent component);

	/**
	 * Detects the transparency state of a component.
	 * 
	 * @param component
	 *            the component being analyzed
	 * 
	 * @return true/false
	 */
	public boolean isTransparent(CComponent component);

	/**
	 * Indicates the color properties of a component.
	 * 
	 * @param component
	 *            the component being analyzed
	 * 
	 * @return a CColor3f object
	 */
	public CColor3f getColor(CComponent component);

	/**
	 * Activates bulk changes.
	 */
	public void startBulkChange();

	/**
	 * Ends bulk changes.
	 */
	public void endBulkChange();

	/**
	 * Clears visual properties of all components with visual changes.
	 */
	public void clearVisualProperties();

	/**
	 * Adds an IComponentPropertyManagerListener.
	 * 
	 * @param listener
	 *            the IComponentPropertyManagerListener being added.
	 */
	public void addComponentPropertyManagerListener(IComponentPropertyManagerListener listener);

	/**
	 * Removes an IComponentPropertyManagerListener.
	 * 
	 * @param listener
	 *            the IComponentPropertyManagerListener being removed
	 */
	public void removeComponentPropertyManagerListener(IComponentPropertyManagerListener listener);

	/**
	 * Adds an IComponentPropertyListener.
	 * 
	 * @param listener
	 *            the IComponentPropertyListener being added.
	 */
	public void addComponentPropertyListener(IComponentPropertyListener listener);

	/**
	 * Removes an IComponentPropertyListener.
	 * 
	 * @param listener
	 *            the IComponentPropertyListener being removed.
	 */
	public void removeComponentPropertyListener(IComponentPropertyListener listener);

	/**
	 * sets a the visibility property of an array list of components.
	 * 
	 * @param components
	 *            the Array list containing CComponent objects
	 * @param isVisible
	 *            true if visibility is on, otherwise is false
	 */
	public void setVisible(ArrayList<CComponent> components, Boolean isVisible);

	/**
	 * Sets transparency for an array list of components.
	 * 
	 * @param components
	 *            the Array list containing CComponent objects
	 * @param isTransparent
	 *            true if transparency is on, otherwise is false
	 */
	public void setTransparent(ArrayList<CComponent> components, Boolean isTransparent);

	/**
	 * Sets the color of an array list of components.
	 * 
	 * @param components
	 *            the Array list containing CComponent objects
	 * @param color
	 *            a CColor3f object
	 */
	public void setColor(ArrayList<CComponent> components, CColor3f color);

	/**
	 * Sets the visibility property of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param isVisible
	 *            true if visibility is on, otherwise is false
	 */
	public void setVisible(CComponent component, Boolean isVisible);

	/**
	 * Sets the transparency property of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param isTransparent
	 *            true if transparency is on, otherwise is false
	 */
	public void setTransparent(CComponent component, Boolean isTransparent);

	/**
	 * Sets the color of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param color
	 *            a CColor3f object
	 */
	public void setColor(CComponent component, CColor3f color);

	/**
	 * Unsets visual properties of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 */
	public void unsetVisible(CComponent component);

	/**
	 * Unsets transparency properties of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 */
	public void unsetTransparent(CComponent component);

	/**
	 * Unsets color properties of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 */
	public void unsetColor(CComponent component);

	/**
	 * Sets the visibility property of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param isVisible
	 *            true if visibility is on, otherwise is false
	 * @param layerID
	 *            a layer ID
	 */
	public void setVisible(CComponent component, Boolean isVisible, int layerID);

	/**
	 * Sets the transparency property of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param isTransparent
	 *            true if transparency is on, otherwise is false
	 * @param layerID
	 *            a layer ID
	 */
	public void setTransparent(CComponent component, Boolean isTransparent, int layerID);

	/**
	 * Sets the color property of a component.
	 * 
	 * @param component
	 *            a CComponent object
	 * @param color
	 *            a CColor3f object
	 * @param layerID
	 *            a layer ID
	 */
	public void setColor(CComponent component, CColor3f color, int layerID);

}
