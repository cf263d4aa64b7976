/*
 * Stores composite key data per project by saving or deleting each changed data object through the
 * XML module binder at once, on top of the base DAO manager's handling. It registers a catalog
 * handler that reads data after the catalog is read and resets on free. On timeline deletion, that
 * handler removes the timeline's rows from the catalog's composite key table and tells every
 * registered DAO handler to drop the affected classes. init must have found the DB engine before a
 * timeline deletion can query the database.
 */
package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.classcompositekey.base.CClassCompositeKeyData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKey;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKeyManagerException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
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

public class CClassCompositeKeyProjectDAOManager extends CClassCompositeKeyDAOManager
{
    private IContextObject dbEngine;

    /**
     * Runs the base initialisation first, then fails with a CObjectMissingException when no
     * DB_ENGINE context object exists.
     */
    public void init() throws Exception
    {
        super.init();

        dbEngine = getContextObject("DB_ENGINE");

        if (dbEngine == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }

    }

    /**
     * The base class builds the data object first, and the binder then saves just that one object.
     * A binder failure is rethrown as a CClassCompositeKeyManagerException after the base call has
     * already run.
     */
    public CClassCompositeKeyData createClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException
    {
        CClassCompositeKeyData classCompositeData = super.createClassCompositeKeyData(classCompositeKey);

        try
        {
            IXMLModuleBinder module = (IXMLModuleBinder) xmlModuleBinder.getObject();
            module.save(bindableObject, new Object[] { classCompositeData });
        }
        catch (Exception e)
        {
            CClassCompositeKeyManagerException classCompositeException = new CClassCompositeKeyManagerException();
            classCompositeException.setMessage(CI18n.getString("Error Saving Composite Keys"));
            classCompositeException.setPreviousException(e);
            throw classCompositeException;
        }

        return classCompositeData;
    }

    /**
     * Overrides the base hook so the catalog drives reading, freeing and timeline deletion through
     * the handler below.
     */
    protected void addCatalogHandler()
    {
        ((ICatalog) catalog.getObject()).addCatalogHandler(new projectClassCatalogHandler());
    }

    /**
     * Same order as create: the base update runs first, then a single-object save.
     */
    public CClassCompositeKeyData updateClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException
    {
        CClassCompositeKeyData classCompositeData = super.updateClassCompositeKeyData(classCompositeKey);

        try
        {
            IXMLModuleBinder module = (IXMLModuleBinder) xmlModuleBinder.getObject();
            module.save(bindableObject, new Object[] { classCompositeData });
        }
        catch (Exception e)
        {
            CClassCompositeKeyManagerException classCompositeException = new CClassCompositeKeyManagerException();
            classCompositeException.setMessage(CI18n.getString("Error Saving Composite Keys"));
            classCompositeException.setPreviousException(e);
            throw classCompositeException;
        }
        
        return classCompositeData;
    }

    /**
     * Opposite order to create. The binder delete runs first, and the base delete runs only after
     * it succeeds, so a binder failure skips the base delete.
     */
    public void deleteClassCompositeKeyData(CClassCompositeKeyData classCompositeKeyData) throws CClassCompositeKeyManagerException
    {
        try
        {
            IXMLModuleBinder module = (IXMLModuleBinder) xmlModuleBinder.getObject();
            module.delete(bindableObject, new Object[] { classCompositeKeyData });
        }
        catch (Exception e)
        {
            CClassCompositeKeyManagerException classCompositeException = new CClassCompositeKeyManagerException();
            classCompositeException.setMessage(CI18n.getString("Error Deleting Composite Keys"));
            classCompositeException.setPreviousException(e);
            throw classCompositeException;
        }
        
        super.deleteClassCompositeKeyData(classCompositeKeyData);
    }

    /**
     * The table comes from the catalog's tableKey, not from the timeline; the timeline id only
     * filters rows.
     */
    private void deleteTimelineObjects(String strTimeline) throws Exception
    {
        try
        {
            ICatalog cat = (ICatalog) catalog.getObject();
            CSQLTableName table = cat.getSQLTableName(tableKey);

            if (table != null)
            {
                // See if table exists in db
                IDBEngine engine = (IDBEngine) dbEngine.getObject();
                String[] tabNames = engine.getTableNames(table.getTableName(), 3);

                // Nothing is read or deleted unless the engine reports the table. A missing
                // catalog entry or a missing table leaves the method with nothing to do.
                if (tabNames != null && tabNames.length != 0)
                {
                    CSQLTableSourceString src = new CSQLTableSourceString(table);
                    CSQLSelect select = new CSQLSelect();
                    select.setDistinct(true);
                    // Each distinct id value read here is used as a class name below.
                    select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));

                    select.addFrom(src);
                    CSQLFieldExpression txFld = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
                    CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(150));
                    value.setValue(strTimeline);
                    CSQLConstantExpression expr = new CSQLConstantExpression(value);
                    CSQLCompareConstraint constraint = new CSQLCompareConstraint(txFld, CSQLComparisonOperator.EQUALS, expr);
                    select.setWhere(constraint);
                    IResultSet rs = engine.executeQuery(select);
                    try
                    {
                    // Rows are read before the delete statement runs, so the class names are
                    // gathered while the rows still exist. For each one, every handler's delete
                    // runs before the base delete, with a data object that carries only the class
                    // name.
                    while (rs.next())
                    {
                        String className = rs.getString(1);
                        CClassCompositeKeyData data = new CClassCompositeKeyData();
                        data.setClassName(className);

                        int size = handlers.size();
                        for (int j = 0; j < size; j++)
                        {
                            IClassCompositeKeyDAOHandler handler = handlers.get(j);
                            handler.delete(data);
                        }
                        super.deleteClassCompositeKeyData(data);
                    }
                    }
                    finally
                    {
                        // Closed even when a handler throws, before that exception reaches the
                        // outer catch.
                        rs.close();
                    }

                    // delete the timeline's rows from the table
                    CSQLDelete deletestatement = new CSQLDelete(src);
                    // The delete reuses the select's constraint, so it removes exactly the rows
                    // matched by timeline id.
                    deletestatement.setWhereClause(constraint);
                    engine.executeUpdate(deletestatement);
                }
            }

        }
        catch (Exception ex)
        {
            // Every failure, including SQL and handler errors, leaves as a CClassManagerException.
            // A handler failure stops the loop, so later classes and the row delete are skipped.
            CClassManagerException e = new CClassManagerException();
            e.setMessage(CI18n.getString("Error Deleting Composite Keys"));
            e.setPreviousException(ex);
            throw e;
        }
    }

    /**
     * Empty because create, update and delete already save or remove each object as they go.
     */
    protected void saveData() throws CClassCompositeKeyManagerException
    {}

    /**
     * Only postRead, delete and free act; the other catalog phases call empty methods.
     */
    private class projectClassCatalogHandler implements ICatalogHandler
    {
        public void preRead() throws Exception
        {
        }

        public void postRead() throws Exception
        {
            readData();
        }

        public void preWrite() throws Exception
        {
        }

        public void postWrite() throws Exception
        {
        }

        public void write() throws Exception
        {
        }

        public void read() throws Exception
        {
        }

        public void delete(String strTimelineId) throws Exception
        {
            deleteTimelineObjects(strTimelineId);
        }

        public void preFree() throws Exception
        {

        }

        public void postFree() throws Exception
        {

        }

        public void free() throws Exception
        {
            reset();
        }
    }
}
