package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;

import java.util.ArrayList;

/**
 * The CObjectEngineEvent represents an event. that can be used for object Engine related operations,
 * such as new components detected into hierarchy, start/end aggregation, etc 
 */
public class CObjectEngineEvent {
	/**
	 * Structural changes use 0 to 4, and the aggregation markers use 10 to 13. getType returns the
	 * raw int, so a new value must not collide with either range.
	 */
	public static final int NEW_COMPONENTS = 0;
	public static final int REMOVE_COMPONENTS = 1;
	public static final int ADD_ELEMENTS_TO_CONTAINER = 2;
	public static final int REMOVE_ELEMENTS_FROM_CONTAINER = 3;
	public static final int CLEAR_ALL = 4;
	public static final int START_AGGREGATING = 10;
	public static final int END_AGGREGATING = 11;
	public static final int START_UNAGGREGATING = 12;
	public static final int END_UNAGGREGATING = 13;

	/**
	 * The fields are package-private, so other code in this package can change them after
	 * construction.
	 */
	int type;
	CContainer parentContainer;
	Object childComponents;
	Object elementsAdded;
	String relationName;

	/**
	 * Creates an object engine event
	 */
	public CObjectEngineEvent(int type, CContainer parentContainer, Object childComponents) {
		// Leaves elementsAdded and relationName null.
		this.type = type;
		this.parentContainer = parentContainer;
		this.childComponents = childComponents;
	}

	/**
	 * Creates an object engine event
	 */
	public CObjectEngineEvent(int type, CContainer parentContainer, Object childComponents, String relationName) {
		// Leaves elementsAdded null, so getComponents returns null for this event.
		this.type = type;
		this.parentContainer = parentContainer;
		this.childComponents = childComponents;
		this.relationName = relationName;
	}

	/**
	 * Creates an object engine event
	 */
	public CObjectEngineEvent(int type, Object elementsAdded) {
		// Leaves parentContainer and childComponents null, so getParentContainer and
		// getChildComponents return null.
		this.type = type;
		this.elementsAdded = elementsAdded;
	}

	/**
	 * Creates an object engine event
	 */
	public CObjectEngineEvent(int type, Object elementsAdded, String relationName) {
		this.type = type;
		this.elementsAdded = elementsAdded;
		this.relationName = relationName;
	}

	public int getType() {
		return type;
	}

	/**
	 * retrieves the components stored in the event
	 */
	public CComponent[] getComponents() {
		// Reads elementsAdded, not childComponents.
		return getComponentsFromObject(elementsAdded);
	}

	/**
	 * Retrieves the parent container of the object engine event
	 */
	public CContainer getParentContainer() {
		return parentContainer;
	}

	/**
	 * Retrieves the child components of the object engine event
	 */
	public CComponent[] getChildComponents() {
		return getComponentsFromObject(childComponents);
	}

	/**
	 * Converts a component, a component array or an ArrayList of components to a component array.
	 */
	private CComponent[] getComponentsFromObject(Object object) {
		CComponent[] components = null;
		if (object == null) {
			return null;
		}
		// A single component is wrapped in a new one-element array.
		if (object instanceof CComponent) {
			return new CComponent[]{(CComponent) object};
		}
		// Returns the stored array itself, so changes by a receiver show up in the event.
		if (object instanceof CComponent[]) {
			return (CComponent[]) object;
		}
		// An ArrayList is copied into a new array, and a non-CComponent element makes toArray
		// throw ArrayStoreException. Any other List type falls through and yields null.
		if (object instanceof ArrayList) {
			ArrayList array = (ArrayList) object;
			components = new CComponent[array.size()];
			array.toArray(components);
		}
		return components;
	}

	/**
	 * Get the relation name
	 */
	public String getRelationName() {
		return relationName;
	}
}
