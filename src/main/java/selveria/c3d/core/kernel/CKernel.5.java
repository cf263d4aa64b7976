package selveria.c3d.core.kernel;

import selveria.c3d.core.i18n.CI18n;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.CSearchEngineException;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import java.util.ArrayList;

// Holds the search engine and object engine inner classes, which look up, add,
// and remove components and containers and keep the instance table and
// relations in step with the database.
public class CKernel extends CAppObject {

  private InstancesTable instanceTable ;
  private CComponentPropertyManager componentPropertyManager;
  private ContainerRelationEngine containerRelationEngine;
  private RootContainer rootContainer;
  private IContextObject viewComposer;
  private IContextObject dbEngine;

  private String INSTANCES_REFERENCE = "Instances";
  private String RELATIONS_REFERENCE = "Relations";

  private String INSTANCES_NAME = "Instances";
  private String RELATIONS_NAME = "Relations";
  private String LOCKED_NAME = "Locked";

  class SearchEngine implements ISearchEngine {

    public CComponent getComponent(String componentId) {
      return getComponent("Component", componentId);
    }

    public CComponent[] getComponents() {
        return instanceTable.getOnlyComponents();
    }

    public CComponent[] getComponents(String class_id) {
      return instanceTable.getComponents(class_id);
    }

    public CContainer getContainer(String class_id, String componentId) {
	// Plain components are kept under the class id "Component", so no container is looked up
	// there.
	if (class_id.equals("Component"))
		return null;
      // This cast assumes every entry under any other class id is a container.
      return (CContainer) instanceTable.getComponent(class_id,componentId);
    }

    public CContainer[] getContainers(String class_id) {
      return instanceTable.getContainers(class_id);
    }

    public CContainer[] getContainers() {
      return instanceTable.getAllContainers();
    }

    public CComponent[] getInstances() {
      return instanceTable.getInstances();
    }

    public CComponent getComponent(String class_id, String componentId) {
	return instanceTable.getComponent(class_id,componentId);
    }

    public CComponent[] getComponents(String class_id,  CSQLSelect query, String componentId) throws CSearchEngineException {
      	try {

      		IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
      		// An index of 0 is taken as no match, and the lookup is retried with the trimmed name.
      		int index = getFieldIndex(rs.getMetaData(),componentId);
     		if (index==0)
        		index = getFieldIndex(rs.getMetaData(),componentId.trim());

      		ArrayList list = new ArrayList(10);

      		while (rs.next()) {
		  		String component_id = rs.getString(index);

		  		// Without a given class, each row names its own class
		  		String rowClassId = class_id == null ? rs.getString("class") : class_id;

          		// Rows whose component is not in the instance table are skipped, so the result can
          		// be shorter than the row count.
          		CComponent component = instanceTable.getComponent(rowClassId,component_id);
          		if (component!=null)
            			list.add(component);
      		}

              rs.close();

      		CComponent result[] = new CComponent[list.size()];
      		list.toArray(result);

      		return result;
      } catch (Exception e) {
              CSearchEngineException exception = new CSearchEngineException();
              exception.setPreviousException(e);
              exception.setMessage(CI18n.getString("Error fetching components"));
              throw exception;
     }
    }

    public CComponent[] getComponents(CSQLSelect query, String componentId) throws CSearchEngineException {
      return getComponents(null,query,componentId);
   }
}

  class ObjectEngine implements IObjectEngine {

    private ArrayList listeners = new ArrayList(10);

    private String selectAliasName = "v";
    private String joinAliasName = "join_temporary_select";

    public String getInstancesTableName() {
      return INSTANCES_NAME;
    }

    public String getLockedTableName() {
      return LOCKED_NAME;
    }

    public String getRelationsTableName() {
      return RELATIONS_NAME;
    }

    public String getInstancesTableReference() {
      return INSTANCES_REFERENCE;
    }

    public String getRelationsTableReference() {
      return RELATIONS_REFERENCE;
    }

    public boolean isInstancesEmpty() {
      return instanceTable.isEmpty;
    }

    public void addObjectEngineListener(IObjectEngineListener listener) {
       // The same listener can be added twice and is then called twice; a removal takes out one
       // occurrence.
       listeners.add(listener);
    }

