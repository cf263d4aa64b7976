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
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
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
import java.util.HashMap;
import java.util.Set;

public class CKernel extends CAppObject {

    private ContainerRelationEngine containerRelationEngine;
    private IContextObject dbEngine;
    private InstancesTable instanceTable;
    private IContextObject viewComposer;
    /**
     * Every constant class, component and relation name in the generated SQL is typed as
     * varchar(200).
     */
    private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

    class ObjectEngine implements IObjectEngine
    {
        /**
         * "v" aliases the outer views built below; every expression that reads from them must use
         * this name.
         */
        private String selectAliasName = "v";
        private String joinAliasName = "join_temporary_select";

        public CContainer[] newContainers(String className, CSQLSelect select, String componentIdColumn) throws CObjectEngineException {
            // A temporary table holds the select's rows so they can be filtered against the
            // instance table. It is dropped once the containers have been built.
            CSQLTableName tableName = new CSQLTableName("newContainersTemp" + System.currentTimeMillis(), true);
            try {
                CSQLTable table = ((IViewComposer) viewComposer.getObject()).createTable(tableName.getTableName(), select, tableName);
                CContainer[] rtContainer = newContainers(className, table, componentIdColumn);
                dropTable(table);
                return rtContainer;
            } catch(CObjectEngineException coee) {
                throw coee;
            } catch (Exception ex) {
                CObjectEngineException oee = new CObjectEngineException();
                oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary table for filtering the new containers needed"));
                oee.setPreviousException(ex);
                throw oee;
            }
        }

        /**
         * Registers one container per distinct component id in the table that has no instance row
         * for this class yet. It also inserts those rows into the instance table and fires one
         * event for the batch. When every id is already known, it returns an empty array.
         */
        private CContainer[] newContainers(String className, CSQLTable table, String componentIdColumn) throws CObjectEngineException {

            try {
                //select the ids of the table that are not yet in the instance table
                CSQLSelect innerSelect;
                CSQLSelect newAggSelect = new CSQLSelect();
                newAggSelect.addFrom(table);

                CSQLSelect newObjectsSelect = new CSQLSelect();
                newObjectsSelect.setDistinct(true);

                // The aliases "class" and "component" match the instance-table fields compared in
                // the views below. This select is also copied into the instance table, so its
                // column order must stay class, then component.
                CSQLExpression classNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, className));
                classNameExp.setAlias("class");
                newObjectsSelect.addSelectExpresssion(classNameExp);

