package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

import java.util.HashMap;

/**
 * Contract for filling, emptying and editing containers of components. Every mutating operation
 * declares CObjectEngineException, so callers must handle failure on each call.
 */
public interface IObjectEngine
{				     		    
    /**
     * Fixed key string for this engine. Any code that looks the engine up by this value needs the
     * exact spelling.
     */
    public static final String ID="OBJECT_ENGINE";

    // populate
    // populate all the containers contained in the array
    // of containers.
    public CContainer populateContainer( CContainer container, String rootID, CComponent[] componentsToBeLoaded )
					throws CObjectEngineException;
    
    /**
     * Same as the overload above but takes no rootID.
     */
    public CContainer populateContainer( CContainer container, CComponent[] componentsToBeLoaded )
					throws CObjectEngineException;

    /**
     * Fills the container from a class view, narrowed by the given constraint and rooted at
     * rootID.
     */
    public CContainer populateContainer( CContainer container, CClassView classView, String rootID, CSQLConstraint constraint )
					throws CObjectEngineException;

    // suppose CBlock1.Block2 is aggregated to Block3 and I am loading only Block1 then Block3 will be loaded if
    // UV - User Variable : "Block3" is present in aggrregation table and 
    // atributeName2 UV present in select string and matches attribute "blockname" in relations table and 
    // atributeName present in select string is equal to attribute "blockname" in instances table.
    // So,"Block3" will be included in select string for searching
    // For every Block3 thus found in aggregation table, need to find CBlock2 thats connected to it.
    // populateContainer will load instances 
    
    // it populates from a set of select strings returned by the CSQLSelect input param
    // it finds a few components that have been aggregated.
    public CContainer populateContainer( CContainer container, CSQLSelect select, String atributeName, CClass c3dClass, String atributeName2)
					throws CObjectEngineException;    

    // it depopulates based on set(set1) of select strings
    // it finds a few components that have been aggregated
    public void depopulateContainer( CContainer container, CSQLSelect select, CClass c3dClass, String atributeName ) 
					throws CObjectEngineException;

    /**
     * Takes no component list, unlike the overloads below.
     */
    public void depopulateContainer( CContainer container ) throws CObjectEngineException;

    public void depopulateContainer( CContainer container, CComponent[] componentsToBeUnloaded )
					throws CObjectEngineException;

    /**
     * Single-component form of the array overload above.
     */
    public void depopulateContainer( CContainer container, CComponent componentToBeUnLoaded )
					throws CObjectEngineException;

    // returns newly created components
    // it replaces each single record in set1 by a set of records found in set2 ( related )
    public CComponent[] newComponents( CComponent[] containersToBeUnloaded, CSQLSelect select, 
					  String atributeName ) throws CObjectEngineException;

    /**
     * The map is a raw HashMap, so its key and value types are not checked at compile time.
     */
    public CContainer[] newContainers( HashMap alreadyLoadedRootContainers ) throws CObjectEngineException;

    // newContainers remain unassigned with any components even if they are created on the fly.
    // This difference in behaviour is because components created here are referenced only once
    // and they can be added to the newly created containers. When adding components to populated
    // containers( which can be referenced both from the caller and the new container), it should not 
    // simply enter a components in the members[] in the container.
    public CContainer[] newContainers( CClass c3dClass, CSQLSelect select, String uniqueAttributeName )
					 throws CObjectEngineException;  

    /**
     * Builds containers for one class from the given component labels.
     */
    public CContainer[] newContainers( CClass c3dClass, String[] classComponentLabels ) throws CObjectEngineException;

    public CContainer[] newContainers( CClassView classView, CSQLConstraint constraint ) throws CObjectEngineException;

    // it gets all the classes from 'aggregates' to search on the basis of cclass and 
    // aggr blocks on the basis of filtering condition of cclass
    // it finds only those aggregates ( a few ) blocks which have been aggregated
    public CContainer[] aggregate( CClass cclass, CClassView plugBayView, CSQLConstraint constraint, String aggrClass )
					 throws CObjectEngineException;