    public void removeObjectEngineListener(IObjectEngineListener listener) {
      listeners.remove(listener);
    }

    /**
     * Type 0 is used for additions and type 1 for removals throughout this class.
     */
    private void fireEvent(int type, Object component) {
      fireEvent(new CObjectEngineEvent(type,component));
    }

    private void fireEvent(int type, Object object, String method) {

      fireEvent(new CObjectEngineEvent(type,object,method));
    }

     private void fireEvent(int type, CContainer container, Object object) {
      fireEvent(new CObjectEngineEvent(type,container,object));

     }

    private void fireEvent(int type, CContainer container, Object object, String method) {
    	fireEvent(new CObjectEngineEvent(type,container,object,method));
    }

    /**
     * Listeners run in the order they were added; one that throws stops the rest and the exception
     * reaches the caller.
     */
    private void fireEvent(CObjectEngineEvent event) {
      for (int i = 0; i< listeners.size(); i++)
    	  ((IObjectEngineListener)listeners.get(i)).objectEngineFired(event);
    }

    public CContainer getRootContainer() {
      // Created on first use and kept in the outer field, so every caller gets the same root
      // container.
      if (rootContainer == null)
        rootContainer = new RootContainer();
      return rootContainer;
    }

    public CComponent add(CComponent component) throws CObjectEngineException {
      return add(component, false);
    }

    /**
     * Silent mode applies to the instance table only; this engine's listeners still get the type-0
     * event.
     */
    public CComponent add(CComponent object, boolean silentMode) throws CObjectEngineException {
	try {
		instanceTable.setSilentMode(silentMode);
		CComponent result = instanceTable.addComponent(object);
			fireEvent(0,object);
	  return result;

	} catch (Exception e) {
	      return null;
	}

    }

    public CComponent[] add(CComponent[] components) throws CObjectEngineException {
	return add(components, false);
    }

    public CComponent[] add(CComponent[] components, boolean silentMode) throws CObjectEngineException {
      try {

 		if (silentMode)
 			instanceTable.setSilentMode(true);
	instanceTable.addComponents(components);

	// The whole array goes out as one event, not one event per component.
	fireEvent(0,components);

	if (silentMode)
 		instanceTable.setSilentMode(false);

	return components;
      } catch (Exception e) {
	return null;
      }
    }


   public CComponent remove(CComponent component) throws CObjectEngineException {
	        // Silent is false, so internalRemove fires nothing and this method sends the single
	        // removal event.
	        CComponent  cComponent =  internalRemove(component,false,false);
		instanceTable.updateIsEmpty();

		if (cComponent != null)
			fireEvent(1,cComponent);

    	return  cComponent;
     }

    public CComponent[] remove(CComponent[] components) throws CObjectEngineException {
      ArrayList list = new ArrayList();

      for (int i = 0; i < components.length; i++) {
      	CComponent removedComponent = internalRemove(components[i], false, false);
      	if (removedComponent != null)
      	       list.add(removedComponent);
      }

      CComponent[] result = new CComponent[list.size()];
      list.toArray(result);

	  instanceTable.updateIsEmpty();
	  // The event fires even when nothing was removed, with an empty array.
	  fireEvent(1,result);
      return result;
    }


