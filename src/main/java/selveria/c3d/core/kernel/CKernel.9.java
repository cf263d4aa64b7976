package selveria.c3d.core.kernel;

import selveria.c3d.core.i18n.CI18n;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.container.CContainerException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CKernel extends CAppObject {
    private ArrayList<IContainerController> containerControllers = new ArrayList<IContainerController>();
    private InstancesTable instanceTable;
    private ObjectEngine objectEngine;
    private ContainerRelationEngine containerRelationEngine;
    private IContextObject dbEngine;
    private IContextObject viewComposer;
    class ObjectEngine implements IObjectEngine {

        //select pr.class, pr.component, pr.relationname, pr.relatedclass, pr.relatedcomponent, pr.relation_id
        //from project_relations as pr joined with the given table as temp on all five relation fields
        private CSQLSelect linkAggToGetRelationId(CSQLTable aggTable) {
            IViewComposer vc = null;
            CSQLSelect sqlSelect = new CSQLSelect();
            //pr.class, pr.component, pr.relationname, pr.relatedclass, pr.relatedcomponent, pr.relation_id
            try {
                // If anything here throws CViewException, the select is returned holding only what
                // was added before the failure.
                vc = (IViewComposer) viewComposer.getObject();
                CSQLTableName projectRelTableName = new CSQLTableName("project_relations", false);
                CSQLTable projectRelTable = vc.handleTable("project_relations", projectRelTableName);

                CSQLFieldString fieldStringClass = new CSQLFieldString(new CSQLViewName("pr"), "class");
                CSQLFieldExpression fieldExpressionClass = new CSQLFieldExpression(fieldStringClass);

                CSQLFieldString fieldStringComponent = new CSQLFieldString(new CSQLViewName("pr"), "component");
                CSQLFieldExpression fieldExpressionComponent = new CSQLFieldExpression(fieldStringComponent);

                CSQLFieldString fieldStringRelationname = new CSQLFieldString(new CSQLViewName("pr"), "relationname");
                CSQLFieldExpression fieldExpressionRelationName = new CSQLFieldExpression(fieldStringRelationname);

                CSQLFieldString fieldStringRelatedclass = new CSQLFieldString(new CSQLViewName("pr"), "relatedclass");
                CSQLFieldExpression fieldExpressionRelatedClass = new CSQLFieldExpression(fieldStringRelatedclass);

                CSQLFieldString fieldStringRelatedcomponent = new CSQLFieldString(new CSQLViewName("pr"), "relatedcomponent");
                CSQLFieldExpression fieldExpressionRelatedComponent = new CSQLFieldExpression(fieldStringRelatedcomponent);

                CSQLFieldString fieldStringRelationId = new CSQLFieldString(new CSQLViewName("pr"), "relation_id");
                CSQLFieldExpression fieldExpressionRelationId = new CSQLFieldExpression(fieldStringRelationId);
                sqlSelect.addSelectExpresssion(fieldExpressionClass);
                sqlSelect.addSelectExpresssion(fieldExpressionComponent);
                sqlSelect.addSelectExpresssion(fieldExpressionRelationName);
                sqlSelect.addSelectExpresssion(fieldExpressionRelatedClass);
                sqlSelect.addSelectExpresssion(fieldExpressionRelatedComponent);
                sqlSelect.addSelectExpresssion(fieldExpressionRelationId);

                // The unfiltered project_relations table is wrapped as a subselect aliased "pr",
                // so that the pr.* select columns and the constraints resolve against it.
                CSQLSelect sqlFilteredRelTable = new CSQLSelect();
                sqlFilteredRelTable.addFrom(projectRelTable);
                CSQLSelectTableSource selectTableSourceFilteredRelTable = new CSQLSelectTableSource("pr", sqlFilteredRelTable);

                CSQLSelect selectFrom = new CSQLSelect();
                selectFrom.addFrom(aggTable);
                // aggTable is aliased "temp". It must provide the columns class, component,
                // relationname, relatedclass and relatedcomponent.
                CSQLSelectTableSource selectTbleSourceFrom = new CSQLSelectTableSource("temp", selectFrom);
                //temp.class
                CSQLFieldString friFieldStringClass = new CSQLFieldString(new CSQLViewName("temp"), "class");
                CSQLFieldExpression friFieldExpressionClass = new CSQLFieldExpression(friFieldStringClass);
                //temp.component
                CSQLFieldString friFieldStringComponent = new CSQLFieldString(new CSQLViewName("temp"), "component");
                CSQLFieldExpression friFieldExpressionComponent = new CSQLFieldExpression(friFieldStringComponent);
                //temp.relationname
                CSQLFieldString friFieldStringRelationname = new CSQLFieldString(new CSQLViewName("temp"), "relationname");
                CSQLFieldExpression friFieldExpressionRelationName = new CSQLFieldExpression(friFieldStringRelationname);
                //temp.relatedclass
                CSQLFieldString friFieldStringRelatedclass = new CSQLFieldString(new CSQLViewName("temp"), "relatedclass");
                CSQLFieldExpression friFieldExpressionRelatedClass = new CSQLFieldExpression(friFieldStringRelatedclass);
                //temp.relatedcomponent
                CSQLFieldString friFieldStringRelatedcomponent = new CSQLFieldString(new CSQLViewName("temp"), "relatedcomponent");
                CSQLFieldExpression friFieldExpressionRelatedComponent = new CSQLFieldExpression(friFieldStringRelatedcomponent);
                //pr.class = temp.class and pr.component = temp.component
                CSQLCompareConstraint compareConstraintClass = new CSQLCompareConstraint(fieldExpressionClass, CSQLComparisonOperator.EQUALS, friFieldExpressionClass);

                CSQLCompareConstraint compareConstraintComponent = new CSQLCompareConstraint(fieldExpressionComponent, CSQLComparisonOperator.EQUALS, friFieldExpressionComponent);
                //pr.relationname = temp.relationname
                CSQLCompareConstraint compareConstraintRelationName = new CSQLCompareConstraint(fieldExpressionRelationName, CSQLComparisonOperator.EQUALS, friFieldExpressionRelationName);
                //pr.relatedclass = temp.relatedclass
                CSQLCompareConstraint compareConstraintreleatedClass = new CSQLCompareConstraint(fieldExpressionRelatedClass, CSQLComparisonOperator.EQUALS, friFieldExpressionRelatedClass);
                //pr.relatedcomponent = temp.relatedcomponent
                CSQLCompareConstraint compareConstraintRelatedComponent = new CSQLCompareConstraint(fieldExpressionRelatedComponent, CSQLComparisonOperator.EQUALS, friFieldExpressionRelatedComponent);

                CSQLAndConstraint andConstraint1 = new CSQLAndConstraint(compareConstraintClass, compareConstraintComponent);
                CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(compareConstraintRelationName, compareConstraintreleatedClass);

                CSQLAndConstraint andConstraint3 = new CSQLAndConstraint(andConstraint1, andConstraint2);


                // The five equalities are combined as ((class AND component) AND (relationname AND
                // relatedclass)) AND relatedcomponent. A row matches only if all five fields are
                // equal.
                CSQLAndConstraint andConstraint = new CSQLAndConstraint(andConstraint3, compareConstraintRelatedComponent);
                // pr joined with temp on all five relation fields
                CSQLJoin join = new CSQLJoin(selectTableSourceFilteredRelTable, selectTbleSourceFrom, 1, andConstraint);//from
                sqlSelect.addFrom(join);
            } catch (CViewException e) {
            }
            return sqlSelect;
        }

        @Override
        public void unloadContainers(CSQLView involvedClassesView,
                                     CSQLView involvedRden) throws CObjectEngineException {

            try {
                // Event 12 is always paired with event 13, which is fired on both the success path
                // and the failure path.
                objectEngine.fireEvent(new CObjectEngineEvent(12, null));
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

                // keep only the relations that are not in involvedRden
                CSQLSelect selectA = new CSQLSelect();
                selectA.addFrom(containerRelationEngine.sqlRelationTable);//from

                CSQLSelect expSelectB = new CSQLSelect();
                expSelectB.setDistinct(true);
                expSelectB.addFrom(involvedRden);//from
                CSQLSelect newRelTable = new CSQLSelect();
                CSQLTableName newTableName = new CSQLTableName("filtered_relations_" + System.currentTimeMillis(), true);
                newRelTable.setIntoTableName(newTableName);
                // Rows of the relation table minus the distinct rows of involvedRden are copied
                // into a new table named with the current time in milliseconds. EXCEPT only works
                // if involvedRden has the same column list as the relation table.
                newRelTable.addFrom(new CSQLSelectTableSource("filtered_relations" + System.currentTimeMillis(), new CSQLExceptSelect(selectA, expSelectB)));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(newRelTable);
                // The original relation table is dropped only after the filtered copy exists.
                // Reordering these two steps would lose the rows.
                CSQLDropTable dropTable = new CSQLDropTable(containerRelationEngine.sqlRelationTable);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);

                // The filtered rows are copied back under the original table name, so later
                // queries on containerRelationEngine.sqlRelationTable see the reduced set.
                newRelTable = new CSQLSelect();
                newRelTable.setIntoTableName(containerRelationEngine.sqlRelationTable.getSQLTableName());
                newRelTable.addFrom(new CSQLTableSourceString(newTableName));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(newRelTable);

                // keep only the instances that are not in involvedClassesView
                CSQLSelect instTableSelectA = new CSQLSelect();
                instTableSelectA.addFrom(instanceTable.sqlInstanceTable);//from
                CSQLSelect instTableSelectB = new CSQLSelect();
                instTableSelectB.setDistinct(true);
                instTableSelectB.addFrom(involvedClassesView);//from
                CSQLSelect newInstTable = new CSQLSelect();
                newTableName = new CSQLTableName("filtered_instances_" + System.currentTimeMillis(), true);
                newInstTable.setIntoTableName(newTableName);
                // This is the same rebuild for instances. involvedClassesView must have the same
                // column list as the instance table for the EXCEPT to work.
                newInstTable.addFrom(new CSQLSelectTableSource("filtered_instances" + System.currentTimeMillis(), new CSQLExceptSelect(instTableSelectA, instTableSelectB)));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(newInstTable);
                dropTable = new CSQLDropTable(instanceTable.sqlInstanceTable);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);

                newInstTable = new CSQLSelect();
                newInstTable.setIntoTableName(instanceTable.sqlInstanceTable.getSQLTableName());
                newInstTable.addFrom(new CSQLTableSourceString(newTableName));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(newInstTable);

                IResultSet res;
                // This maps each container to the set of children removed from it, so one event is
                // fired per container rather than one per row.
                HashMap<CContainer, HashSet<CComponent>> specialRemovedRelations = new HashMap<CContainer, HashSet<CComponent>>();
                //remove relations
                CSQLSelect sortedRels = new CSQLSelect();
                sortedRels.addFrom(involvedRden);
                res = ((IDBEngine) dbEngine.getObject()).executeQuery(sortedRels);

                while (res.next()) {
                    String parentClassName = res.getString("class");
                    String parentComponentName = res.getString("component");
                    String childClassName = res.getString("relatedclass");
                    String childComponentName = res.getString("relatedcomponent");
                    CComponent parent = instanceTable.getComponent(parentClassName, parentComponentName);
                    CComponent child = instanceTable.getComponent(childClassName, childComponentName);

                    // Rows whose parent or child is not found in the instance table, or whose
                    // parent is not a container, are skipped.
                    if (parent != null && child != null && parent instanceof CContainer) {
                        containerRelationEngine.removeChildSpecial((CContainer) parent, child, true);
                        // Despite its name, this set holds the removed children of this parent.
                        HashSet<CComponent> parents = specialRemovedRelations.get(parent);
                        if (parents == null) {
                            parents = new HashSet<CComponent>();
                            specialRemovedRelations.put((CContainer) parent, parents);
                        }
                        parents.add(child);
                    }
                }

                res.close();

                Iterator<CContainer> iter = specialRemovedRelations.keySet().iterator();

                while (iter.hasNext()) {
                    CContainer key = iter.next();
                    HashSet<CComponent> hSet = specialRemovedRelations.get(key);
                    CComponent[] childs = new CComponent[hSet.size()];
                    hSet.toArray(childs);
                    // Each event carries all the children removed from one container, together
                    // with the relation name "has_a".
                    fireEvent(3, key, childs, "has_a");
                    hSet.clear();
                }

                specialRemovedRelations.clear();
                ArrayList<CComponent> removedInstances = new ArrayList<CComponent>();
                CSQLSelect sortedInsts = new CSQLSelect();
                sortedInsts.addFrom(involvedClassesView);
                res = ((IDBEngine) dbEngine.getObject()).executeQuery(sortedInsts);

                while (res.next()) {
                    String className = res.getString("class");
                    String componentName = res.getString("component");
                    CComponent removedOne = instanceTable.getComponent(className, componentName);

                    // Rows that do not resolve to a loaded component are skipped and are not
                    // reported in the event.
                    if (removedOne != null) {
                        instanceTable.removeComponentSpecial(removedOne);
                        removedInstances.add(removedOne);
                    }
                }

                res.close();

                // The removal event is fired only when at least one instance was removed. An empty
                // result fires nothing.
                if (removedInstances.size() > 0) {
                    CComponent[] comps = new CComponent[removedInstances.size()];
                    removedInstances.toArray(comps);
                    removedInstances.clear();
                    fireEvent(new CObjectEngineEvent(1, comps));
                }

                // The relation engine is cleared only after both the relation removals and the
                // instance removals have been applied.
                containerRelationEngine.specialClear();
                objectEngine.fireEvent(new CObjectEngineEvent(13, null));
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);

            }
            catch (Exception ex) {
                objectEngine.fireEvent(new CObjectEngineEvent(13, null));
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                }
                catch (Exception rex) {
                }
                CObjectEngineException oex = new CObjectEngineException();
                oex.setPreviousException(ex);
                oex.setMessage(ex.getMessage());
                throw oex;

            }

        }//end unloadContainers

        @Override
        public CContainer[] aggregate(CClass originalClass, CClassView classView, CSQLConstraint constraint, String conditionString)
                throws CObjectEngineException {
            try {
                // Event 10 is always followed by event 11, which is fired on both success and
                // failure.
                objectEngine.fireEvent(new CObjectEngineEvent(10, null));
                CSQLSelect sqlSelect = classView2Select(classView, constraint);

                CSQLField keyField = classView.getKeyField();
                // Without a key field, null is passed on as the key field name.
                String keyFieldName = keyField != null ? keyField.getName() : null;
                objectEngine.fireEvent(new CObjectEngineEvent(11, null));
                return aggregate(originalClass.getName(), classView.getViewClass().getName(), sqlSelect, keyFieldName, conditionString);
            }
            catch (Exception sqlEx) {
                objectEngine.fireEvent(new CObjectEngineEvent(11, null));
                CObjectEngineException oex = new CObjectEngineException();
                oex.setPreviousException(sqlEx);
                // Every exception is reported with the same localized message. The cause stays
                // available as the previous exception.
                oex.setMessage(CI18n.getString("Error Populating containers"));
                throw oex;
            }
        }

        @Override
        public void addContainerController(IContainerController controller) {
            // The list accepts the same controller more than once.
            containerControllers.add(controller);
        }

        @Override
        public void removeContainerController(IContainerController controller) {
            // ArrayList.remove removes only the first equal occurrence, so a controller added
            // twice stays registered once.
            containerControllers.remove(controller);
        }
    }

    /**
     * This is the root container named "Root". Its contents are the instances held in the instance
     * table, so every direct mutation throws and changes must go through the object engine.
     */
    class RootContainer extends CContainer {
        /**
         * These are the minimal extents per axis, so that a root whose contents collapse to a
         * point or a plane still has a nonzero size on every axis.
         */
        final double DEFAULT_BOUNDS_WIDTH = 0.001;
        final double DEFAULT_BOUNDS_HEIGHT = 0.001;
        final double DEFAULT_BOUNDS_DEPTH = 0.001;

        public RootContainer() {
            super("Root");
        }

        @Override
        public void addElement(CComponent element) {
            throw new RuntimeException("use object engine to do this action");
        }

        @Override
        public void addElements(CComponent[] elements)
                throws CContainerException {
            throw new RuntimeException("use object engine to do this action");
        }

        @Override
        public void dropElements(CComponent[] childs, boolean justDetach) throws CContainerException {
            throw new RuntimeException("use object engine to do this action");
        }

        @Override
        public void dropElements(CComponent[] childs) throws CContainerException {
            throw new RuntimeException("use object engine to do this action");
        }

        @Override
        public void dropElement(CComponent element) {
            throw new RuntimeException("use object engine to do this action");
        }

        @Override
        public void clear() {
            throw new RuntimeException("use object engine to do this action");
        }

        /**
         * Overide to return the whole instances list from instance table
         */
        @Override
        public Enumeration getElements() {
            // This enumerates every instance in the instance table, not elements added to this
            // container.
            return new ArrayEnumeration(instanceTable.getInstances());
        }

        /**
         * Gives the bounding box a minimal extent on each axis
         */
        @Override
        public CBoundingBox getBoundingBox() {
            // A null box is returned unchanged. On each axis thinner than 0.001, max is raised so
            // that the extent becomes exactly 0.001 while min stays. For example, minX 2.0 and
            // maxX 2.0 give maxX 2.001.
            CBoundingBox bb = super.getBoundingBox();

            if (bb != null) {
                if (bb.getMaxX() - bb.getMinX() < DEFAULT_BOUNDS_WIDTH) {
                    bb.setMaxX(bb.getMinX() + DEFAULT_BOUNDS_WIDTH);
                }
                if (bb.getMaxY() - bb.getMinY() < DEFAULT_BOUNDS_HEIGHT) {
                    bb.setMaxY(bb.getMinY() + DEFAULT_BOUNDS_HEIGHT);
                }
                if (bb.getMaxZ() - bb.getMinZ() < DEFAULT_BOUNDS_DEPTH) {
                    bb.setMaxZ(bb.getMinZ() + DEFAULT_BOUNDS_DEPTH);
                }
            }

            return bb;
        }
    }

}
