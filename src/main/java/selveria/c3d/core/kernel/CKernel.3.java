package selveria.c3d.core.kernel;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;

public class CKernel extends CAppObject {

    private IContextObject dbEngine;
    private IContextObject catalog;
    private IContextObject viewComposer;
    private IContextObject exceptionManager;
    private CComponentPropertyManager componentPropertyManager;
    private InstancesTable instanceTable;
    private SearchEngine searchEngine;
    private ObjectEngine objectEngine;
    /**
     * Value type used for every column bound by insert.
     */
    private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

    public class ContainerRelationEngine implements IContainerRelationEngine {

        CSQLTableName relationTableName = new CSQLTableName(RELATIONS_NAME, true);
        CSQLTable sqlRelationTable;
        String relationKey = "relation";
        /**
         * relationTable maps source to target and inverseRelationTable target to source; every add
         * and remove below updates both together.
         */
        RelationTable relationTable = new RelationTable();
        RelationTable inverseRelationTable = new RelationTable();
        boolean silentMode;

        /**
         * The reference is cleared whether or not the drop succeeds, and any failure is swallowed.
         */
        public void deleteTheOldTable() {
            try {
                if (sqlRelationTable != null) {
                    ((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLDropTable(sqlRelationTable));
                }
                sqlRelationTable = null;
            } catch (Exception e) {
                sqlRelationTable = null;
            }
        }

        public void loadData() {
            try {
                CSQLTableName tableName1 = ((ICatalog) catalog.getObject()).getSQLTableName(relationKey);
                // Without a catalog entry for the relation key a new table is created; otherwise
                // the catalogued table is mapped onto relationTableName.
                if (tableName1 == null) {
                    createNewTable();
                } else {
                    ((IViewComposer) viewComposer.getObject()).createTable(relationKey,
                            tableName1, relationTableName);
                    sqlRelationTable = ((IViewComposer) viewComposer.getObject()).
                            handleTable(relationKey, relationTableName);
                }
            } catch (Exception e) {
                // Errors go to the exception manager when one is set and are dropped otherwise.
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
            }
        }

        /**
         * Needs loadData to have set sqlRelationTable; the four names are the relation table's
         * column names.
         */
        public void readData() throws Exception {
            loadRelations(sqlRelationTable, "class", "component", "relatedclass",
                    "relatedcomponent");
        }

        /*
         * Reads the distinct relations from the given table into the relation
         * tables and fires one has_a event per source container.
         */
        public void loadRelations(CSQLTable relTable, String classAttr,
                String compAttr, String r_classAttr, String r_compAttr)
                throws Exception {
            CSQLSelect relationSelect = new CSQLSelect();
            // getting unique relations
            CSQLFieldExpression classIdExpression = new CSQLFieldExpression(new CSQLFieldString(classAttr));
            CSQLFieldExpression componentIdExpression = new CSQLFieldExpression(new CSQLFieldString(compAttr));
            CSQLFieldExpression relatedClassIdExpression = new CSQLFieldExpression(new CSQLFieldString(r_classAttr));
            CSQLFieldExpression relatedComponentIdExpression = new CSQLFieldExpression(new CSQLFieldString(r_compAttr));
            relationSelect.addSelectExpresssion(classIdExpression);
            relationSelect.addSelectExpresssion(componentIdExpression);
            relationSelect.addSelectExpresssion(relatedClassIdExpression);
            relationSelect.addSelectExpresssion(relatedComponentIdExpression);
            // Grouping on all four columns collapses duplicate rows, so each relation is read
            // once.
            relationSelect.addGroupBy(classIdExpression);
            relationSelect.addGroupBy(componentIdExpression);
            relationSelect.addGroupBy(relatedClassIdExpression);
            relationSelect.addGroupBy(relatedComponentIdExpression);
            relationSelect.addFrom(relTable);
            IResultSet relationRs = ((IDBEngine) dbEngine.getObject()).executeQuery(relationSelect);
            // Columns are looked up by name in the result metadata, so the select order above does
            // not fix the index values.
            int classIdIndex = getFieldIndex(relationRs.getMetaData(), classAttr);
            int componentIdIndex = getFieldIndex(relationRs.getMetaData(), compAttr);
            int relatedClassIdIndex = getFieldIndex(relationRs.getMetaData(), r_classAttr);
            int relatedComponentIdIndex = getFieldIndex(relationRs.getMetaData(), r_compAttr);
            ArrayList added = new ArrayList();
            CContainer sourceContainer = null;
            // Every distinct row is added to both relation tables, but it joins an event only when
            // both components are found; a row with an unknown end stays in memory without being
            // announced.
            while (relationRs.next()) {
                String scId = relationRs.getString(classIdIndex);
                String scmId = relationRs.getString(componentIdIndex);
                String rcId = relationRs.getString(relatedClassIdIndex);
                String rcmId = relationRs.getString(relatedComponentIdIndex);
                relationTable.add(scId, scmId, rcId, rcmId);
                inverseRelationTable.add(rcId, rcmId, scId, scmId);
                CComponent sourceComp = searchEngine.getComponent(scId, scmId);
                CComponent targetComp = searchEngine.getComponent(rcId, rcmId);
                if (sourceComp != null && targetComp != null) {
                    // Rows are batched into one has_a event per run of consecutive rows whose
                    // source is the same object (compared by identity), so a source whose rows are
                    // not adjacent in the result gets more than one event.
                    if (sourceContainer != null && sourceContainer != sourceComp) {
                        CObjectEngineEvent event = new CObjectEngineEvent(
                                2,
                                sourceContainer, added, "has_a");
                        objectEngine.fireEvent(event);
                        added.clear();
                    }
                    added.add(targetComp);
                    // The source component must be a CContainer, or this cast throws and the rest
                    // of the result set is not read.
                    sourceContainer = (CContainer) sourceComp;
                }
            }
            // Flushes the last open batch, which the loop never fires because a batch is sent only
            // when a different source appears.
            if (sourceContainer != null && added.size() > 0) {
                CObjectEngineEvent event = new CObjectEngineEvent(
                        2,
                        sourceContainer, added, "has_a");
                objectEngine.fireEvent(event);
                added.clear();
            }
            relationRs.close();
        }

        public void saveData() {
            try {
                // Nothing is saved until an instance table exists.
                if (instanceTable == null) {
                    return;
                }
                CSQLTableName tableName1 = ((ICatalog) catalog.getObject()).
                        registerCatalog(relationKey, relationTableName.getTableName());
                // A null name from registerCatalog means no table is created for the relation key.
                if (tableName1 != null) {
                    ((IViewComposer) viewComposer.getObject()).
                            createTable(relationKey, relationTableName, tableName1);
                }
            } catch (Exception e) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
            }
        }