                CSQLExpression componentIdExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), componentIdColumn));
                componentIdExp.setAlias("component");
                newObjectsSelect.addSelectExpresssion(componentIdExp);
                // The rows come only from the view of table rows that have no instance row with
                // this class and component id. DISTINCT keeps duplicate ids in the table from
                // being created twice.
                newObjectsSelect.addFrom(getTableNotInInstances(newAggSelect, className, componentIdColumn));

                IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(newObjectsSelect);

                ArrayList containers = new ArrayList(10);

                // Silent mode covers only the loop that registers components. The whole batch is
                // reported once by fireEvent(0, ...) after the database insert.
                instanceTable.setSilentMode(true);
                while (rs.next()) {
                    // Column 2 is the component id because the constant class name is selected
                    // first.
                    String id = rs.getString(2);
                    if (id != null) {
                        RTContainer container = new RTContainer(className, id);
                        containers.add(container);
                        instanceTable.addComponent(container);
                    }
                }

                rs.close();
                instanceTable.setSilentMode(false);

                CContainer[] rtContainers = new CContainer[containers.size()];
                containers.toArray(rtContainers);
                containers.clear();

                //update the instances table
                CSQLTableName instanceTableName = new CSQLTableName("temp" + System.currentTimeMillis(), true);
                CSQLTable tempInstanceTable;
                try {
                    // The temp copy must be filled before the insert below. newObjectsSelect is
                    // run again here, and once its rows are in the instance table its NOT EXISTS
                    // filter would no longer return them.
                    tempInstanceTable = ((IViewComposer) viewComposer.getObject()).createTable(instanceTableName.getTableName(), newObjectsSelect, instanceTableName);
                } catch (Exception ex) {
                    CObjectEngineException oee = new CObjectEngineException();
                    oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
                    oee.setPreviousException(ex);
                    throw oee;
                }
                innerSelect = new CSQLSelect();
                innerSelect.addFrom(tempInstanceTable);

                // The insert reads from the temp copy rather than from newObjectsSelect, so it
                // never reads the instance table it is writing to.
                CSQLInsertSelect insertInstances = new CSQLInsertSelect();
                insertInstances.setTable(instanceTable.sqlInstanceTable);
                insertInstances.setSelect(innerSelect);
                try {
                    ((IDBEngine) (dbEngine.getObject())).executeUpdate(insertInstances);
                } catch (Exception ex) {
                    CObjectEngineException coee = new CObjectEngineException();
                    coee.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
                    coee.setPreviousException(ex);
                    throw coee;
                }
                dropTable(tempInstanceTable);
                fireEvent(0, rtContainers);
                return rtContainers;
            } catch (Exception ex) {
                CObjectEngineException coee = new CObjectEngineException();
                coee.setPreviousException(ex);
                coee.setMessage(CI18n.getString("Error creating Objects"));
                throw coee;
            }
        }

        @Override
        public CContainer[] newContainers(HashMap names) throws CObjectEngineException {
            try {

                ArrayList containers = new ArrayList(10);

                // keys are component ids, values are class names
                for (String key : (Set<String>) names.keySet()) {
                    String className = (String) names.get(key);
                    RTContainer container = new RTContainer(className, key);
                    containers.add(container);
                    instanceTable.addComponent(container);
                }

                CContainer[] rtContainers = new CContainer[containers.size()];
                containers.toArray(rtContainers);
                fireEvent(0, rtContainers);
                return rtContainers;
            } catch (Exception ex) {
                CObjectEngineException coee = new CObjectEngineException();
                coee.setPreviousException(ex);
                coee.setMessage(CI18n.getString("Error creating Objects"));
                throw coee;
            }
        }

        /**
         * Builds relation rows (class, component, relationname, relatedclass, relatedcomponent),
         * one for each child row that is already in the instance table. parentComponentIdColumn is
         * emitted as a constant value, not read as a column; populateContainer passes the
         * container's component id here.
         */
        private CSQLSelect getRelationSelect(String parentClassName, String parentComponentIdColumn, String relationName, String childClassName, CSQLSelect newObjectSelect, String childComponentIdColumn) throws Exception {
            CSQLExpression parentClassNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentClassName));
            parentClassNameExp.setAlias("class");
            CSQLExpression parentComponentIdExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentComponentIdColumn));
            parentComponentIdExp.setAlias("component");
            // A null or empty relation name is stored as "has_a".
            if (relationName == null) {
                relationName = "";
            }
            if (relationName.equals("")) {
                relationName = "has_a";
            }
            CSQLExpression relationNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, relationName));
            relationNameExp.setAlias("relationname");
            CSQLExpression childClassNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
            childClassNameExp.setAlias("relatedclass");
            CSQLExpression childComponentIdExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), childComponentIdColumn));
            childComponentIdExp.setAlias("relatedcomponent");
            CSQLExpression childClassNameExpNewObjectSelect = childClassNameExp;
            // The join condition reads the child id through joinAliasName. The selected column at
            // 192 reads it through selectAliasName, because the join is wrapped in a view with
            // that alias.
            CSQLExpression childComponentIdExpNewObjectSelect = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(joinAliasName), childComponentIdColumn));
            return getRelationSelect(newObjectSelect, parentClassNameExp, parentComponentIdExp, relationNameExp, childClassNameExp, childComponentIdExp, childClassNameExpNewObjectSelect, childComponentIdExpNewObjectSelect);
        }

        private CSQLSelect getRelationSelect(CSQLSelect newObjectSelect,
                CSQLExpression parentClassNameExp, CSQLExpression parentComponentIdExp,
                CSQLExpression relationNameExp, CSQLExpression childClassNameExp,
                CSQLExpression childComponentIdExp,
                CSQLExpression childClassNameExpNewObjectSelect,
                CSQLExpression childComponentIdExpNewObjectSelect) throws Exception {
            CSQLSelect select = new CSQLSelect();
            select.addSelectExpresssion(parentClassNameExp);
            select.addSelectExpresssion(parentComponentIdExp);
            select.addSelectExpresssion(relationNameExp);
            select.addSelectExpresssion(childClassNameExp);
            select.addSelectExpresssion(childComponentIdExp);
            CSQLView childView = getTableInInstances(newObjectSelect, childClassNameExpNewObjectSelect, childComponentIdExpNewObjectSelect);
            select.addFrom(childView);
            return select;
        }

        private CSQLView getTableInInstances(CSQLSelect newObjectSelect, CSQLExpression childClassNameExp, CSQLExpression childComponentIdExp) throws Exception {
            return getTableInInstances(selectAliasName, joinAliasName, newObjectSelect, childClassNameExp, childComponentIdExp);
        }

        /**
         * Joins the rows of newObjectSelect, aliased joinName, to the instance rows whose class
         * and component equal the given expressions. The join is wrapped as a view named viewName.
         * Join conditions must therefore use joinName, and the outer select must use viewName.
         */
        private CSQLView getTableInInstances(String viewName, String joinName, CSQLSelect newObjectSelect, CSQLExpression childClassNameExp, CSQLExpression childComponentIdExp) throws Exception {
            CSQLSelect select = new CSQLSelect();

            CSQLSelectTableSource temporary = new CSQLSelectTableSource(joinName, newObjectSelect);

            CSQLExpression classExp = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
            CSQLExpression componentExp = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"));

            CSQLCompareConstraint constraintClass = new CSQLCompareConstraint(classExp, CSQLComparisonOperator.EQUALS, childClassNameExp);
            CSQLCompareConstraint constraintComponent = new CSQLCompareConstraint(componentExp, CSQLComparisonOperator.EQUALS, childComponentIdExp);
            CSQLAndConstraint onInstances = new CSQLAndConstraint(constraintClass, constraintComponent);
            CSQLJoin join = new CSQLJoin(temporary, instanceTable.sqlInstanceTable, 1, onInstances);

            select.addFrom(join);
            CSQLSelectTableSource table = new CSQLSelectTableSource(viewName, select);
            return table;
        }

        /**
         * Rows of newObjectSelect whose component id has no instance row of the given class (NOT
         * EXISTS). The inner correlated select reaches the outer row through the alias "v1_temp".
         * The result is aliased selectAliasName, so callers read its columns as that alias plus
         * the column name.
         */
        private CSQLView getTableNotInInstances(CSQLSelect newObjectSelect, String childClassName, String childComponentIdColumn) throws Exception {
            CSQLSelect select = new CSQLSelect();
            CSQLSelectTableSource tempTable = new CSQLSelectTableSource("v1_temp", newObjectSelect);
            select.addFrom(tempTable);

            CSQLSelect selectInner = new CSQLSelect();
            selectInner.addFrom(instanceTable.sqlInstanceTable);

            CSQLExpression classExpInner = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
            CSQLExpression componentExpInner = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("v1_temp"), childComponentIdColumn));
            CSQLExpression classExpInstances = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
            CSQLExpression componentExpInstances = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"));
            CSQLCompareConstraint constraintClass = new CSQLCompareConstraint(classExpInstances, CSQLComparisonOperator.EQUALS, classExpInner);
            CSQLCompareConstraint constraintComponent = new CSQLCompareConstraint(componentExpInstances, CSQLComparisonOperator.EQUALS, componentExpInner);
            CSQLAndConstraint constraint = new CSQLAndConstraint(constraintClass, constraintComponent);
            selectInner.setWhere(constraint);
            CSQLConstraint exists = new CSQLExistsConstraint(selectInner);
            CSQLConstraint notConstraint = new CSQLNotConstraint(exists);
            select.setWhere(notConstraint);

            CSQLSelectTableSource innerView = new CSQLSelectTableSource(selectAliasName, select);
            return innerView;
        }

        /**
         * Builds (aggColumn, childKeyColumn) pairs from newObjectsSelect EXCEPT the relation rows
         * that already exist for these classes and relation name. The relation fields are aliased
         * to the same column names so both sides of the EXCEPT line up.
         */
        private CSQLSelect getSelectNotInRelations(CSQLSelect newObjectsSelect, String parentClassName,
                String aggColumn, String childClassName, String childKeyColumn,
                String relationName) throws Exception {
            CSQLSelect select0 = new CSQLSelect();
            CSQLFieldExpression aggField = new CSQLFieldExpression(new CSQLFieldString(aggColumn));
            select0.addSelectExpresssion(aggField);
            CSQLFieldExpression childKeyField = new CSQLFieldExpression(new CSQLFieldString(childKeyColumn));
            select0.addSelectExpresssion(childKeyField);

            CSQLSelectTableSource table1 = new CSQLSelectTableSource("new_agg_table", newObjectsSelect);
            select0.addFrom(table1);

            CSQLSelect select1 = new CSQLSelect();

            CSQLFieldExpression componentIdFieldAsAgg = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"), aggColumn);
            CSQLFieldExpression relatedComponentIdFieldAsChild = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"), childKeyColumn);
            select1.addSelectExpresssion(componentIdFieldAsAgg);
            select1.addSelectExpresssion(relatedComponentIdFieldAsChild);
            select1.addFrom(containerRelationEngine.sqlRelationTable);

            CSQLExpression parentClassExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentClassName));
            CSQLExpression childClassExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
            CSQLExpression relationNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, relationName));
            CSQLFieldExpression relationNameField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relationname"));
            CSQLFieldExpression classField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"), aggColumn);
            CSQLFieldExpression childClassField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"), childKeyColumn);


            CSQLCompareConstraint parentClassConstraint = new CSQLCompareConstraint(classField, CSQLComparisonOperator.EQUALS, parentClassExp);
            CSQLCompareConstraint childClassConstraint = new CSQLCompareConstraint(childClassField, CSQLComparisonOperator.EQUALS, childClassExp);
            CSQLCompareConstraint relationNameConstraint = new CSQLCompareConstraint(relationNameField, CSQLComparisonOperator.EQUALS, relationNameExp);

            CSQLAndConstraint parentAndRelation = new CSQLAndConstraint(parentClassConstraint, childClassConstraint);
            CSQLAndConstraint relations = new CSQLAndConstraint(parentAndRelation, relationNameConstraint);
            select1.setWhere(relations);

            CSQLSelect select = new CSQLSelect();
            CSQLSelectTableSource table2 = new CSQLSelectTableSource("new_except_select", new CSQLExceptSelect(select0, select1));
            select.addFrom(table2);
            return select;
        }

        @Override
        public CContainer populateContainer(CContainer container, CComponent[] addedComponents) throws CObjectEngineException {
            return populateContainer(container, null, addedComponents);
        }
        @Override
        public CContainer populateContainer(CContainer container, String relationName, CComponent[] addedComponents) throws CObjectEngineException {
            try {
                ArrayList temp = new ArrayList();
                for (int i = 0; i < addedComponents.length; i++) {
                    // A component is kept only if it is not the container itself and the relation
                    // is null, empty or "has_a". For example, with relation "uses" nothing is
                    // added, but the event at 322 still fires.
                    if ((!container.getClassId().equals(addedComponents[i].getClassId()) || !container.getComponentId().equals(addedComponents[i].getComponentId())) && (relationName == null || relationName.equals("") || relationName.equals("has_a"))) {
                        temp.add(addedComponents[i]);
                    }
                }
                CComponent[] newAddedComponents = new CComponent[temp.size()];
                for (int i = 0; i < temp.size(); i++) {
                    newAddedComponents[i] = (CComponent) temp.get(i);
                }
                container.addElements(newAddedComponents);
                // The event gets the unfiltered addedComponents and the relation name, unlike the
                // event fired at 391.
                fireEvent(2, container, addedComponents, relationName);
                return container;
            } catch (Exception ex) {
                CObjectEngineException coee = new CObjectEngineException();
                coee.setPreviousException(ex);
                coee.setMessage(CI18n.getString("Can't populate container"));
                throw coee;
            }

        }

        @Override
        public CContainer populateContainer(CContainer container, CSQLSelect newObjectSelect, String relationName, CClass childClass, String childComponentIdColumn) throws CObjectEngineException {
            try {
                CSQLConstantValue sqlConstantValue = CSQLValueFactory.createSQLValue(sqlVarcharType);
                sqlConstantValue.setValue(childClass.getName());
                CSQLExpression classExpInstances = new CSQLConstantExpression(sqlConstantValue);
                CSQLExpression componentInnerExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(joinAliasName), childComponentIdColumn));
                CSQLExpression componentExpInstances = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), childComponentIdColumn));
                componentExpInstances.setAlias("relatedcomponent");

                CSQLSelect selectInstances = new CSQLSelect();
                selectInstances.addSelectExpresssion(componentExpInstances);
                selectInstances.addFrom(getTableInInstances(newObjectSelect, classExpInstances, componentInnerExp));

                IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(selectInstances);
                // The child id is read by the alias "relatedcomponent" set at 341, not by the
                // caller's column name.
                int childComponentIdRelatedCol = getFieldIndex(rs.getMetaData(), "relatedcomponent");


                ArrayList children = new ArrayList(100);

                CSQLSelect relationSelect = getRelationSelect(container.getClassId(), container.getComponentId(), relationName,
                        childClass.getName(), newObjectSelect, childComponentIdColumn);

                CSQLInsertSelect insertRelations = new CSQLInsertSelect();
                insertRelations.setTable(containerRelationEngine.sqlRelationTable);
                insertRelations.setSelect(relationSelect);

                // When the child class is the container's class, the container's own id is
                // excluded. Without this, the container would be related to itself.
                if (container.getClassId().equals(childClass.getName())) {
                    CSQLExpression exp1 = new CSQLFieldExpression(new CSQLFieldString(childComponentIdColumn));
                    CSQLConstantValue sqlValue = new CSQLVarcharValue(sqlVarcharType);
                    sqlValue.setValue(container.getComponentId());
                    CSQLExpression exp2 = new CSQLConstantExpression(sqlValue);
                    relationSelect.setWhere(new CSQLCompareConstraint(exp1, CSQLComparisonOperator.NOT_EQUAL_TO, exp2));
                }

                ((IDBEngine) dbEngine.getObject()).executeUpdate(insertRelations);

                containerRelationEngine.setSilentMode(true);
                while (rs.next()) {
                    String childComponentId = rs.getString(childComponentIdRelatedCol);
                    CComponent child = instanceTable.getComponent(childClass.getName(), childComponentId);
                    if (child != null) {
                        // The container is compared by toString() so that it never becomes its own
                        // element or its own reported child.
                        if (!(child.toString().equals(container.toString()))) {
                            //only a has_a relation adds the child as an element of the container
                            if (relationName == null || relationName.equals("") || relationName.equals("has_a")) {
                                container.addElement(child);
                            }
                            // Children of every relation are collected and reported, even though
                            // only has_a children become elements.
                            children.add(child);
                        }
                    }

                }
                rs.close();
                containerRelationEngine.setSilentMode(false);

                CComponent[] componentsArray = new CComponent[children.size()];
                children.toArray(componentsArray);
                children.clear();
                fireEvent(2, container, componentsArray);
                return container;
            } catch (Exception ex) {
                CObjectEngineException oee = new CObjectEngineException();
                oee.setPreviousException(ex);
                oee.setMessage(CI18n.getString("Error populating container"));
                throw oee;
            }
        }

        @Override
        public void depopulateContainer(CContainer parentContainer, CSQLSelect newObjectSelect,
                CClass childClass, String childComponentIdColumn) throws CObjectEngineException {

            try {
                IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(newObjectSelect);
                int childComponentIdCol = getFieldIndex(rs.getMetaData(), childComponentIdColumn);
                // A result of 0 is taken as not found, and the lookup is retried with surrounding
                // whitespace removed from the column name.
                if (childComponentIdCol == 0) {
                    childComponentIdCol = getFieldIndex(rs.getMetaData(), childComponentIdColumn.trim());
                }

                ArrayList children = new ArrayList(10);


                //removing the selected children
                while (rs.next()) {
                    String childComponentId = rs.getString(childComponentIdCol);
                    CComponent childComponent = instanceTable.getComponent(childClass.getName(), childComponentId);
                    // Only children that removeChild reports as removed are collected, so the
                    // event lists only actual removals.
                    if ((childComponent != null) && (containerRelationEngine.removeChild(parentContainer, childComponent))) {
                        children.add(childComponent);
                    }

                }
                rs.close();
                CComponent[] childrenArray = new CComponent[children.size()];
                children.toArray(childrenArray);
                fireEvent(3, parentContainer, childrenArray);
            } catch (Exception ex) {
                CObjectEngineException oee = new CObjectEngineException();
                oee.setPreviousException(ex);
                oee.setMessage(CI18n.getString("Error depopulating container"));
                throw oee;
            }
        }

        @Override
        public CContainer populateContainer(CContainer container, CClassView childView, String relationName, CSQLConstraint constraint) throws CObjectEngineException {
            try {
                CSQLSelect childSelect = classView2Select(childView, constraint);
                CSQLField keyColumn = childView.getKeyField();
                String keyColumnField = null;
                if (keyColumn != null) {
                    keyColumnField = keyColumn.getName();
                }
                return populateContainer(container, childSelect, relationName, childView.getViewClass(), keyColumnField);
            } catch (Exception ex) {
                CObjectEngineException coee = new CObjectEngineException();
                coee.setPreviousException(ex);
                coee.setMessage(CI18n.getString("Error Populating containers"));
                throw coee;
            }
        }

    }

}
