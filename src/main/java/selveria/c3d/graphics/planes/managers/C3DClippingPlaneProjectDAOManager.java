package selveria.c3d.graphics.planes.managers;

import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLFloatValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;

/**
 * Project-bound DAO: each plane is written with the current timeline id. The planes table is
 * created on first insert and registered with the timeline controller when one is present. Loading
 * is inherited unchanged.
 */
public class C3DClippingPlaneProjectDAOManager extends C3DClippingPlaneDAOManager
{
    /**
     * Constructor
     */
    public C3DClippingPlaneProjectDAOManager()
    {

    }

    public void init() throws Exception
    {
        //Gets the super init (Very IMPORTANT!)
        super.init();
    }
    /**
     * Updates the given plane to the database
     *
     * @param plane the plane to update
     */
    public void updatePlane(CClippingPlane plane) throws Exception
    {
        //gets the view composer object
        IViewComposer viewCom = (IViewComposer) viewComposer.getObject();

        //The table name of the planes
        CSQLTableName tableName = new CSQLTableName(PLANES_TABLE, false);
        CSQLTable table = null;
        // A missing table is passed on to the caller here, whereas deletePlane returns quietly and
        // insertNewPlane creates the table.
        try
        {
            //Search for the table name and returns the view token of the table
            table = viewCom.handleTable(PLANES_TABLE, tableName);
        }
        catch (CViewException e)
        {
            //throw it to the Caller
            throw e;
        }

        // Rows are matched by plane name only, so every row with that name is rewritten, including
        // its timeline_id, which is set to the current timeline.
        CSQLUpdate update = new CSQLUpdate(table);
        CSQLFieldExpression noteIDFieldExpr = new CSQLFieldExpression(table.getSQLField("PLANE_ID"));

        //Constraint matching the plane name
        CSQLCompareConstraint compareConstr = new CSQLCompareConstraint(noteIDFieldExpr,
                CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE), plane.getName())));
        //Set the where clause extracted from the compare constraint
        update.setWhereClause(compareConstr);

        //Creates the SQL field
        CSQLFieldString valueField = new CSQLFieldString(CENTERX);
        // Same float type as the columns created in insertNewPlane; the five coordinate values
        // below repeat this pattern.
        CSQLFloatValue value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.getCenter().x);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(CENTERY);
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.getCenter().y);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(CENTERZ);
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.getCenter().z);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(NORMALX);
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.normal.x);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(NORMALY);
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.normal.y);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(NORMALZ);
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(plane.normal.z);
        update.addFieldExpression(valueField, new CSQLConstantExpression(value));

        valueField = new CSQLFieldString(TIMELINE_ID);
        CSQLVarcharValue timeLineIDVal = new CSQLVarcharValue(CSQLType.createVarChar(100));
        // With no current timeline a fixed fallback id is written, so timeline_id always receives
        // a value; insertNewPlane uses the same fallback, keeping updated and inserted rows
        // consistent.
        String timelineID = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timelineID != null)
            timeLineIDVal.setValue(timelineID);
        else
            timeLineIDVal.setValue("scenarioX00000000");
        update.addFieldExpression(valueField, new CSQLConstantExpression(timeLineIDVal));

        //Gets the database engine
        IDBEngine dbEng = (IDBEngine) dbEngine.getObject();
        //Executes the query on the database engine
        dbEng.executeUpdate(update);
    }

    /**
     * Saves the given plane to the database
     *
     * @param plane the plane to save
     */
    public void savePlane(CClippingPlane plane) throws Exception
    {
        //The dbeninge
        IDBEngine dbEng = (IDBEngine) dbEngine.getObject();

        //view composer
        IViewComposer viewCom = (IViewComposer) viewComposer.getObject();

        //Inserts a new plane
        insertNewPlane(plane, viewCom, dbEng);
    }

    /**
     * Common routine to insert a new plane in the database
     * @param plane the plane to be inserted
     * @param viewCom the viewComposer
     * @param dbEng the db engine
     */
    private void insertNewPlane(CClippingPlane plane, IViewComposer viewCom, IDBEngine dbEng) throws Exception
    {
        // Looks the table up first. On CViewException it creates the table, registers it and
        // indexes timeline_id; the insert then runs in both cases, so the create branch must leave
        // table non-null.
        CSQLTable table = null;
        //The table name of the planes
        CSQLTableName tableName = new CSQLTableName(PLANES_TABLE, false);
        // When the table already exists, registration with the timeline controller is repeated on
        // every insert; otherwise it happens once, right after creation.
        try
        {
            //Search for the table name and returns the view token of the table
            table = viewCom.handleTable(PLANES_TABLE, tableName);
            //Is there a DBMS timeline controller? register it into
            if (projectTimelineController != null)
                ((IProjectTimelineController) projectTimelineController.getObject()).register(table.getName(), TIMELINE_ID);

        }
        catch (CViewException e)
        {
            //Table not found, so we need to create it!
            //The SQL class used to create the table
            CSQLCreateTable createTable = new CSQLCreateTable(tableName);
            //Creates the needed fields
            CSQLCreateTableField planeIDField = new CSQLCreateTableField(PLANE_ID, CSQLType.createVarChar(ID_CHAR_SIZE), false,
                    null);
            //Add it to the create table query
            createTable.addField(planeIDField);

            // loadPlanes relies on this column order for its positional reads; adding or moving a
            // column shifts them.
            CSQLCreateTableField centerxField = new CSQLCreateTableField(CENTERX, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(centerxField);
            CSQLCreateTableField centeryField = new CSQLCreateTableField(CENTERY, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(centeryField);
            CSQLCreateTableField centerzField = new CSQLCreateTableField(CENTERZ, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(centerzField);

            CSQLCreateTableField nxField = new CSQLCreateTableField(NORMALX, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(nxField);
            CSQLCreateTableField nyField = new CSQLCreateTableField(NORMALY, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(nyField);
            CSQLCreateTableField nzField = new CSQLCreateTableField(NORMALZ, CSQLType.createFloat(8), false,
                    null);
            //Add it to the create table query
            createTable.addField(nzField);

            CSQLCreateTableField timeLineIDField = new CSQLCreateTableField(
                    TIMELINE_ID, CSQLType.createVarChar(100), false, null);
            //Add it to the create table query
            createTable.addField(timeLineIDField);

            //Creates the table into the database
            table = viewCom.createTable(PLANES_TABLE, createTable);

            //Is there a DBMS timeline controller? register it into
            if (projectTimelineController != null)
                ((IProjectTimelineController) projectTimelineController.getObject()).register(table.getName(), TIMELINE_ID);

            //Index on the timeline id column
            CSQLCreateIndex createIndex = new CSQLCreateIndex(PLANES_TABLE + "_timeline_id_index", table);
            // The index is built only together with the table, so a table that already exists
            // never gets it; the literal matches TIMELINE_ID.
            createIndex.addField(table.getSQLField("timeline_id"));

            //Executes the query on the database engine
            dbEng.executeUpdate(createIndex);
        }

        //Creates the INSERT SQL object with the associated table
        CSQLInsert insertQ = new CSQLInsert(table);

        //Creates the SQL field
        CSQLFieldString fieldID = new CSQLFieldString(PLANE_ID);
        //Create the SQL value and assigns to it the name of the plane
        CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        // No check for an existing name is made; inserting the same name twice leaves two rows,
        // and later updates and deletes hit both.
        val.setVarcharValue(plane.getName());

        insertQ.addFieldValue(fieldID, val);

        fieldID = new CSQLFieldString(CENTERX);
        CSQLFloatValue val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.getCenter().x);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(CENTERY);
        val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.getCenter().y);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(CENTERZ);
        val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.getCenter().z);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(NORMALX);
        val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.normal.x);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(NORMALY);
        val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.normal.y);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(NORMALZ);
        val2 = new CSQLFloatValue(CSQLType.createFloat(8));
        val2.setFloatValue(plane.normal.z);
        insertQ.addFieldValue(fieldID, val2);

        fieldID = new CSQLFieldString(TIMELINE_ID);
        CSQLVarcharValue timeLineIDVal = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timelineID = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timelineID != null)
            timeLineIDVal.setValue(timelineID);
        else
            timeLineIDVal.setValue("scenarioX00000000");
        // Same fallback as updatePlane when there is no current timeline.
        insertQ.addFieldValue(fieldID, timeLineIDVal);

        dbEng.executeUpdate(insertQ);
    }

    /**
     * Deletes the given plane
     */
    public void deletePlane(String planeName) throws Exception
    {
        //gets the view composer object
        IViewComposer viewCom = (IViewComposer) viewComposer.getObject();

        //The table name of the planes
        CSQLTableName tableName = new CSQLTableName(PLANES_TABLE, false);
        CSQLTable table = null;

        try
        {
            //Search for the table name and returns the view token of the table
            table = viewCom.handleTable(PLANES_TABLE, tableName);
        }
        catch (CViewException e)
        {
            // A missing table means there is nothing to delete, so this returns without error.
            return;
        }

        //Creates the delete SQL query
        CSQLDelete deleteQ = new CSQLDelete();

        //Sets the table
        deleteQ.setTable(table);
        //The expressions that make the delete query. PLANE_ID = planeName
        //Field
        CSQLFieldExpression fieldExpr1 = new CSQLFieldExpression(new CSQLFieldString(PLANE_ID));
        //Constant
        CSQLConstantValue constValue = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        // Matches by name only, so all rows with this name are removed, across timelines.
        constValue.setValue(planeName);
        CSQLConstantExpression constExpr1 = new CSQLConstantExpression(constValue);

        CSQLCompareConstraint clause = new CSQLCompareConstraint(
                fieldExpr1, CSQLComparisonOperator.EQUALS, constExpr1);
        //Set the where clause extracted from the compare constraint
        //expression
        deleteQ.setWhereClause(clause);

        //Gets the database engine
        IDBEngine dbEng = (IDBEngine) dbEngine.getObject();
        //Executes the query on the database engine
        dbEng.executeUpdate(deleteQ);
    }

    /**
     * This method exports fully the ClippingPlane
     * @param tableBinder
     * @param viewComposer
     * @param db
     * @param planes
     */
    public void export(ITableBinder tableBinder, IViewComposer viewComposer, IDBEngine db, CClippingPlane... planes)
    {
        // A null array is ignored; an empty one inserts nothing.
        if (planes != null)
        {
            for (CClippingPlane plane : planes)
            {
                try
                {
                    // The given view composer and engine are used, but the timeline id and
                    // controller still come from this instance. Each plane is inserted on its own:
                    // a failure is logged and the loop goes on, so planes already inserted stay
                    // written.
                    insertNewPlane(plane, viewComposer, db);
                }
                catch (Exception ex)
                {
                    System.err.println("Error exporting clipping planes");
                    ex.printStackTrace();
                }
            }
        }
    }
}