        public void addChild(CContainer parent, CComponent child) {
            addExternalRelation(parent, null, child);
        }

        /*
         * Adds a source-to-target relation inside a bulk change of the
         * component property manager.
         */
        @Override
        public void addExternalRelation(CContainer source, String rel, CComponent target) {
            // endBulkChange runs in finally so a failed add never leaves the property manager
            // inside a bulk change.
            try {
                componentPropertyManager.startBulkChange();
                addChildInternal(source, rel, target);
            } finally {
                componentPropertyManager.endBulkChange();
            }
        }

        /**
         * The string form only writes the database row; it touches neither the property manager's
         * components nor the in-memory relation tables.
         */
        @Override
        public void addExternalRelation(String sourceClassId,
                String sourceComponentId, String relationId,
                String targetClassId, String targetComponentId) {
            try {
                componentPropertyManager.startBulkChange();
                insert(sourceClassId, sourceComponentId, relationId, targetClassId,
                        targetComponentId);
            } finally {
                componentPropertyManager.endBulkChange();
            }
        }

        @Override
        public void addExternalRelations(CContainer[] sources, String rel,
                CComponent[] targets) {
            try {
                componentPropertyManager.startBulkChange();
                addChildrenInternal(sources, rel, targets);
            } finally {
                componentPropertyManager.endBulkChange();
            }
        }

        @Override
        public void addExternalRelations(String sourceClassId,
                String[] sourceComponentId, String relationId,
                String targetClassId, String[] targetComponentId) {
            try {
                componentPropertyManager.startBulkChange();
                batchInsert(sourceClassId, sourceComponentId, relationId, targetClassId,
                        targetComponentId);
            } finally {
                componentPropertyManager.endBulkChange();
            }
        }

        public void addChildren(CContainer parent, CComponent[] children) {
            // A null or empty array returns before a bulk change is started.
            if (children == null || children.length == 0) {
                return;
            }
            try {
                componentPropertyManager.startBulkChange();
                for (int i = 0; i < children.length; i++) {
                    addChildInternal(parent, null, children[i]);
                }
            } finally {
                componentPropertyManager.endBulkChange();
            }
        }