	public CComponent[] removeContainers(CSQLSelect query, String classId, String id) throws CObjectEngineException {
		try {
		// Creating a temp Table according to the query


                CSQLSelect createTableQuery = new CSQLSelect();
                // classId and id are column names; each is qualified with the alias of one side of
                // the view.
                CSQLFieldExpression c1E = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("cont_to_be_removed"),classId));
                CSQLFieldExpression idE = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("cont_to_be_removed"),id));

                CSQLFieldExpression c1E2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_compared"),classId));
                CSQLFieldExpression idE2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_compared"),id));

                CSQLView view = getTableInInstances("cont_to_be_removed","to_be_compared",query,c1E2,idE2);

                createTableQuery.setDistinct(true);
                createTableQuery.addSelectExpresssion(c1E);
                createTableQuery.addSelectExpresssion(idE);
                createTableQuery.addFrom(view);


                // The table name ends with the current time in milliseconds, e.g. deleteTempCont
                // followed by the millisecond count.
                CSQLTableName tableName = new CSQLTableName("deleteTempCont"+System.currentTimeMillis(),true);
                CSQLTable queryTable;
                try {
                        queryTable = ((IViewComposer)viewComposer.getObject()).createTable(tableName.getTableName(), createTableQuery, tableName);
                } catch (Exception e) {
                        CObjectEngineException exception1 = new CObjectEngineException();
                        exception1.setMessage(CI18n.getString("Object Engine Failed: Creating temporary deletion table"));
                        exception1.setPreviousException(e);
                        throw exception1;
                }

                CSQLSelect selectQuery = new CSQLSelect();
                selectQuery.addFrom(queryTable);
                selectQuery.setDistinct(true);

		// removeUnlocked returns null when nothing was removed, and then no event fires and the
		// empty flag is not refreshed.
		CComponent[] removedComponents = removeUnlocked(selectQuery, classId, id);
		if (removedComponents != null) {
			instanceTable.updateIsEmpty();
			fireEvent(1,removedComponents);
		}
		// A failed drop is reported even though the components were already removed and the event
		// fired.
		try {
	                CSQLDropTable dropTempTable = new CSQLDropTable();
                    dropTempTable.setTable(queryTable);
                    ((IDBEngine)dbEngine.getObject()).executeUpdate(dropTempTable);
		} catch (Exception e) {
	                    CObjectEngineException exception1 = new CObjectEngineException();
	                    exception1.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary Deletion table"));
	                    exception1.setPreviousException(e);
	                    throw exception1;
		}
	return removedComponents;

	} catch (Exception e) {
		CObjectEngineException obExp = new CObjectEngineException();
      		obExp.setMessage(CI18n.getString(""));
      		obExp.setPreviousException(e);
		throw obExp;

	}
    }

    /**
     * The query must give the class id in column 1 and the component id in column 2.
     */
    private CComponent[] removeUnlocked(CSQLSelect query, String classId, String id) throws Exception  {
       	ArrayList removedComponents = new ArrayList();
      	IResultSet result = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
      	while (result.next()) {
			String c_Id = result.getString(1);
			String comp_Id = result.getString(2);

        		CComponent component = instanceTable.getComponent(c_Id, comp_Id);
        		if (component != null) {
        			// Properties go first, then parent and child links, then the instance entry.
        			componentPropertyManager.removePropertiesFromComponent(null, component,true);

				CContainer[] parents = containerRelationEngine.getParents(component);
					if (parents != null) {
						if (parents.length != 0)
							for (int j = 0; j < parents.length; j++) {
								if (parents[j] != null)
									containerRelationEngine.removeChildSpecial(parents[j],component);
							}
					}

	                    CComponent[] children = null;
        	            if (component instanceof CContainer)
	                            children = containerRelationEngine.getChildren((CContainer)component);
        	            if (children != null) {
        	                    for (int k = 0; k < children.length; k++)
        	                            containerRelationEngine.removeChildSpecial((CContainer) component,children[k]);
        	            }

        	            instanceTable.removeComponentSpecial(component);
        	            removedComponents.add(component);
                         }
     	}
	result.close();

        // Relation and instance rows are deleted through the query after the loop, so rows for
        // components not held in memory go too.
        containerRelationEngine.deleteContainerSpecial(query,classId,id);
        instanceTable.removeContainersSpecial(query, classId, id);

        CComponent[] result1 = null;
        if (removedComponents.size() != 0) {
		result1 = new CComponent[removedComponents.size()];
       		removedComponents.toArray(result1);
	}

        // Returns null, not an empty array, when no component was removed.
        return result1;
    }

    /**
     * Unlike removeUnlocked, this cuts links but leaves properties and instances, and deletes
     * relation rows only when the query returned at least one row.
     */
    private void removeLocked(CSQLSelect query, String classId, String id) throws Exception  {
        IResultSet result = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
	boolean deleted = false;
            while (result.next()) {
                        String c_Id = result.getString(1);
                        String comp_Id = result.getString(2);
			deleted = true;
                        CComponent component = instanceTable.getComponent(c_Id, comp_Id);
                        if (component != null) {

		                CContainer[] parents = containerRelationEngine.getParents(component);
				if (parents != null) {
					if (parents.length != 0)
        	                                        for (int j = 0; j < parents.length; j++) {
        	                                                if (parents[j] != null)
        	                                                        containerRelationEngine.removeChildSpecial(parents[j],component);
        	                                        }
				}

	                    CComponent[] children = null;
        	            if (component instanceof CContainer)
	                            children = containerRelationEngine.getChildren((CContainer)component);
        	            if (children != null) {
        	                    for (int k = 0; k < children.length; k++)
        	                            containerRelationEngine.removeChildSpecial((CContainer) component,children[k]);
        	            }
                         }
                }
        result.close();
        if (deleted)
                containerRelationEngine.deleteContainerSpecial(query,classId,id);
    }

    public CComponent[] removeComponents(CSQLSelect query, String id) throws CObjectEngineException {
		try {
		// Creating a temp Table according to the query


                CSQLSelect createTableQuery = new CSQLSelect();
                // The class expression is the constant "Component", so only plain components are
                // matched in the instances table.
                CSQLConstantExpression c1E = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40),"Component"));
                CSQLFieldExpression idE = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_removed"),id));

                CSQLFieldExpression idE2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_compare"),id));
                CSQLView view = getTableInInstances("to_be_removed","to_compare",query,c1E,idE2);

                createTableQuery.setDistinct(true);
                // The temporary table holds only the id column, so the loop below reads the id
                // from column 1.
                createTableQuery.addSelectExpresssion(idE);
                createTableQuery.addFrom(view);

                CSQLTableName tableName = new CSQLTableName("deleteTemp"+System.currentTimeMillis(),true);
                CSQLTable queryTable;
                try {
                        queryTable = ((IViewComposer)viewComposer.getObject()).createTable(tableName.getTableName(), createTableQuery, tableName);
                } catch (Exception e) {
                        CObjectEngineException exception1 = new CObjectEngineException();
                        exception1.setMessage(CI18n.getString("Object Engine Failed: Creating temporary deletion table"));
                        exception1.setPreviousException(e);
                        throw exception1;
                }

                CSQLSelect selectQuery = new CSQLSelect();
                selectQuery.addFrom(queryTable);
                selectQuery.setDistinct(true);
		ArrayList removedComponents = new ArrayList();
                IResultSet rSet = ((IDBEngine)dbEngine.getObject()).executeQuery(selectQuery);
		try {
		// Property removals are grouped in one bulk change; the finally block always ends it, even
		// when the loop throws.
		componentPropertyManager.startBulkChange();
	               while (rSet.next()) {
				String comp_Id = rSet.getString(1);
	                        CComponent component = instanceTable.getComponent("Component", comp_Id);
	                        if (component != null) {
					componentPropertyManager.removePropertiesFromComponent(null, component, true);

	                                CContainer[] parents = containerRelationEngine.getParents(component);
					if (parents != null) {
						if (parents.length != 0)
	                                        	for (int j = 0; j < parents.length; j++) {
        	                                        	if (parents[j] != null)
                	                                        	containerRelationEngine.removeChildSpecial(parents[j],component);
                        	                        }
					}

	                                // Plain components have no children, so only parent links are
	                                // cut before the instance is removed.
	                                instanceTable.removeComponentSpecial(component);
					removedComponents.add(component);
	                         }
	                }
	       } finally {
 			componentPropertyManager.endBulkChange();
	       }
                containerRelationEngine.deleteComponentSpecial(selectQuery,id);
                instanceTable.removeComponentsSpecial(selectQuery);
                CComponent[] result = null;
                // The empty flag and the event are updated only when something was removed;
                // otherwise null is returned.
                if (removedComponents.size() != 0) {
                        result = new CComponent[removedComponents.size()];
                       	removedComponents.toArray(result);
			instanceTable.updateIsEmpty();
                        fireEvent(1,result);
                }


		try {
			CSQLDropTable dropTempTable = new CSQLDropTable();
	                dropTempTable.setTable(queryTable);
			((IDBEngine)dbEngine.getObject()).executeUpdate(dropTempTable);
		} catch (Exception e) {
	                    CObjectEngineException exception1 = new CObjectEngineException();
	                    exception1.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary Deletion table"));
	                    exception1.setPreviousException(e);
	                    throw exception1;
		}
		    	rSet.close();
		return result;

	} catch (Exception e) {
		CObjectEngineException obExp = new CObjectEngineException();
	        obExp.setMessage(CI18n.getString("Error in removing components at once"));
	        obExp.setPreviousException(e);
		throw obExp;

	}
    }


    public CComponent remove(CContainer container, boolean spread) throws CObjectEngineException {
	CComponent  cComponent =  internalRemove(container,spread,false);
	instanceTable.updateIsEmpty();

	if (cComponent != null)
		fireEvent(1,cComponent);
	return cComponent;
    }

    /**
     * Properties are removed and parent links cut before the existence check, so a component
     * missing from the instance table is still detached in memory and then null is returned.
     */
    private CComponent internalRemove(CComponent component, boolean spread,boolean silent) throws CObjectEngineException {
      try {

                componentPropertyManager.removePropertiesFromComponent(null, component);

      		CContainer[] parents = containerRelationEngine.getParents(component);
		if (parents != null)
      			for (int i = 0; i < parents.length; i++)
				containerRelationEngine.removeChild(parents[i],component);


		CComponent existingComponent = instanceTable.getComponent(component.getClassId(),component.getComponentId());
		if (existingComponent==null)
			return null;

		CComponent[] children = null;
		if (component instanceof CContainer)
			children = containerRelationEngine.getChildren((CContainer)component);

                if (children != null) {
			CSQLTable tempTable = null;
			CSQLDelete deleteStatement;
			boolean temporary = false;
			// For a temporary RTContainer no database tables are composed and no relation rows
			// deleted, and tempTable stays null, so only in-memory links and instances are
			// removed.
			if (component instanceof RTContainer)
				temporary = ((RTContainer)component).isTemporary();
			if (!temporary) {
				// Compose Content Table( create a table which have all the content information)
				CSQLTable contentTable = composeContentTable(component);
				// Compose Delete Table( create a table which have all the components id which should be deleted)
				tempTable = composeDeleteTable(component, contentTable);
				// Drop Table(drop content table)
				dropTable(contentTable);
				// Compose Delete Statement ( delete relations )
				deleteStatement = composeRelationDeleteStatement(component, tempTable, spread);
				((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
			}
			// The relation engine is silenced while children are unlinked, so it fires nothing for
			// each link.
			containerRelationEngine.setSilentMode(true);
			for (int i = 0; i  < children.length; i++) {
				// With spread, each child is cut from every parent and then removed as an
				// instance; without it only the link to this container is cut and the children
				// stay.
				if (spread) {
					CContainer[] cParents = containerRelationEngine.getParents(children[i]);
					if (cParents != null)
						for (int j = 0; j < cParents.length; j++)
							containerRelationEngine.removeChild(cParents[j],children[i]);
				} else
					containerRelationEngine.removeChild((CContainer)component, children[i]);
			}
			containerRelationEngine.setSilentMode(false);
			CComponent removedComponent = instanceTable.removeComponent(component);
			// An event fires here only when silent is true; the public remove methods pass false
			// and fire one type-1 event themselves, so nothing is reported twice.
			if ((removedComponent != null) && silent)
				fireEvent(1,removedComponent);
			if (spread) {
				if (tempTable != null) {
					deleteStatement = composeInstancesDeleteStatement(component, tempTable);
                      			((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
				}
				instanceTable.setSilentMode(true);
				for (int i = 0; i  < children.length; i++) {
					instanceTable.removeComponent(children[i]);
				}
				instanceTable.setSilentMode(false);
				// All removed children are reported in one type-1 event holding the child array,
				// whatever the silent flag.
				fireEvent(1,children);
			}
			if (tempTable != null)
				dropTable(tempTable);
                } else {
			CComponent removedComponent = instanceTable.removeComponent(component);
			if ((removedComponent != null) && silent)
				fireEvent(1,removedComponent);
		}
		// The component that was passed in is returned, not the instance held in the instance
		// table.
		return component;

	} catch (Exception e) {

		// Every failure becomes a null return, so callers cannot tell a failure from a component
		// that was not present.
		return null;
	}
    }

    private void dropTable(CSQLTable tempTable) throws Exception {
             CSQLDropTable dropTempTable = new CSQLDropTable();
             dropTempTable.setTable(tempTable);
                            ((IDBEngine) dbEngine.getObject()).executeUpdate(dropTempTable);
    }

  }

 }