    public CContainer[] aggregate( String aggregationClass1, String aggregationRelnType, CSQLSelect selectSet1, 
		       String aggregationDestinationActualClass1, String aggregationDestinationAttribute1)
						 throws CObjectEngineException;
    
    public CContainer[] aggregate( String aggregationClass, String aggregationRelnType, CSQLSelect select, String instanceName,
		      String instanceNameRelnAttribute , boolean considerRelationsNodeInfo, String aggregatedClassName
		      , boolean considerrelationsNodeConnectivityInfo) throws CObjectEngineException;

    public CContainer[] aggregate( String aggregationClass, String aggregationRelnType, CSQLSelect select, String instanceName,
		      String instanceNameRelnAttribute , boolean considerRelationsNodeInfo, String aggregatedClassName
		      , boolean considerrelationsNodeConnectivityInfo, CAggregation aggr) throws CObjectEngineException;

    public CContainer[] aggregate( CSQLTable aggregatedInstances, CSQLTable tableForThisInstance,
				 String relnAttributeInTable, String relnAttributeValueOfInstance, String handleOfInstance,
				 String ownerIDOfTableAggregated, String ownerIDAttribOfInstance) throws CObjectEngineException;	  

    /**
     * The aggregation IDs and node IDs are passed as two separate views.
     */
    public void unloadContainers( CSQLView aggrIDs, CSQLView nodeIDs ) throws CObjectEngineException;

    public CComponent remove( CComponent comp ) throws CObjectEngineException;

    /**
     * isTopLevelContainer tells the engine whether the container is being removed as a top-level
     * container.
     */
    public CComponent remove( CContainer container, boolean isTopLevelContainer ) throws CObjectEngineException;

    public CComponent[] remove( CComponent[] comps ) throws CObjectEngineException;

    public CComponent add( CComponent comp ) throws CObjectEngineException;

    /**
     * asUpdate selects update handling for a component passed to add.
     */
    public CComponent add( CComponent comp,  boolean asUpdate ) throws CObjectEngineException;

    public CComponent[] add( CComponent[] comps ) throws CObjectEngineException;

    /**
     * forceInsert is the only difference from the single-argument array overload.
     */
    public CComponent[] add( CComponent[] comps, boolean forceInsert ) throws CObjectEngineException;

    public CContainer newContainer( String className, String ID ) throws CObjectEngineException;

    /**
     * The third argument, multicory, is the only difference from the two-argument form.
     */
    public CContainer newContainer( String className, String ID, boolean multicory ) throws CObjectEngineException;

    public CContainer newContainer( CClass cls, String className) throws CObjectEngineException;

    public CContainer[] removeContainers( CContainer[] containers ) throws CObjectEngineException;

    public CContainer[] removeContainers(CClass cls, CSQLSelect select, String attributeName ) throws CObjectEngineException;

    /**
     * Unlike the other removeContainers overloads, this one returns CComponent[] rather than
     * CContainer[].
     */
    public CComponent[] removeContainers( CSQLSelect selectStrings, String ownerInstanceName, 
		  String ownerTableReference ) throws CObjectEngineException;

    public CComponent[] removeComponents(CSQLSelect selectStrings, String ownerInstanceName) throws CObjectEngineException;

    /**
     * Declares no exception, unlike the load and remove operations.
     */
    public boolean isInstancesEmpty();

    public String getInstancesTableName();

    public String getRelationsTableName();

    public String getLockedTableName();

    /**
     * Each table has its own accessor here, separate from the matching get...TableName method.
     */
    public String getRelationsTableReference();

    public String getInstancesTableReference();

    public void addObjectEngineListener( IObjectEngineListener oel );

    public void removeObjectEngineListener( IObjectEngineListener oel );

    public CContainer getRootContainer();

    /**
     * The parameter is named pairViewController, but any IContainerController is accepted.
     */
    public void addContainerController( IContainerController pairViewController );

    public void removeContainerController( IContainerController pairViewController );
}