        private void addChildInternal(CContainer parent, String rel, CComponent child) {
            // The parent must be an RTContainer; temporary parents are kept in memory only and
            // never written to the table.
            boolean temporary = ((RTContainer) parent).isTemporary();
            // Properties are added before the duplicate check, so they are applied even when the
            // relation already exists.
            componentPropertyManager.addPropertiesToComponent(parent, child, temporary);
            String parentClassId = parent.getClassId();
            String parentCompId = parent.getComponentId();
            String relation;
            if (rel == null) {
                relation = "has_a";
            } else {
                relation = rel;
            }
            String childClassId = child.getClassId();
            String childCompId = child.getComponentId();
            // only has_a relations are kept in the in-memory relation tables
            if (relation.equals("has_a")) {
                if (relationTable.add(parentClassId, parentCompId,
                        childClassId, childCompId)) {
                    if (!temporary) {
                        insert(parentClassId, parentCompId, relation, childClassId, childCompId);
                    }
                    inverseRelationTable.add(childClassId, childCompId,
                            parentClassId, parentCompId);
                }
            } else {
                // Other relation names are never kept in memory and are inserted on every call
                // with no duplicate check.
                if (!temporary) {
                    insert(parentClassId, parentCompId, relation, childClassId, childCompId);
                }
            }
        }

        private void addChildrenInternal(CContainer[] parent, String rel, CComponent[] child) {
            // The temporary flag of the first parent is applied to the whole batch, and an empty
            // parent array throws here.
            boolean temporary = ((RTContainer) parent[0]).isTemporary();
            for (int i = 0; i < parent.length; i++) {
                componentPropertyManager.addPropertiesToComponent(parent[i], child[i], temporary);
            }
            // Batch adds go to the database only; unlike single adds they never update
            // relationTable or inverseRelationTable, and a null rel is stored as null rather than
            // as has_a.
            if (!temporary) {
                batchInsert(parent, rel, child);
            }
        }

