/*
 * Abstract, stateless description of a container update job, in which every member is abstract. A
 * subclass supplies two views: a container–children relation and a containers source, with the
 * property names to read from each. It also supplies the container and children classes, create,
 * edit, populate, depopulate and remove methods, integer index mappings for parameter rows, and
 * snippets for new, updated and removed containers and children. How these pieces combine is left
 * entirely to the code that calls the template.
 */
package com.selveria.c3d.core.updatecontainer;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.method.CMethod;
import com.selveria.c3d.core.snippet.CSnippet;

public abstract class CUpdateContainerTemplate {


	public abstract String getTemplateName();
	/**
	 * Lets callers test whether this template applies to a given container class.
	 */
	public abstract boolean isForClass( CClass containerClass);
	
	public abstract boolean isMutuallyExclusive();
	public abstract boolean isNullParent();
	public abstract boolean getColorizeComponents();
	
	/**
	 * Relation view and the names read from it: the container ID property, the children key
	 * properties, the other children properties and the children ID property.
	 */
	public abstract IView getContainerChildrenRelationSource();	
	public abstract String getContainerIdPropertyInRelationSource();
	public abstract String[] getChildrenKeyPropertiesInRelationSource();
	public abstract String[] getChildrenPropertiesInRelationSource();
	public abstract String getChildrenIdPropertyInRelationSource();

	
	public abstract IView getContainersSource();	
	public abstract String getContainerIdPropertyInContainersSource();
	public abstract String[] getContainerPropertiesInContainersSource();
	
	public abstract CClass getChildrenClass();
	/**
	 * Both index getters declare a checked Exception, so callers must catch or propagate it.
	 */
	public abstract int[] getChildrenKeyIndicesInChildrenProperties () throws Exception;
	public abstract int getChildrenIdIndexInChildrenProperties () throws Exception;
	
	public abstract CClass getContainerClass();
	public abstract int getContainerIdIndexInCreationParametersRow();
	
	public abstract CMethod getCreateMethod();
	public abstract CMethod getEditMethod();
	public abstract CMethod getPopulateMethod();
	public abstract CMethod getDepopulateMethod();
	public abstract CMethod getRemoveMethod();
	
	/**
	 * The mapping arrays are plain int arrays whose entries are defined only by the implementing
	 * subclass.
	 */
	public abstract int[] getIndicesMappingForNewContainersParameters();
	public abstract int getContainerIdIndexInPopulationParametersRow();
	
	public abstract int[] getIndicesMappingForUpdatedContainersParameters(); 
	public abstract int[] getIndicesMappingForRemovedContainersParameters();
	public abstract int[] getIndicesMappingForAddedParameters();
	public abstract int[] getIndicesMappingForUpdatedParameters();
	public abstract int[] getIndicesMappingForRemovedParameters();
	
	public abstract CSnippet getSnippetForNewContainers();
	public abstract CSnippet getSnippetForUpdatedContainers();
	public abstract CSnippet getSnippetForRemovedContainers();
	
	public abstract CSnippet getExecutionSnippetForAddedChildren();
	public abstract CSnippet getExecutionSnippetForUpdatedChildren();
	public abstract CSnippet getExecutionSnippetForRemovedChildren();
	
}
