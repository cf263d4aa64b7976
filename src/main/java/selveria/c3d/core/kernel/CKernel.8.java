package selveria.c3d.core.kernel;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class CKernel extends CAppObject {
  private boolean isProject = false;
  private IContextObject dbEngine;
  private IContextObject viewComposer;
  /**
   * This length of 200 applies to the class, relation name and related class constants in the
   * relation select.
   */
  private CSQLType sqlVarcharType = CSQLType.createVarChar(200);  
  private ContainerRelationEngine containerRelationEngine;
  private InstancesTable instanceTable;
  private ObjectEngine objectEngine;
  private CComponentPropertyManager componentPropertyManager;


  class ObjectEngine implements IObjectEngine {
    private String selectAliasName = "v";
    private String joinAliasName = "join_temporary_select";


    /**
     * Event 3 fires only when the child was actually removed.
     */
    public void depopulateContainer(CContainer container, CComponent component) throws CObjectEngineException {
      if (containerRelationEngine.removeChild(container, component))
        fireEvent(3, container, component);
    }

    /**
     * A null array returns without any event. If removeChildren reports false, event 2 still
     * fires, with an empty array.
     */
    public void depopulateContainer(CContainer container, CComponent[] component) throws CObjectEngineException {
      ArrayList al = new ArrayList(10);

      if (component == null)
        return;

      if (containerRelationEngine.removeChildren(container, component))
        al.addAll(Arrays.asList(component));

      component = new CComponent[al.size()];
      al.toArray(component);

      fireEvent(2, container, component);
    }

    public void depopulateContainer(CContainer container) throws CObjectEngineException {
      this.depopulateContainer(container, containerRelationEngine.getChildren(container));
    }

    public CContainer[] aggregate(String classname, String relatedClassName, CSQLSelect sqlselect,
        String column, String relatedColumn) throws CObjectEngineException {
      // The default call aggregates relations, uses no relation name (so "has_a" applies) and
      // passes false for answerToCaller.
      return aggregate(classname, relatedClassName, sqlselect, column, relatedColumn, true, null, false);
    }

    public CContainer[] aggregate(CSQLTable instanceTable, CSQLTable relationsTable,
        String classField, String componentField, String relatedClassField, String relatedComponentField,
        String relationName) throws CObjectEngineException {
      
      try {
        // Event 11 is fired both after success and in the catch, so every event 10 here is paired
        // with an event 11.
        objectEngine.fireEvent(new CObjectEngineEvent(10, null));
        
        // A null or empty name falls back to "has_a", the same default as the other aggregate
        // overload.
        if (relationName == null || relationName.equals(""))
          relationName = "has_a";      
        
        // Instances are loaded into memory before their rows are copied into the kernel's instance
        // table.
        CContainer[] newInstances = CKernel.this.instanceTable.loadInstances(instanceTable, "class", "component");
        containerRelationEngine.loadRelations(relationsTable, classField, componentField, relatedClassField,
        relatedComponentField);
        
        
        CSQLSelect instanceSelect = new CSQLSelect();
        instanceSelect.addSelectExpresssion(new CSQLFieldExpression(instanceTable.getSQLField("class")));      
        instanceSelect.addSelectExpresssion(new CSQLFieldExpression(instanceTable.getSQLField("component")));
        instanceSelect.addFrom(instanceTable);
        
        CSQLInsertSelect sqlInsert = new CSQLInsertSelect(CKernel.this.instanceTable.sqlInstanceTable, instanceSelect);
        
        ((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);
        
        
        CSQLSelect relationSelect = new CSQLSelect();
        
        // The aliases map the caller's field names onto the column names of the kernel relation
        // table.
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(classField), "class"));        
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(componentField), "component"));
        
        CSQLConstantExpression relNameSql = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), relationName));
        relNameSql.setAlias("relationname");
        relationSelect.addSelectExpresssion(relNameSql);
        
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(relatedClassField), "relatedclass"));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(relatedComponentField), "relatedcomponent"));

        // The relation_id column is copied only on the desktop architecture. Elsewhere the insert
        // has one column fewer.
        if (CSystemChecker.isDesktopArch()){        
          relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relationid"), "relation_id"));
        }     
  
        relationSelect.addFrom(relationsTable);       
                
        CSQLInsertSelect relationInsert = new CSQLInsertSelect(containerRelationEngine.sqlRelationTable, relationSelect);
        
        ((IDBEngine) dbEngine.getObject()).executeUpdate(relationInsert);
        
        objectEngine.fireEvent(new CObjectEngineEvent(11, null));
        
        return newInstances;
 
      } catch (Exception e) {
        objectEngine.fireEvent(new CObjectEngineEvent(11, null));
        CObjectEngineException ex = new CObjectEngineException();
        ex.setPreviousException(e);        
        ex.setMessage(CI18n.getString("Error in Aggrregation"));
        throw ex;
      }

    }
    
    /**
     * This builds NOT (expr IS NULL) AND expr <> '', keeping only values that are both present and
     * non-empty.
     */
    private CSQLConstraint getNotEmptyAndNotNull(CSQLExpression expr){
      CSQLConstraint isNull = new CSQLIsNullConstraint(expr) ;
      CSQLConstraint notNull = new CSQLNotConstraint(isNull);
      
      CSQLConstantExpression emptyValExpr = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), ""));
      CSQLConstraint notEmpty = new CSQLCompareConstraint(expr, CSQLComparisonOperator.NOT_EQUAL_TO, emptyValExpr);
      
      return new CSQLAndConstraint(notNull, notEmpty) ;
    }

    
    public CContainer[] aggregate(String className, String relatedClassName, CSQLSelect sqlselect,
        String relatedColumnName, String columnName, boolean aggregateRelations, String relationName,
        boolean answerToCaller) throws CObjectEngineException {
      return aggregate(className, relatedClassName, sqlselect, relatedColumnName, columnName, aggregateRelations,
          relationName, answerToCaller, null);
    }

    public CContainer[] aggregate(String className, String relatedClassName, CSQLSelect sqlselect,
        String relatedColumnName, String columnName, boolean aggregateRelations, String relationName,
        boolean answerToCaller, CAggregation aggregation) throws CObjectEngineException {
      
      // One exception variable is reused for every failure branch. Each branch sets its own
      // message before throwing.
      CObjectEngineException oee;

      try {
        // The check ignores case, so "component" and "COMPONENT" are rejected too. It runs before
        // event 10 fires, so event 11 is not sent for it.
        if(className.equalsIgnoreCase("Component")){
          oee = new CObjectEngineException();
          oee.setMessage(CI18n.getString("Can't aggregate into components"));
          throw oee;
        }
        // Events 10 and 11 bracket the aggregation. Event 11 is fired on the success path and in
        // the outer catch.
        objectEngine.fireEvent(new CObjectEngineEvent(10, null));
        
        //rewrite the first select to cast the fields to Varchar(1000)
        CSQLTable castedSelectTable = null;
        
        try{
          CSQLSelect webServiceSelect = new CSQLSelect(); 
                           
          // Both key columns are cast to VARCHAR(1000) so that later comparisons and joins see
          // text values of one type, whatever the caller's select returned.
          webServiceSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(
              CSQLType.createVarChar(1000), new CSQLFieldExpression(new CSQLFieldString(relatedColumnName))),
              relatedColumnName));
          
          webServiceSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(
              CSQLType.createVarChar(1000), new CSQLFieldExpression(new CSQLFieldString(columnName))),
              columnName));            
          webServiceSelect.addFrom(new CSQLSelectTableSource("castedselect", sqlselect));
          
          //rewrite the second select, to filter out null and empty values
          CSQLSelect checkNotNullSelect = new CSQLSelect();
          checkNotNullSelect.setDistinct(true);
         
          CSQLConstantExpression interClassExpression = new CSQLConstantExpression(new CSQLVarcharValue(
              CSQLType.createVarChar(1000), relatedClassName), "internal_class");        
          CSQLFunctionExpression newRelatedValue = new CSQLFunctionExpression(
              new CSQLCastFunction(CSQLType.createVarChar(1000), 
                  new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("internal"), relatedColumnName))), relatedColumnName); 
          
          CSQLFieldExpression newComponentField = new CSQLFieldExpression(new CSQLFieldString(columnName));          
          
          CSQLSelect webServiceTestNullSql = new CSQLSelect();        
          
          // The table name is the millisecond clock followed by a random 0..99, concatenated as
          // text. For example, a clock of 123456 and a draw of 7 give "internal_table_1234567".
          CSQLTableName auxiliarTableName = new CSQLTableName("internal_table_"+ System.currentTimeMillis() 
                + new Random().nextInt(100), true);  
        
          webServiceTestNullSql.addSelectExpresssion(interClassExpression);
          webServiceTestNullSql.addSelectExpresssion(newRelatedValue);
          webServiceTestNullSql.addSelectExpresssion(newComponentField);                  
          webServiceTestNullSql.addFrom(new CSQLSelectTableSource("internal", webServiceSelect));
          // Rows whose related or component value is null or empty are dropped before they reach
          // the instances join.
          webServiceTestNullSql.setWhere(new CSQLAndConstraint(
              getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(relatedColumnName))), 
              getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(columnName)))));                                  
          
          CSQLTable webServiceTestNullTable = ((IViewComposer) viewComposer.getObject()).createTable(auxiliarTableName
              .getTableName(), webServiceTestNullSql, auxiliarTableName);
          
          CSQLView instancesView = getTableInInstances("temp_agg_select", "temp_join_select", new CSQLSelect(webServiceTestNullTable), 
                        new CSQLFieldExpression(new CSQLFieldString("internal_class")), new CSQLFieldExpression(new CSQLFieldString(relatedColumnName)));
          
          checkNotNullSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("*")));                                         
          checkNotNullSelect.addFrom( instancesView );
          
          CSQLTableName auxiliarTableNameCasted = new CSQLTableName("new_instances_" + System.currentTimeMillis(), true);
          castedSelectTable = ((IViewComposer) viewComposer.getObject()).createTable(auxiliarTableNameCasted.getTableName(),
              checkNotNullSelect, auxiliarTableNameCasted);
                    
          // This intermediate table is dropped only after castedSelectTable has been built from
          // it.
          dropTable(webServiceTestNullTable);        
         
        } catch (Exception e) {
          oee = new CObjectEngineException();
          oee.setMessage(CI18n.getString("Error reading table instances"));
          oee.setMessageDetail(CI18n.getString("Reading the instances table and its field could not be performed"));
          oee.setPreviousException(e);
          throw oee;
        }
        
        // A null or empty relation name is stored as "has_a" in the relation rows. The original
        // relationName is still what the events receive.
        String relNameValue = "has_a";
        if (relationName != null && !relationName.equals(""))
          relNameValue = relationName;

        CSQLSelect usedSelect = new CSQLSelect();        
        usedSelect.addFrom( castedSelectTable );

        CSQLSelect noInclusionsSql;
        try {
          noInclusionsSql = getSelectNotInRelations(usedSelect, className, columnName,
              relatedClassName, relatedColumnName, relNameValue);        
          noInclusionsSql.setDistinct(true);
        } catch (Exception e) {
          oee = new CObjectEngineException();
          oee.setMessage(CI18n.getString("Error creating select statement"));
          oee.setMessageDetail(CI18n.getString("Could not remove existing relations from the aggregation table"));
          oee.setPreviousException(e);
          throw oee;
        }
        // Create temporary aggregation table.
        CSQLTableName auxiliarTableName2 = new CSQLTableName("atemp"
            + System.currentTimeMillis(), true);
        CSQLTable noInclusionsTable;
        try {
            noInclusionsTable = ((IViewComposer) viewComposer.getObject()).createTable(
                auxiliarTableName2.getTableName(), noInclusionsSql, auxiliarTableName2);          
        } catch (Exception e) {
          oee = new CObjectEngineException();
          oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
          oee.setPreviousException(e);
          throw oee;
        }
      
        // This must run before castedSelectTable is dropped below, because it reads that table.
        CContainer[] newInstances = newContainers(className, castedSelectTable, columnName);
        
        try {          
          dropTable(castedSelectTable);        
        } catch (Exception e) {
          oee = new CObjectEngineException();
          oee.setPreviousException(e);
          oee.setMessage(CI18n.getString("Error droping instances table"));
          throw oee;
        }
   
        // Event 0 fires only when at least one new instance exists. A null or empty array fires
        // nothing.
        if (newInstances != null && newInstances.length > 0)
          fireEvent(0, newInstances, relationName);

        boolean inBC = false;

        try {
          try {
            CSQLSelect noInclusionsFromTempSql = new CSQLSelect();          
            noInclusionsFromTempSql.addFrom(noInclusionsTable);

            CSQLSelect selectUniqueTest = new CSQLSelect();

            // The column order here is class, component, relationname, relatedclass,
            // relatedcomponent, relation_id. It has to match the relation table, because this
            // select is later copied into it by an INSERT ... SELECT.
            CSQLExpression classField = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
                className));
            classField.setAlias("class");
            selectUniqueTest.addSelectExpresssion(classField);

            // This expression is never selected. It is only passed to getTableInInstances as the
            // second key.
            CSQLExpression component = new CSQLFieldExpression(
                new  CSQLFieldString(new CSQLViewName(joinAliasName), columnName));
            CSQLExpression componentId = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(
                selectAliasName), columnName));
            componentId.setAlias("component");
            selectUniqueTest.addSelectExpresssion(componentId);

            CSQLExpression relationField = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
                relNameValue));
            relationField.setAlias("relationname");
            selectUniqueTest.addSelectExpresssion(relationField);

            CSQLExpression relatedClassField = new CSQLConstantExpression(new CSQLVarcharValue(
                sqlVarcharType, relatedClassName));
            relatedClassField.setAlias("relatedclass");
            selectUniqueTest.addSelectExpresssion(relatedClassField);

            CSQLExpression relatedComponentField = new CSQLFieldExpression(new CSQLFieldString(
                new CSQLViewName(selectAliasName), relatedColumnName));
            relatedComponentField.setAlias("relatedcomponent");
            selectUniqueTest.addSelectExpresssion(relatedComponentField);

            CSQLExpression relationid = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
                ""));
            relationid.setAlias("relation_id");
            selectUniqueTest.addSelectExpresssion(relationid);

            CSQLView temporaryTable = getTableInInstances(noInclusionsFromTempSql, classField,
                component);

            selectUniqueTest.addFrom(temporaryTable);

            IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(selectUniqueTest);

            HashMap<CContainer, ArrayList<CComponent>> dataClusters = new HashMap <CContainer, ArrayList<CComponent>>();

            String relatedComponentId;

            CContainer parent;
            CComponent child;
            ArrayList<CComponent> al;

            // Silent mode is on while children are added, so each addition does not raise its own
            // event. It is switched back off after the add loop.
            containerRelationEngine.setSilentMode(true);
          
            while (rs.next()) {
              // Column 2 is the parent's component id and column 5 is the related component id, so
              // these indexes depend on the order in which selectUniqueTest adds its expressions.
              // Reordering those additions breaks this loop.
              relatedComponentId = rs.getString(2); // parent component column
              // A row whose parent is not a registered instance is skipped silently. A parent
              // registered as a plain component aborts the whole aggregation.
              child = instanceTable.getComponent(className, relatedComponentId);            
            
              if(child != null){
                if(!(child instanceof CContainer)){
                  oee = new CObjectEngineException();
                  oee.setMessage(CI18n.getString("One of the parent containers already exists as a component.\nPossibly a volume has been created with the same name and class of the parent container."));
                  throw oee;
                }
              
                parent = (CContainer) child;
                relatedComponentId = rs.getString(5); // related component column
                child = instanceTable.getComponent(relatedClassName, relatedComponentId);        
                // A related component that is not a registered instance is skipped, so its parent
                // may end up with fewer children than rows.
                if (child != null) {
                  al = dataClusters.get(parent);
                  if (al == null) {
                    // The initial capacity of 100 is only a sizing hint. A parent's list grows
                    // beyond it as needed.
                    al = new ArrayList<CComponent>(100);
                    dataClusters.put(parent, al);
                  }
                  al.add(child);
                }
              }
            }
            rs.close();

            // Loop that takes every parent container and adds its collected
            // children to it.
            Iterator it = dataClusters.keySet().iterator();
            while (it.hasNext()) {
              parent = (CContainer) it.next();
              al = dataClusters.get(parent);

              for (int i = 0; i < al.size(); i++) {
                // Only a null, empty or "has_a" relation name adds children to the parent in
                // memory. Other names still get events and relation rows, but addElement is never
                // called for them.
                if (relationName == null || relationName.equals("") || relationName.equals("has_a")) {
                  // The bulk change starts lazily, on the first real addElement. inBC records that
                  // it started, so the finally block ends it only when it was begun.
                  if (!inBC) {
                    componentPropertyManager.startBulkChange();
                    inBC = true;
                  }
                  parent.addElement((CComponent) al.get(i));
                }
              }
            }
            // end loop

            containerRelationEngine.setSilentMode(false);

            // The per-parent events fire only after silent mode is off, as one event per parent
            // with all of its children. The list is copied before clear() empties it.
            it = dataClusters.keySet().iterator();
            while (it.hasNext()) {
              parent = (CContainer) it.next();
              al = dataClusters.get(parent);

              if (al != null) {
                int size = al.size();
                if (size > 0) {
                  CComponent[] components = new CComponent[size];
                  al.toArray(components);
                  al.clear();
                  fireEvent(2, parent, components, relationName);
                }
              }
            }

            dataClusters.clear();

            CSQLTableName auxiliarTableName3 = new CSQLTableName("temp" + System.currentTimeMillis(),
                true);
            CSQLTable multipleNormalAggregates;
            try {
              // The same selectUniqueTest is run again here, this time to store its rows in a
              // table for the relation insert.
              multipleNormalAggregates = ((IViewComposer) viewComposer.getObject()).createTable(
                  auxiliarTableName3.getTableName(), selectUniqueTest, auxiliarTableName3);
            } catch (Exception e) {
              oee = new CObjectEngineException();
              oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
              oee.setPreviousException(e);
              throw oee;
            }

            // Update the relations
            CSQLSelect relationSelect = new CSQLSelect();
            relationSelect.addFrom(multipleNormalAggregates);

            CSQLSelect defSelectRelations;

            // In a project, relation ids come through linkAggToGetRelationId. Otherwise the
            // relation_id column keeps the empty string selected above.
            if (isProject) {
              defSelectRelations = linkAggToGetRelationId(multipleNormalAggregates);
            } else {
              defSelectRelations = relationSelect;
            }
            CSQLInsertSelect silent_insert_multiple_aggregates = new CSQLInsertSelect();
            silent_insert_multiple_aggregates.setTable(containerRelationEngine.sqlRelationTable);
            silent_insert_multiple_aggregates.setSelect(defSelectRelations);

            try {
              ((IDBEngine) dbEngine.getObject())
                  .executeUpdate(silent_insert_multiple_aggregates);
            } catch (Exception e) {
              oee = new CObjectEngineException();
              oee.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
              oee.setPreviousException(e);
              throw oee;
            }
          
            // Both temporary tables created in this method are dropped. A failure here aborts the
            // method, even though the relation rows were already inserted.
            try {
              // Drop the auxiliary tables we created.
              CSQLDropTable dropAuxTable = new CSQLDropTable();
              dropAuxTable.setTable(noInclusionsTable);
              ((IDBEngine) dbEngine.getObject()).executeUpdate(dropAuxTable);

              dropAuxTable = new CSQLDropTable();
              dropAuxTable.setTable(multipleNormalAggregates);
              ((IDBEngine) dbEngine.getObject()).executeUpdate(dropAuxTable);
            } catch (Exception e) {
              oee = new CObjectEngineException();
              oee.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary tables"));
              oee.setPreviousException(e);
              throw oee;
            }

            objectEngine.fireEvent(new CObjectEngineEvent(11, null));
          } catch (Exception e) {
            objectEngine.fireEvent(new CObjectEngineEvent(11, null));
            oee = new CObjectEngineException();
            oee.setPreviousException(e);
            oee.setMessage(CI18n.getString("Error aggregating containers"));
            throw oee;
          }
        } finally {
          // This runs on success and on every failure after inBC was set, so a bulk change that
          // was started is always ended.
          if (inBC)
            componentPropertyManager.endBulkChange();
        }

        return newInstances;
      } catch (Throwable e) {
        // Every Throwable from this method, including the CObjectEngineExceptions built above,
        // passes through rethrow$.
        throw rethrow$(e);
      }
    }

  }

}
