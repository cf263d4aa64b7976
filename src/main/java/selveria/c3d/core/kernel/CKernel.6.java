package selveria.c3d.core.kernel;

import selveria.c3d.core.i18n.CI18n;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import java.util.ArrayList;

/**
 * Kernel object that owns the component property manager, relation engine, instance table and the
 * database and view-composer contexts used by the inner object engine.
 */
public class CKernel extends CAppObject {
    private CComponentPropertyManager componentPropertyManager;
    private ContainerRelationEngine containerRelationEngine;
    private IContextObject dbEngine;
    private InstancesTable instanceTable;
    private IContextObject viewComposer;
    /**
     * Type of every class and component literal built here; only the class filter of the except
     * check in newComponents uses a 40-character varchar instead.
     */
    private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

    /**
     * Object engine over the kernel's instance and relation tables. Creations fire event code 0
     * and removals fire event code 1.
     */
    class ObjectEngine implements IObjectEngine {
	    /**
	     * Alias of the derived table wrapping the except select in newComponents, so the id column
	     * can be qualified as v.idName.
	     */
	    private String selectAliasName = "v";
	    
	    /**
	     * Builds a DELETE on the relation table from a table that must expose delete_class and
	     * delete_comp columns, as composeDeleteTable produces; composeContentTable's
	     * content_class/content_comp columns would not fit. The class and component IN tests are
	     * independent, so a row matches when its related class appears in some row and its related
	     * component in some row, not necessarily the same row.
	     */
	    private CSQLDelete composeRelationDeleteStatement(CComponent delete_component, CSQLTable content_temp, boolean removeAllRelations) throws Exception {		        
	        CSQLDelete result = new CSQLDelete(containerRelationEngine.sqlRelationTable);
	        CSQLSelect select = new CSQLSelect(); 
	        
	        //Compose delete criterion
	        select.addFrom(content_temp);
	        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_class")));	        
	        CSQLInSubQueryConstraint class_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass")), select);	        
	        // A fresh select is needed because the first one is already held by the class
	        // constraint; reusing it would put both columns into one subquery.
	        select = new CSQLSelect();
	        select.addFrom(content_temp);
	        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_comp")));
	        CSQLInSubQueryConstraint comp_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent")), select);
	        CSQLAndConstraint and_delete_constraint = new CSQLAndConstraint(class_delete_constraint, comp_delete_constraint);	        
	        
	        // True drops matching relations from every container; false keeps only rows whose
	        // container is delete_component itself.
	        if (removeAllRelations) {
		        //Delete the relations to the deleted components from every container
	            result.setWhereClause(and_delete_constraint);
	        }
	        else {	        
		        //Make class/component expressions
		        CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));
		        CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));	        
		        
		        //Make class/component constraints
		        
		        CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
		        sql_class_value.setValue(delete_component.getClassId());
		        
		        
		        CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
		        sql_comp_value.setValue(delete_component.getComponentId());
		        
		        CSQLCompareConstraint class_constraint = new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));	        
		        CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_comp_value));
		        CSQLAndConstraint and_base_constraint = new CSQLAndConstraint(class_constraint, comp_constraint);
		        
		        //Compose the result
		        result.setWhereClause(new CSQLAndConstraint(and_base_constraint, and_delete_constraint));	        
	        }
	        
	        return result;
	    }
	    
	    
	    /**
	     * Deletes instance rows whose class and component appear in the delete table, with no
	     * restriction to one container.
	     */
	    private CSQLDelete composeInstancesDeleteStatement(CComponent delete_component, CSQLTable content_temp) throws Exception {		        
	        CSQLDelete result = new CSQLDelete(instanceTable.sqlInstanceTable);
	        CSQLSelect select = new CSQLSelect(); 
	        
	        //Compose delete criterion
	        select.addFrom(content_temp);
	        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_class")));	        
	        CSQLInSubQueryConstraint class_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class")), select);	        
	        select = new CSQLSelect();
	        select.addFrom(content_temp);
	        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_comp")));
	        CSQLInSubQueryConstraint comp_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component")), select);
	        CSQLAndConstraint and_delete_constraint = new CSQLAndConstraint(class_delete_constraint, comp_delete_constraint);	        
	        
	        result.setWhereClause(and_delete_constraint);
	        
	        return result;
	    }
	    
	    //creates a temporary table with all the related components in it.
	    private CSQLTable composeContentTable(CComponent delete_component) throws Exception {		        
	         CSQLSelect select_content = new CSQLSelect();
	         //Add fields to select content
	         CSQLExpression relclass_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"));
	         relclass_expression.setAlias("content_class");
	         CSQLExpression relcomp_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"));
	         relcomp_expression.setAlias("content_comp");
	         select_content.addSelectExpresssion(relclass_expression);
	         select_content.addSelectExpresssion(relcomp_expression);
	         
	         //Make class/component expressions
	         CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));
	         CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));
	         
	         //Select the content from the relation table
	         select_content.addFrom(containerRelationEngine.sqlRelationTable);
	         
	         //Make class/component constraints
	         
	         CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
	         sql_class_value.setValue(delete_component.getClassId());	         	         
	         
	         CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
	         sql_comp_value.setValue(delete_component.getComponentId());
	         
	         CSQLCompareConstraint class_constraint =new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));	        
	         CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_comp_value));	         
	         select_content.setWhere(new CSQLAndConstraint(class_constraint, comp_constraint));
	         
	         // The name is unique only per millisecond, so two calls in the same millisecond
	         // produce the same table name.
	         CSQLTableName tbn_content = new CSQLTableName("content" + System.currentTimeMillis(), true);
	         
	         //Make a temp table out of the select content
	         return ((IViewComposer) viewComposer.getObject()).createTable(tbn_content.getTableName(), select_content, tbn_content);
	    }
	    
	    /**
	     * Builds a table of the content rows matched against relations of other components of the
	     * same class, exposing them as delete_class/delete_comp for the two delete composers.
	     */
	    public CSQLTable composeDeleteTable(CComponent delete_component, CSQLTable content) throws Exception {
	    	CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
	        sql_class_value.setValue(delete_component.getClassId());	         	         	         
	        
	        CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
	        sql_comp_value.setValue(delete_component.getComponentId());
	        
            CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));	        	        
	        CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));
	        
	        CSQLCompareConstraint class_constraint =new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));	        
	        // NOT_EQUAL_TO leaves delete_component's own relations out of the shared set, so
	        // content is never matched against itself.
	        CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp,  CSQLComparisonOperator.NOT_EQUAL_TO, new CSQLConstantExpression(sql_comp_value));
	        
	        CSQLSelect select_shared = new CSQLSelect();
	        CSQLAndConstraint and_constraint = new CSQLAndConstraint(class_constraint, comp_constraint);
	           	        
	        CSQLExpression sharedclass_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"));
	        sharedclass_expression.setAlias("shared_class");
	        CSQLExpression sharedcomp_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"));
	        sharedcomp_expression.setAlias("shared_comp");	        
	        select_shared.addSelectExpresssion(sharedclass_expression);
	        select_shared.addSelectExpresssion(sharedcomp_expression);
	        
	        select_shared.addFrom(containerRelationEngine.sqlRelationTable);
	        select_shared.setWhere(and_constraint);
	        
	        //Join the content table with the shared relations
	        //join on content_class = shared_class AND content_comp = shared_comp
	        CSQLCompareConstraint join_classconstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("content_class")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString("shared_class")));
	        CSQLCompareConstraint join_compconstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("content_comp")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString("shared_comp")));
	        CSQLAndConstraint and_join_constraint = new CSQLAndConstraint(join_classconstraint, join_compconstraint);
	        
	        CSQLSelectTableSource shared_tablesource = new CSQLSelectTableSource("shared", select_shared);
	        
	        // Both class and component must match, since a component id alone does not identify a
	        // row.
	        CSQLJoin join_tables = new CSQLJoin(content, shared_tablesource, 2,  and_join_constraint);	        
	        	        
	        //Select the content columns of the join as the components to delete
	        CSQLSelect select_delete = new CSQLSelect();	        
	        
	        CSQLExpression delete_class_exp = new CSQLFieldExpression(new CSQLFieldString("content_class"));
	        delete_class_exp.setAlias("delete_class");
	        select_delete.addSelectExpresssion(delete_class_exp);
	        CSQLExpression delete_comp_exp = new CSQLFieldExpression(new CSQLFieldString("content_comp"));
	        delete_comp_exp.setAlias("delete_comp");
	        select_delete.addSelectExpresssion(delete_comp_exp);
	        	        	        
	        select_delete.addFrom(join_tables);
	        
	        // The "delete" prefix keeps this name apart from the "content" table created in the
	        // same millisecond.
	        CSQLTableName tbn_delete = new CSQLTableName("delete" + System.currentTimeMillis(), true);
	        
	        return ((IViewComposer)viewComposer.getObject()).createTable(tbn_delete.getTableName(), select_delete, tbn_delete);
	    }
        @Override
        public CContainer[] removeContainers(CClass clazz, CSQLSelect select,    String idName) throws CObjectEngineException {
            try {                      
                
                // The select must return a column named idName holding component ids of clazz.
                IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
                int cid_index = getFieldIndex(resultSet.getMetaData(), idName);
 
                //Retry with the trimmed field name
                if (cid_index == 0)
                {
                	// A result of 0 is treated as not found, and the lookup is tried again with
                	// the trimmed name.
                	cid_index = getFieldIndex(resultSet.getMetaData(), idName.trim());
                }
                
                
                ArrayList aList = new ArrayList(10);
                while (resultSet.next()) {
                    String classId = resultSet.getString(cid_index);
                    // Ids with no instance, or whose instance is not a container, are skipped
                    // without error.
                    CComponent component = instanceTable.getComponent(clazz.getName(), classId);
                    if ((component != null) && (component instanceof CContainer)) {
                        component = internalRemove((CContainer) component, false, false);                        
                        if (component != null) {
                            aList.add(component);                            
                        }
                    }
                }
                resultSet.close();
                
                int nrRemoved = aList.size();
                // Nothing removed returns null rather than an empty array; updateIsEmpty and the
                // event are both skipped.
                if (nrRemoved == 0) {
                    return null;
                }
                // copy to array
                CContainer[] result = new CContainer[nrRemoved];
                aList.toArray(result);
                
                // Runs before fireEvent, so the emptiness state is refreshed by the time listeners
                // run.
                instanceTable.updateIsEmpty();
                fireEvent(1, result);
                return result;
                
            } catch (Exception e) {
                // Every failure, including from the query, is wrapped, with the cause kept as the
                // previous exception.
                CObjectEngineException ex = new CObjectEngineException();
                ex.setPreviousException(e);
                ex.setMessage(CI18n.getString("Error removing containers"));
                throw ex;
            }
        }

        @Override
        public CContainer[] removeContainers(CContainer[] components)    throws CObjectEngineException {
            try {
                ArrayList aList = new ArrayList(10);
                // A null array fails here, and the exception is wrapped like any other failure.
                int nrContainers = components.length;
                try {
                    // Property changes are grouped for the whole loop; endBulkChange sits in
                    // finally so the bulk change always ends even when a removal throws.
                    componentPropertyManager.startBulkChange();                    
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                    
                    for (int i = 0; i < nrContainers; i++) {
                        CComponent component = internalRemove(components[i], false, false);
                        if (component != null) {
                            aList.add(component);                            
                        }
                    }
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
                    
                } finally {
                    componentPropertyManager.endBulkChange();                    
                }

                // Containers that internalRemove returns null for are left out, and if none remain
                // the method returns null without firing an event.
                int nrRemoved = aList.size();
                if (nrRemoved == 0) {
                    return null;
                }
                // copy to array
                CContainer[] result = new CContainer[nrRemoved];
                aList.toArray(result);
                
                instanceTable.updateIsEmpty();
                fireEvent(1, result);
                return result;
                
            } catch (Exception e) {
                CObjectEngineException ex = new CObjectEngineException();
                ex.setPreviousException(e);
                ex.setMessage(CI18n.getString("Error removing containers"));
                throw ex;
            }
        }

        @Override
        public CComponent[] newComponents(CComponent[] components, CSQLSelect select, String idName) throws CObjectEngineException {
            return newComponents(components, select, idName, true);
        }
        
        /**
         * A null or empty array returns null with no event. All components are taken to share the
         * class of components[0], which is used for both the except check and the inserted class
         * column.
         */
        public CComponent[] newComponents(CComponent[] components, CSQLSelect realSelect, String idName, boolean storeInInstanceTable) throws CObjectEngineException {
            if ((components == null) || (components.length == 0)) {
                return null;
            }
        	CSQLExceptSelect except_select;
            
        	try {
	        	//Compose the except select
	        	CSQLSelect except_check_select = new CSQLSelect();
	        	
	            except_check_select.addFrom(instanceTable.sqlInstanceTable);
	            // The instance component column is aliased to idName so the EXCEPT lines up with
	            // realSelect's id column; only ids not yet stored for this class survive.
	            except_check_select.addSelectExpresssion(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"), idName));
	            CSQLType except_constraint_type = CSQLType.createVarChar(40);
	            
	            CSQLFieldExpression field_exp_class = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
	            CSQLConstantExpression class_exp = new CSQLConstantExpression(new CSQLVarcharValue(except_constraint_type, components[0].getClassId()));
	            
	            except_check_select.setWhere(new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, class_exp));
	            except_select = new CSQLExceptSelect(realSelect, except_check_select);
        	}
        	catch (Exception e) {
        		// A failure while composing the except select is reported without the original
        		// exception attached.
        		CObjectEngineException obj_engine_ex = new CObjectEngineException();
        		obj_engine_ex.setMessage(CI18n.getString("Error creating new select statement"));
        		obj_engine_ex.setMessageDetail(CI18n.getString("Could not make new select statement to prevent multiple loading of components"));
        		throw obj_engine_ex;
        	} 
	       
            int nrComponents = components.length;
            //Set the silent mode to prevent the firing of events; the event is fired when we finish
            if(storeInInstanceTable) {
            	// Silent mode is only set when storing, so without storing each addComponent below
            	// runs in normal mode.
            	instanceTable.setSilentMode(true);
            }
            
            for (int i = 0; i < nrComponents; i++) {
                // Every component is added in memory, even those whose ids the except select later
                // filters out of the database insert.
                instanceTable.addComponent(components[i]);
            }
            
       		//Copy the loaded records of the except select to the instancetable
            if(storeInInstanceTable) {
            	//Switch off silent mode
            	instanceTable.setSilentMode(false);

	       		//Select class and component from the except select
	    		CSQLSelect instanceLoader = new CSQLSelect();	    		        
	    		// The except select is wrapped as a derived table so its rows can be reshaped into
	    		// class/component pairs.
	    		instanceLoader.addFrom(new CSQLSelectTableSource(selectAliasName, except_select));	                            
	                            
	            //Make class expression to fill in
	    		CSQLExpression class_expression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, components[0].getClassId()));
	            // The aliases and their order, class then component, must match the instance
	            // table's layout, because the insert below copies every column of the temp table.
	            class_expression.setAlias("class");
	            instanceLoader.addSelectExpresssion(class_expression);
	    		        
	            //Component expression to fill in
	            CSQLFieldExpression component_expression = 
	            	new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), idName));
	            component_expression.setAlias("component");
	            instanceLoader.addSelectExpresssion(component_expression);
	    		                    
	    		//Create the temp table full of new instances to be inserted in the instancetable and drop it afterwards
	            CSQLTableName tbn_content_temp = new CSQLTableName("temp" + System.currentTimeMillis(), true);
	            CSQLTable content_temp = null;
	            try {                        
	                // Materialising the rows first means the insert reads a fixed snapshot rather
	                // than re-running the except select against the table being filled.
	                content_temp = ((IViewComposer)viewComposer.getObject()).createTable(tbn_content_temp.getTableName(), instanceLoader, tbn_content_temp);
	            }
	            catch (Exception e) {
	                CObjectEngineException obj_engine_ex = new CObjectEngineException();                        
	                obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
	                obj_engine_ex.setPreviousException(e);
	                throw obj_engine_ex;
	            }
		        
                CSQLSelect content_select = new CSQLSelect();
                content_select.addFrom(content_temp);
                
                // The select has no select expressions, so the insert takes all columns of the
                // temp table in their stored order.
                CSQLInsertSelect insert_select = new CSQLInsertSelect();
                insert_select.setTable(instanceTable.sqlInstanceTable);
                insert_select.setSelect(content_select);

                try {                                
                	((IDBEngine) dbEngine.getObject()).executeUpdate(insert_select);
                }
                catch (Exception e) {
                    CObjectEngineException obj_engine_ex = new CObjectEngineException();
                    obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
                    obj_engine_ex.setPreviousException(e);
                    throw obj_engine_ex;
                }                            

	    		//Drop the temp table
                CSQLDropTable delete_temp = new CSQLDropTable();
                // The temp table is dropped only after the insert succeeds.
                delete_temp.setTable(content_temp);                        

                try {
                	((IDBEngine) dbEngine.getObject()).executeUpdate(delete_temp);
                }
                catch (Exception e) {
                    CObjectEngineException obj_engine_ex = new CObjectEngineException();
                    obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary instance table"));
                    obj_engine_ex.setPreviousException(e);
                    throw obj_engine_ex;
                }                            
            }

	        // notify
            fireEvent(0, components);
            // Returns the same array that was passed in, not a filtered copy.
            return components;
        }

        @Override
        public CContainer newContainer(String className, String id) throws CObjectEngineException {
            // Defaults to a non-graphics container.
            return newContainer(className, id, false);
        }

        @Override
        public CContainer newContainer(String className, String id,    boolean graphicsContainer) throws CObjectEngineException {
            return newContainer(className, id, graphicsContainer, true);
        }

        /**
         * The public overloads always fire the event; passing false lets a caller add the
         * container without notification.
         */
        private CContainer newContainer(String className, String id,    boolean graphicsContainer, boolean fireEvent) throws CObjectEngineException {
            RTContainer container = new RTContainer(className, id, graphicsContainer);
            instanceTable.addComponent(container);
            // notify
            if (fireEvent) fireEvent(0, container);
            return container;
        }

        @Override
        public CContainer newContainer(CClass clazz, String id) throws CObjectEngineException {
            // Uses the two-argument RTContainer constructor, so no graphics flag is passed.
            RTContainer container = new RTContainer(clazz.getName(), id);
            instanceTable.addComponent(container);
            // notify
            fireEvent(0, container);
            return container;
        }

        @Override
        public CContainer[] newContainers(CClass clazz, String[] components)    throws CObjectEngineException {
            ArrayList aList = new ArrayList(10);
            for (int i = 0; i < components.length; i++) {
                String componentId = components[i];
                // Each id gets a new container; whether duplicate ids replace or repeat an entry
                // depends on addComponent.
                RTContainer container = new RTContainer(clazz.getName(), componentId);
                aList.add(container);
                instanceTable.addComponent(container);
            }
            CContainer[] result = new CContainer[aList.size()];
            aList.toArray(result);
            fireEvent(0, result);
            return result;
        }

        @Override
        public CContainer[] newContainers(CClassView view, CSQLConstraint constraint) throws CObjectEngineException {
            try {
                CSQLSelect tableEvalExp = classView2Select(view, constraint);
                CSQLField field = view.getKeyField();
                String fieldName = (field != null) ? field.getName() : null;
                return newContainers(view.getViewClass(), tableEvalExp, fieldName);

            } catch (Exception e) {
                CObjectEngineException ex = new CObjectEngineException();
                ex.setMessage(CI18n.getString("Error creating Objects"));
                ex.setPreviousException(e);
                throw ex;
            }
        }

        /**
         * Builds SELECT key FROM view WHERE constraint; returns null when the view has no key
         * field.
         */
        private CSQLSelect classView2Select(CClassView view, CSQLConstraint constraint) throws Exception {
            CSQLView sqlView = view.getView().getSQLView();
            CSQLField keyField = view.getKeyField();
            if (keyField == null) {
                return null;
            }
            CSQLSelect localSelect = new CSQLSelect();

            localSelect.addSelectExpresssion(new CSQLFieldExpression(keyField));
            localSelect.addFrom(sqlView);
            localSelect.setWhere(constraint);
            return localSelect;
        }

        @Override
        public CContainer[] newContainers(CClass clazz, CSQLSelect select,  String idName) throws CObjectEngineException {
            return newContainers(clazz.getName(), select, idName);
        }

    }
}