        private void batchInsert(CContainer[] parent, String rel, CComponent[] child) {
            // In silent mode no relation row is written, so memory can hold relations the table
            // lacks.
            if (silentMode) {
                return;
            }
            try {
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
                CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
                for (int i = 0; i < sqlFields.length; i++) {
                    sqlInsert.addFieldValue(sqlFields[i], new CSQLPlaceholderValue());
                }
                // params already has the final size, so toArray fills this array instead of
                // allocating a new one.
                Object[][] params = new Object[parent.length][sqlFields.length];
                ArrayList paramsList = new ArrayList();
                for (int i = 0; i < parent.length; i++) {
                    Object[] param = new Object[sqlFields.length];
                    // Positions 0 to 4 assume the table's first five fields are source class,
                    // source component, relation, target class and target component; any further
                    // field gets a null placeholder.
                    param[0] = parent[i].getClassId();
                    param[1] = parent[i].getComponentId();
                    param[2] = rel;
                    param[3] = child[i].getClassId();
                    param[4] = child[i].getComponentId();
                    paramsList.add(param);
                }
                paramsList.toArray(params);
                CSQLBatchStatement batchInsert = new CSQLBatchStatement(sqlInsert);
                batchInsert.setParams(params);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(batchInsert);
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
            } catch (Exception e) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                } catch (Exception e1) {
                    if (exceptionManager != null) {
                        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                    }
                }
            }
        }

        private void batchInsert(String sourceClassId, String[] sourceComponentId,
                String relationId, String targetClassId, String[] targetComponentId) {
            if (silentMode) {
                return;
            }
            try {
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
                CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
                for (int i = 0; i < sqlFields.length; i++) {
                    sqlInsert.addFieldValue(sqlFields[i], new CSQLPlaceholderValue());
                }
                // Both component id arrays are read pairwise, so targetComponentId must be at
                // least as long as sourceComponentId.
                Object[][] params = new Object[sourceComponentId.length][sqlFields.length];
                ArrayList paramsList = new ArrayList();
                for (int i = 0; i < sourceComponentId.length; i++) {
                    Object[] param = new Object[sqlFields.length];
                    param[0] = sourceClassId;
                    param[1] = sourceComponentId[i];
                    param[2] = relationId;
                    param[3] = targetClassId;
                    param[4] = targetComponentId[i];
                    paramsList.add(param);
                }
                paramsList.toArray(params);
                CSQLBatchStatement batchInsert = new CSQLBatchStatement(sqlInsert);
                batchInsert.setParams(params);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(batchInsert);
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
            } catch (Exception e) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                } catch (Exception e1) {
                    if (exceptionManager != null) {
                        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                    }
                }
            }
        }

        public void setSilentMode(boolean mode) {
            silentMode = mode;
        }

        private void insert(String sourceClassId, String sourceComponentId,
                String relationId, String targetClassId, String targetComponentId) {
            if (silentMode) {
                return;
            }
            try {
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
                CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
                // Each value is bound as a varchar of length 200 by field position, in the same
                // column order as the batch inserts.
                sqlInsert.addFieldValue(sqlFields[0], new CSQLVarcharValue(sqlVarcharType, sourceClassId));
                sqlInsert.addFieldValue(sqlFields[1], new CSQLVarcharValue(sqlVarcharType, sourceComponentId));
                sqlInsert.addFieldValue(sqlFields[2], new CSQLVarcharValue(sqlVarcharType, relationId));
                sqlInsert.addFieldValue(sqlFields[3], new CSQLVarcharValue(sqlVarcharType, targetClassId));
                sqlInsert.addFieldValue(sqlFields[4], new CSQLVarcharValue(sqlVarcharType, targetComponentId));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
            } catch (Exception e) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                } catch (Exception e1) {
                    if (exceptionManager != null) {
                        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                    }
                }
            }
        }

        public void removeChildSpecial(CContainer parent, CComponent child) {
            removeChildSpecial(parent, child, false);
        }

        public void removeChildSpecial(CContainer parent, CComponent child,
                boolean isWholeComponentDeletion) {
            componentPropertyManager.removePropertiesFromComponent(parent, child, isWholeComponentDeletion);
            String parentClassId = parent.getClassId();
            String parentCompId = parent.getComponentId();
            String childClassId = child.getClassId();
            String childCompId = child.getComponentId();
            // Only memory and component properties change here; the stored row is not deleted. The
            // inverse entry is removed only when the forward relation existed.
            if (relationTable.remove(parentClassId, parentCompId,
                    childClassId, childCompId)) {
                inverseRelationTable.remove(childClassId, childCompId,
                        parentClassId, parentCompId);
            }
        }

        public void deleteComponentSpecial(CSQLSelect select, String componentId) {
            // Silent mode skips the delete entirely.
            if (silentMode) {
                return;
            }
            deleteCompSpecial(select, componentId, "has_a");
        }

        /**
         * componentId names a column of the given select, not a component value.
         */
        private void deleteCompSpecial(CSQLSelect select, String componentId, String relationId) {
            try {
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
                CSQLDelete delete = new CSQLDelete(sqlRelationTable);
                CSQLSelect select1 = new CSQLSelect();
                select1.addFrom(new CSQLSelectTableSource("temporary_delete_select", select));
                // The EXISTS subquery refers to columns of the table being deleted from, so a row
                // is removed when the given select yields a row whose componentId column equals
                // its related component, its related class is "Component" and its relation matches
                // relationId.
                CSQLCompareConstraint relationidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[2]),
                        CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(100), relationId)));
                CSQLCompareConstraint relatedclassidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[3]),
                        CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), "Component")));
                CSQLCompareConstraint relatedcomponentidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[4]),
                        CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("temporary_delete_select"), componentId)));
                CSQLAndConstraint andConstraint = new CSQLAndConstraint(relatedclassidConstraint, relatedcomponentidConstraint);
                CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(andConstraint, relationidConstraint);
                select1.setWhere(andConstraint2);
                CSQLExistsConstraint existsExpression = new CSQLExistsConstraint(select1);
                delete.setWhereClause(existsExpression);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
                ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
            } catch (Exception e) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                }
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                } catch (Exception e1) {
                    if (exceptionManager != null) {
                        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                    }
                }
            }
        }

        /**
         * Defaults the relation to has_a.
         */
        public void deleteContainerSpecial(CSQLSelect select, String containerId, String componentId) {
            if (silentMode) {
                return;
            }
            deleteSpecial(select, containerId, componentId, "has_a");
        }

        public void deleteContainerSpecial(CSQLSelect select, String containerId, String componentId, String relationId) {
            if (silentMode) {
                return;
            }
            deleteSpecial(select, containerId, componentId, relationId);
        }
    }
}
