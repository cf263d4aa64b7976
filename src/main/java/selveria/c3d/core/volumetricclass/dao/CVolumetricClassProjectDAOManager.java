/*
 * Project-level variant that writes every change through the XML binder as it happens, instead of
 * in bulk on a catalog write. create and update change the in-memory map first and then save that
 * single object; delete removes from the binder first and changes the map only if that succeeds.
 * Reading also loads relations when a project_relations table exists. Deleting a timeline removes
 * class and volume rows by SQL and notifies the handlers for each affected row.
 */
package selveria.c3d.core.volumetricclass.dao;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;
import selveria.c3d.core.volumetricclass.manager.CVolumetricClassManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerException;

public class CVolumetricClassProjectDAOManager extends CVolumetricClassDAOManager {
    /**
     * A context object looked up by the DB_ENGINE key, kept apart from the base class's private
     * engine and unwrapped with getObject at each use.
     */
    private IContextObject dbEngine;

    public void init() throws Exception {
        super.init();
        // Looked up after super.init, and init fails with an object-missing exception when it is
        // absent.
        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("DB Engine");
            throw e;
        }
    }


    public CVolumetricClassData createVolumetricClassData(String name, String type) throws CVolumetricClassManagerException {
        // The map already holds the new entry when the save runs, so a failed save throws while
        // leaving the entry in memory.
        CVolumetricClassData d = super.createVolumetricClassData(name, type);
        try {
            xmlModuleBinder.save(bindableObject, new Object[]{d});
        } catch (Exception e) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Saving Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
        return d;
    }

    public CVolumetricClassData updateVolumetricClassData(String name, String type) throws CVolumetricClassManagerException {
        // A missing name fails inside the base method before anything is saved.
        CVolumetricClassData d = super.updateVolumetricClassData(name, type);
        try {
            xmlModuleBinder.save(bindableObject, new Object[]{d});
        } catch (Exception e) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Saving Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
        return d;
    }

    public void deleteVolumetricClassData(CVolumetricClassData d) throws CVolumetricClassManagerException {
        try {
            // If the binder delete throws, the map entry stays in place and the error is rethrown.
            xmlModuleBinder.delete(bindableObject, new Object[]{d});
        } catch (Exception e) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Deleting Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
        super.deleteVolumetricClassData(d);
    }

    /**
     * Left empty because create, update and delete already persist each change as it happens.
     */
    protected void saveData() throws CVolumetricClassManagerException {
    }

    /**
     * Relations are read only when getTableNames finds a project_relations table, that is, when
     * the result is non-null and non-empty.
     */
    protected void readData() throws Exception {
        // Classes are loaded and the handlers notified before any relation work starts.
        super.readData();
        String[] tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_relations", 1);
        if (tableNames != null && tableNames.length > 0)
            readRelations();
    }

    /**
     * Runs two passes: first the class rows tagged with timelineId, then the volume rows. Each
     * pass selects the matching rows, notifies handlers, then deletes those rows. If the class
     * table is missing from the database, the class pass is skipped and the volume pass still runs.
     */
    protected void deleteTimelineObjects(String timelineId) throws Exception {
        try {
            // A null catalog mapping skips the class pass without raising an error.
            CSQLTableName tableName = catalog.getSQLTableName(tableKey);
            if (tableName != null) {
                String[] tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames(tableName.getTableName(), 3);
                if (tableNames != null && tableNames.length > 0) {
                CSQLTableSourceString t = new CSQLTableSourceString(tableName);
                CSQLSelect select = new CSQLSelect();
                select.setDistinct(true);
                // Only distinct ids are read; each id is used below as a class name.
                select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
                select.addFrom(t);

                CSQLFieldExpression left = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));

                // The timeline id is bound as a 150-character varchar constant.
                CSQLConstantValue rightValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
                rightValue.setValue(timelineId);
                CSQLConstantExpression right = new CSQLConstantExpression(rightValue);
                CSQLCompareConstraint where = new CSQLCompareConstraint(left, CSQLComparisonOperator.EQUALS, right);
                select.setWhere(where);
                IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
                try {
                while (resultSet.next()) {
                    String name = resultSet.getString(1);
                    // A new data object that carries only the name, which is enough because both
                    // the handlers and the map removal work by name.
                    CVolumetricClassData data = new CVolumetricClassData();
                    data.setName(name);
                    for (int i = 0, size = handlers.size(); i < size; i++) {
                        handlers.get(i).delete(data);
                    }
                    // Calls the base method, which removes only the map entry rather than deleting
                    // through the binder; the table rows go in the SQL delete after the loop.
                    super.deleteVolumetricClassData(data);
                }
                } finally {
                    // Closes the result set even when a handler throws in the middle of the loop.
                    resultSet.close();
                }
                // Reuses the same where clause, so exactly the rows the select matched are
                // deleted.
                CSQLDelete delete = new CSQLDelete(t);
                delete.setWhereClause(where);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
                }
            }
        } catch (Exception e) {
            // A failure here is rethrown straight away, so the volume pass does not run.
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Deleting Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
        try {
            CSQLTableName tableName = catalog.getSQLTableName("volume");
            if (tableName != null) {
                String[] tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames(tableName.getTableName(), 3);
                // Returning here ends the method, since the volume pass comes last.
                if (tableNames == null || tableNames.length == 0)
                    return;
                CSQLTableSourceString t = new CSQLTableSourceString(tableName);
                CSQLSelect select = new CSQLSelect();
                select.setDistinct(true);
                select.addFrom(t);

                CSQLFieldExpression left = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));

                CSQLConstantValue rightValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
                rightValue.setValue(timelineId);
                CSQLConstantExpression right = new CSQLConstantExpression(rightValue);
                CSQLCompareConstraint where = new CSQLCompareConstraint(left, CSQLComparisonOperator.EQUALS, right);
                select.setWhere(where);
                IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
                try {
                while (resultSet.next()) {
                    // The first two columns of each row are read as the container and component
                    // names.
                    String containerName = resultSet.getString(1);
                    String componentName = resultSet.getString(2);
                    for (int i = 0, size = handlers.size(); i < size; i++) {
                        // Every handler is cast to CVolumetricClassManager, so a handler of
                        // another type throws, and that exception is wrapped below.
                        CVolume vol = ((CVolumetricClassManager) handlers.get(i)).getLinkedVolume(containerName, componentName);
                        if (vol != null) {
                            ((CVolumetricClassManager) handlers.get(i)).unlinkVolume(vol);
                        }
                    }
                }
                } finally {
                    resultSet.close();
                }
                CSQLDelete delete = new CSQLDelete(t);
                // Deletes the volume rows for the timeline once every handler has unlinked them.
                delete.setWhereClause(where);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
            }
        } catch (Exception e) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Deleting Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
    }
}
