package com.selveria.c3d.core.classlayout;

import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classlayout.base.CClassLayoutData;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the main manager for managing the class layout
 */

public interface IClassLayoutManager extends IExportableManager<CClassLayout, CClassLayoutData> {
	/**
	 * Identifier constant for this manager. The interface also extends IExportableManager with
	 * CClassLayout and CClassLayoutData, so implementations must meet that contract as well.
	 * saveLayout, deleteLayout and changeNodeProperties declare CClassLayoutException, but
	 * canSaveLayout declares the narrower CClassLayoutSaveException. That lets callers test its
	 * layoutAlreadyExists flag without a cast.
	 */
	public static final String ID = "CLASS_LAYOUT_MANAGER";
	/**
	 * Removes all nodes in the current class layout and returns the manager to basic state.
	 */
	public void removeAllNodes();
	/**
	 * Creates a new class layout. By creating a new layout
	 * CClassLayoutManager enters a mode where layouts can be edited.
	 * 
	 * @return New Layout created.
	 */
	public CClassLayout createLayout();
	/**
	 * Discards the active layout. Only works if
	 * in creation mode
	 * 
	 */
	public void discardActiveLayout();
	/**
	 * Returns the active Layout. If CClassLayoutManager
	 * is in creation or editing mode this method will return 
	 * the layout in editing. The layout returned can be null in
	 * case the active layout is in a deleted state.
	 * 
	 * @return the active Layout.
	 */
	public CClassLayout getActiveLayout();
	/**
	 * Returns the layout with the given name
	 * from the Manager. 
	 * 
	 * @param  name The name of the layout
	 * @return CClassLayout
	 */
	public CClassLayout getClassLayout(String name);
	/**
	 * Returns system layout names(String), which means that the user
	 * cannot edit/save any of this layouts
	 * 
	 * @return Defined class layouts
	 */
	public ArrayList<String> getLayoutNames();
	/**
	 * Returns true if the current layout
	 * for this class is a system layout
	 * 
	 * @param name The name of the system layout
	 * @return boolean
	 */
	public boolean isSystemLayout(String name);
	/**
	 * Returns user layouts
	 *
	 * @return The user layouts
	 */
	public ArrayList<CClassLayout> getUserLayouts();
	/**
	 * Returns true if the layout has saved user defined layouts
	 * 
	 * @return boolean
	 */
	public boolean hasUserLayouts();
	/**
	 * Returns the layouts for a
	 * specific class
	 * 
	 * @param  cclass The class for which the layouts has to be retrieved
	 * @return The layouts for the class
	 */
	public ArrayList<CClassLayout> getLayoutsFromClass(CClass cclass);
	/**
	 * Switches to layout with the given name
	 * 
	 * @param  name The name of the layout
	 * @return CClassLayout
	 */
	public CClassLayout switchLayout(String name);
	/**
	 * Saves and returns the layout
	 * 
	 * @param layoutToSave The layout to be saved
	 * @param layoutName The name of the layout
	 * @return CClassLayout
	 */
	public CClassLayout saveLayout(CClassLayout layoutToSave, String layoutName) throws CClassLayoutException;
	/**
	 * Deletes layout
	 * 
	 * @param layoutToDelete The layout to be deleted
	 */
	public void deleteLayout(CClassLayout layoutToDelete) throws CClassLayoutException;
	/**
	 * Guesses the best name for saving the active user layout (used only when having double click on object hierarchy)
	 * 
	 * @return The guessed name
	 */
	public String getSuggestedActiveLayoutSaveName();
	/**
	 * Returns the classes that can be root nodes of the class layout
	 * 
	 * @return List of CClass
	 */
	public ArrayList<CClass> getAvailableBaseClasses();
	/**
	 * Returns the relations that can be traversed from a certain node.
	 * 
	 * @param node The node for which the relations have to be retrieved
	 * @return The relations for the nodes
	 */
	public ArrayList<CClassRelation> getAvailableRelations(CClassLayoutNode node);
	/**
	 * Adds a basic class node to the current layout
	 * 
	 * @param  nodeClassView The class node to be added
	 * @return The class node to be added
	 */
	public CClassLayoutNode addBaseClass(CClassView nodeClassView);
	/**
	 * Removes a base class node. This can only happen if a
	 * layout is in creation mode
	 * 
	 * @param node The class node to be removed
	 */
	public void removeBaseClass(CClassLayoutNode node);
	/**
	 * Adds a node based on relation traversal.
	 * 
	 * @param parent The path from parent node
	 * @param relation The relation class node to be added
	 * @param relatedToClassView The class that is related to the added node
	 * @return The class layout node to be added
	 */
	public CClassLayoutNode addRelation(CClassLayoutNode parent, CClassRelation relation, CClassView relatedToClassView);
	/**
	 * Adds multiple nodes based on relation traversal.
	 * 
	 * @param parent The parent node
	 * @param relations The relations to be added
	 * @return The class layout nodes to be added
	 */
	public CClassLayoutNode[] addRelations(CClassLayoutNode parent, HashMap<CClassRelation, CClassView> relations);
	/**
	 * Removes a node that has been added by a relation traversal.
	 * 
	 * @param node The node to be removed
	 * @param parent The parent node for which a node has to be removed
	 */
	public void removeRelation(CClassLayoutNode node, CClassLayoutNode parent);
	/**
	 * Checks if it is possible to save layout
	 * 
	 * @param layoutToSave The layout to be saved
	 * @param layoutName The name of the layout
	 * @return If the layout can be saved
	 */
	public boolean canSaveLayout(CClassLayout layoutToSave, String layoutName) throws CClassLayoutSaveException;
	/**
	 * Adds a link from source to reference. Both nodes need to be of the same base.
	 * 
	 * @param source The source node
	 * @param reference The node to which the source needs to be attached
	 */
	public void setReferenceNode(CClassLayoutNode source, CClassLayoutNode reference);
	/**
	 * Adds a CClassLayoutListener
	 * 
	 * @param listener The listener to be added
	 */
	public void addClassLayoutListener(IClassLayoutManagerListener listener);
	/**
	 * Removes a CClassLayoutListener
	 * 
	 * @param listener The listener to be removed
	 */
	public void removeClassLayoutListener(IClassLayoutManagerListener listener);
	/**
	 * Adds a system class layout handler to the layout manager. There can be only one handler registered for a give system layout name. 
	 * 
	 * @param handler - handler to be added
	 * @param replace - replaces existing system layout generator if present
	 */
	public void registerSystemClassLayoutHandler(ISystemClassLayoutHandler handler, boolean replace);
	/**
	 * Removes a system class layout handler from the layout manager.
	 * 
	 * @param handler - handler to be removed
	 */
	public void unregisterSystemClassLayoutHandler(ISystemClassLayoutHandler handler);
	/**
	 * Changes node properties, although all properties will be actually changed, the method
	 * expects at least a node as an argument.
	 * 
	 * @param classView The class view of the node which has to be updated
	 * @param filter The java filter applied
	 * @param sortExpression The expression for sorting
	 * @param node The node for which the properties have to be changed
	 * @param refNode The reference node
	 * @param sql The sql expression to be applied
	 * @param hiddenFields The fields to be hidden
	 */
	public void changeNodeProperties(CClassView classView, CSQLExpression filter, CSQLExpression sortExpression, CClassLayoutNode node, CClassLayoutNode refNode, CSQLConstraint sql, String[] hiddenFields) throws CClassLayoutException;
	/**
	 * Trivial method that refreshes the active layout to refresh every node of the class (used when having
	 * user defined fields which influence the total row counter.
	 */
	public void refreshActiveLayout();
	/**
	 * Opens Object Hierarchy after deleting all the existing nodes
	 */
	public void openObjectHierarchy(); 
	
}
