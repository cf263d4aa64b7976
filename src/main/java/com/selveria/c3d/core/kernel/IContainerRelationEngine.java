package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;

/**
 * The IContainerRelationEngine interface is used to manage container relations
 * by adding relations between parents and children. 
 */
public interface IContainerRelationEngine {
	/**
	 * Code that looks the engine up through this constant follows a change of value. Code using
	 * the literal string does not.
	 */
	public final static String ID = "CONTAINER_RELATION_ENGINE";

	/**
	 * Retrieves all the parents of a specified child.
	 *
	 * @param childtable
	 *            child table
	 * @param childNumber
	 *            child ID
	 *
	 * @return an array of parents
	 */
	public CContainer[] getParents(String childtable, String childNumber);

	/**
	 * Retrieves all the parents of a specified child.
	 *
	 * @param childtable
	 *            child table
	 * @param childNumber
	 *            child ID
	 * @param relationName
	 *            name of the container relation
	 *
	 * @return an array of parents
	 */
	public CContainer[] getParents(String childtable, String childNumber, String relationName);

	/**
	 * Retrieves all the parents of a specified child component. 
	 *
	 * @param component
	 *            a CComponent object
	 *
	 * @return an array of parents
	 */
	public CContainer[] getParents(CComponent component);

	/**
	 * Retrieves all the parents of a specified child component. 
	 *
	 * @param component
	 *            a CComponent object
	 * @param parentClass
	 *            a CClass object
	 *
	 * @return an array of parents
	 */
	public CContainer[] getParents(CComponent component, CClass parentClass);

	/**
	 * Returns all the children of a specified parent container.
	 *
	 * @param parentContainer
	 *            a CContainer object
	 *
	 * @return an array of children
	 */
	public CComponent[] getChildren(CContainer parentContainer);

	/**
	 * Returns all the children of a specified parent container.
	 * 
	 * @param parentContainer
	 *            a CContainer object
	 * @param childClass
	 *            a CClass object
	 * 
	 * @return an array of children
	 */
	public CComponent[] getChildren(CContainer parentContainer, CClass childClass);

	/**
	 * Retrieves all the children of a specified parent table.
	 * 
	 * @param parentTable
	 *            a parent table
	 * @param parentNumber
	 *            a parent ID
	 * 
	 * @return an array of children
	 */
	public CComponent[] getChildren(String parentTable, String parentNumber);

	/**
	 * Retrieves all the children of a specified parent table.
	 * 
	 * @param parentTable
	 *            a parent table
	 * @param parentNumber
	 *            a parent ID
	 * @param relationName
	 *            a relation name.
	 * 
	 * @return an array of children
	 */
	public CComponent[] getChildren(String parentTable, String parentNumber, String relationName);

	/**
	 * Adds an external relation to a specified parent table.
	 * 
	 * @param parentTable
	 *            name of a parent table
	 * @param parentNumber
	 *            parent ID
	 * @param relationName
	 *            relation name
	 * @param childTable
	 *            child table name
	 * @param childNumber
	 *            child ID
	 */
	public void addExternalRelation(String parentTable, String parentNumber, String relationName, String childTable, String childNumber);

	/**
	 * Adds an external relation to a specified parent table.
	 * 
	 * @param parentTable
	 *            name of a parent table
	 * @param parentNumbers
	 *            parent IDs
	 * @param relationName
	 *            relation name
	 * @param childTable
	 *            child table name
	 * @param childNumbers
	 *            child IDs
	 */
	public void addExternalRelations(String parentTable, String[] parentNumbers, String relationName, String childTable, String[] childNumbers);

	/**
	 * Adds an external relation to a specified parent container.
	 * 
	 * @param parentContainer
	 *            a CContainer object
	 * @param relationName
	 *            the name of the relation to be added
	 * @param component
	 *            a component
	 */
	public void addExternalRelation(CContainer parentContainer, String relationName, CComponent component);

	/**
	 * Adds external relations between parent containers and components.
	 * 
	 * @param parentContainer
	 *            an array of CContainer objects
	 * @param relationName
	 *            the name of the relation to be added
	 * @param component
	 *            an array of components
	 */
	public void addExternalRelations(CContainer[] parentContainer, String relationName, CComponent[] component);

	/**
	 * Removes an external relation from a parent table.
	 * 
	 * @param parentTable
	 *            name of a parent table
	 * @param parentNumber
	 *            parent ID
	 * @param relationName
	 *            relation name
	 * @param childTable
	 *            child table name
	 * @param childNumber
	 *            child ID
	 */
	public boolean removeExternalRelation(String parentTable, String parentNumber, String relationName, String childTable, String childNumber);

	/**
	 * Removes an external relation from a parent table.
	 * 
	 * @param parentTable
	 *            name of a parent table
	 * @param parentNumbers
	 *            parent IDs
	 * @param relationName
	 *            relation name
	 * @param childTable
	 *            child table name
	 * @param childNumbers
	 *            child IDs
	 */
	public boolean removeExternalRelations(String parentTable, String[] parentNumbers, String relationName, String childTable, String[] childNumbers);

	/**
	 * Removes an external relation from a parent container.
	 * 
	 * @param parentContainer
	 *            a CContainer object
	 * @param relationName
	 *            the name of the relation to be removed
	 * @param component
	 *            a component
	 */
	public boolean removeExternalRelation(CContainer parentContainer, String relationName, CComponent component);

	/**
	 * Removes external relations between parent containers and components.
	 * 
	 * @param parentContainer
	 *            an array of CContainer objects
	 * @param relationName
	 *            the name of the relation to be removed
	 * @param component
	 *            an array of components
	 */
	public boolean removeExternalRelations(CContainer[] parentContainer, String relationName, CComponent[] component);

	/**
	 * Removes a child component from a parent container.
	 * 
	 * @param parentContainer
	 *            a CContainer object
	 * @param child
	 *            a component
	 */
	public boolean removeChild(CContainer parentContainer, CComponent child);

	/**
	 * Checks whether a component belongs to a given container.
	 * 
	 * @param container
	 *            a CContainer object
	 * @param component
	 *            a CComponent object
	 * 
	 * @return true/false
	 */
	public boolean contains(CContainer container, CComponent component);
}
