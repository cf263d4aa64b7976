/*
 * Keeps named camera views in a database table and mirrors them in an in-memory map keyed by view
 * name. init looks up the view composer, database engine and scenario manager from the context,
 * and start registers a scenario listener, so init must run first. After a scenario opens, the
 * listener reads every row, hands each view to the registered handlers and puts it into the map.
 * Creating a view inserts a row, creating the table when the composer cannot resolve it, and
 * deleting a view removes the rows with its name. In both cases the map changes only after the
 * database call succeeds.
 */
package selveria.c3d.android.graphics.cameraview;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintFactory;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLFloatValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.cameraview.CCameraException;
import com.selveria.c3d.graphics.cameraview.CCameraViewData;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOHandler;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CAndroidCameraViewsDAOManager extends CAppObject implements ICameraViewsDAOManager {

    /**
     * Context handles resolved in init; the services behind them are fetched through getObject at
     * each use rather than kept here.
     */
    protected IContextObject viewComposer;
    protected IContextObject dbEngine;
    private IContextObject scenarioManager;
    /**
     * The same name is used for the composer lookup and as the raw SELECT source in
     * readMobileCameraViewData, so both always refer to one table.
     */
    private String tableName = "project_mobile_cameraviews";

    /**
     * Raw map from view name to CCameraViewData; a later put with the same name replaces the
     * earlier view.
     */
    protected HashMap objectsMap = new HashMap();
    /**
     * Called in insertion order by readData and reset; duplicates are allowed, so a handler added
     * twice is called twice.
     */
    protected ArrayList<ICameraViewsDAOHandler> handlers = new ArrayList<ICameraViewsDAOHandler>();


    /**
     * Each lookup fails fast with a CObjectMissingException naming the missing key, so an
     * incomplete context stops here rather than with a NullPointerException in start or a data
     * call.
     */
    public void init() throws Exception {
        super.init();

        viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("VIEW_COMPOSER");
            throw ex;
        }

        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB_ENGINE");
            throw ex;
        }

        scenarioManager = getContextObject("SCENARIO_MANAGER");
        if (scenarioManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SCENARIO_MANAGER");
            throw ex;
        }

    }


    /**
     * Needs scenarioManager from init; each call adds another listener, so calling start twice
     * makes every scenario open load the table twice.
     */
    public void start() throws Exception {
        super.start();

        IScenarioManager scenManager = (IScenarioManager) scenarioManager.getObject();
        scenManager.addScenarioListener(new IScenarioListener() {
            public void scenarioUpdate(CScenarioEvent e) {
                // Events other than PRE_CLOSED and POST_OPENED pass through both checks and do
                // nothing.
                if (e.getType() == CScenarioEvent.PRE_CLOSED) {
                    return;
                }

                // reload the stored camera views
                if (e.getType() == CScenarioEvent.POST_OPENED) {
                    // An exception from readData is not passed back to the scenario manager, so
                    // the event completes even when loading fails.
                    try {
                        readData();
                    } catch (Exception ex) {
                    }
                }
            }
        });

    }


    /**
     * The view goes into the map only after it is saved. A failed save throws CCameraException
     * and the view is not kept. Each call inserts a new row, even
     * for a name already stored.
     */
    public CCameraViewData createCameraViewData(String name,
                                                String description,
                                                float[] pointOfRotation,
                                                float[] viewPosition,
                                                float[] viewUpDirection,
                                                float fov,
                                                boolean enabled) throws CCameraException {


        // The same instance is saved, stored in the map and returned, so later changes by the
        // caller affect the mapped view but not the stored row.
        CCameraViewData cameraViewData = new CCameraViewData(name,
                description,
                pointOfRotation,
                viewPosition,
                viewUpDirection,
                fov,
                enabled);

        try {
            saveData(cameraViewData);
        } catch (Exception ex) {
            CCameraException cException = new CCameraException();

            cException.setMessage("Error Saving Camera View");
            cException.setPreviousException(ex);
            throw cException;
        }

        // Keyed by name, so an earlier view with the same name is replaced in the map while both
        // rows remain in the table.
        objectsMap.put(cameraViewData.getName(), cameraViewData);

        return cameraViewData;
    }


    /**
     * The stored rows with the view's name are deleted, then the in-memory entry goes. A failed
     * delete throws CCameraException and the entry stays in this map.
     */
    public boolean deleteCameraViewData(CCameraViewData cameraViewData) throws CCameraException {

        try {
            // If the composer cannot resolve the table, that exception is wrapped below like any
            // other delete failure.
            CSQLTable table = ((IViewComposer) viewComposer.getObject()).handleTable(tableName,
                    new CSQLTableName(tableName, false));
            CSQLDelete delete = new CSQLDelete(table);
            // Field 0 is the id column created first in saveData, so the WHERE clause matches rows
            // whose id equals the view name.
            delete.setWhereClause(CSQLConstraintFactory.createEqualsConstant(table.getSQLFields()[0], cameraViewData.getName()));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
        } catch (Exception ex) {
            CCameraException cException = new CCameraException();

            cException.setMessage("Error Deleting Camera View");
            cException.setPreviousException(ex);
            throw cException;
        }

        // Removal is by name alone, so whichever instance is mapped under that name is removed,
        // even if it is a different object.
        objectsMap.remove(cameraViewData.getName());
        return true;
    }


    public void addDAOManagerHandler(ICameraViewsDAOHandler handler) {
        handlers.add(handler);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a handler added twice stays
     * registered once.
     */
    public void removeDAOManagerHandler(ICameraViewsDAOHandler handler) {
        handlers.remove(handler);
    }


    /**
     * The map is cleared before the handlers are told, so each handler's reset sees an empty map.
     * The count is read once, so the handler list must not change while the loop runs.
     */
    protected void reset() throws Exception {
        objectsMap.clear();
        int handlerSize = handlers.size();
        for (int i = 0; i < handlerSize; i++) {
            handlers.get(i).reset();
        }
    }


    /**
     * Throws when the query or any row read fails. Rows read before the
     * failure are then lost too.
     */
    private Object[] readMobileCameraViewData() {

        ArrayList views = new ArrayList();

        CSQLSelect select = new CSQLSelect();
        // The select adds no fields, so the results follow the table's column order and the
        // indexes below depend on the order saveData creates the columns in.
        select.addFrom(new CSQLTableSourceString(tableName));

        try {
            IResultSet res = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
            while (res.next()) {
                CCameraViewData data = new CCameraViewData();
                // IResultSet fields --- >
                // 1 = id
                // 2 = fov
                // 3 = viewAngle
                // 4 = prx
                // 5 = pry
                // 6 = prz
                // 7 = vpx
                // 8 = vpy
                // 9 = vpz
                // 10 = vupx
                // 11 = vupy
                // 12 = vupz
                // 13 = description
                data.setName(res.getString(1));
                // Column 3 (viewAngle) is skipped and enabled is never read, so both keep whatever
                // the no-argument CCameraViewData constructor sets.
                data.setFov(res.getFloat(2));
                data.setPointOfRotation(new float[]{res.getFloat(4), res.getFloat(5), res.getFloat(6)});
                data.setViewPosition(new float[]{res.getFloat(7), res.getFloat(8), res.getFloat(9)});
                data.setViewUpDirection(new float[]{res.getFloat(10), res.getFloat(11), res.getFloat(12)});
                data.setDescription(res.getString(13));
                views.add(data);
            }
            // With no rows this is an empty array, not null.
            return views.toArray();
        } catch (Exception ex) {
            // Checked exceptions are wrapped so the method declares none; readData keeps this
            // RuntimeException as the previous exception of its CCameraException.
            throw new RuntimeException(ex);
        }
    }


    protected void readData() throws Exception {
        Object[] data = null;
        try {
            data = readMobileCameraViewData();
        } catch (Exception e) {
            CCameraException cException = new CCameraException();

            cException.setMessage("Error Loading Camera Views");
            cException.setPreviousException(e);
            throw cException;
        }

        if (data == null) {
            return;
        }

        // For each row, every handler's load runs before the view enters the map, so a handler
        // will not find the view it is loading in objectsMap. The map is not cleared here. Views
        // from an earlier scenario stay unless reset runs, and a repeated name keeps the last row
        // read. For example, rows named A, B, A leave two entries, with A mapped to the third row.
        int itemCount = data.length;
        for (int i = 0; i < itemCount; i++) {
            CCameraViewData cdata = (CCameraViewData) data[i];
            int handlerCount = handlers.size();
            for (int currentHandler = 0; currentHandler < handlerCount; currentHandler++) {
                (handlers.get(currentHandler)).load(cdata);
            }
            objectsMap.put(cdata.getName(), cdata);
        }
    }


    /**
     * The three vectors must hold at least three elements each. A shorter one throws
     * ArrayIndexOutOfBoundsException, which is passed to the caller.
     */
    protected void saveData(CCameraViewData data) throws Exception {
        CSQLTable table = null;

        // Any CViewException from the lookup is taken to mean the table is missing, and the table
        // is created.
        try {
            table = ((IViewComposer) viewComposer.getObject()).handleTable(tableName,
                    new CSQLTableName(tableName, false));
        } catch (CViewException ex) {
            // the table does not exist yet, so create it
            CSQLCreateTable cameraViewsTable = new CSQLCreateTable(new CSQLTableName(tableName, false));
            // This column order fixes the indexes used by the insert (0 to 12) and by the reader
            // (1 to 13). Adding or moving a column means updating all three places.
            cameraViewsTable.addField(new CSQLCreateTableField("id", CSQLType.createVarChar(255), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("fov", CSQLType.createFloat(10), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("viewAngle", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("prx", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("pry", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("prz", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vpx", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vpy", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vpz", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vupx", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vupy", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("vupz", CSQLType.createFloat(15), false, null));
            cameraViewsTable.addField(new CSQLCreateTableField("description", CSQLType.createVarChar(255), false, null));

            // createTable returns the new table, so the insert below uses its fields just as it
            // would for a table that already existed.
            table = ((IViewComposer) viewComposer.getObject()).createTable(tableName, cameraViewsTable);
        }

        // Auto-commit is turned off around the insert and always turned back on afterwards.
        // A CDBEngineException is passed to the caller.
        try {

            ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

            // Fields come back in creation order, so index 0 is id, 2 is viewAngle and 12 is
            // description.
            CSQLField[] cameraViewsField = table.getSQLFields();
            CSQLInsert insert = new CSQLInsert(table);

            float[] pointOfRotation = data.getPointOfRotation();
            float[] viewPosition = data.getViewPosition();
            float[] viewUpDirection = data.getViewUpDirection();

            CSQLVarcharValue idValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
            idValue.setVarcharValue(data.getName());

            CSQLFloatValue fovValue = new CSQLFloatValue(CSQLType.createFloat(15));
            fovValue.setFloatValue(data.getFov());

            CSQLFloatValue viewAngleValue = new CSQLFloatValue(CSQLType.createFloat(15));
            // viewAngle is always written as -1.0, and readMobileCameraViewData never reads it
            // back.
            viewAngleValue.setFloatValue(-1.0F);

            CSQLFloatValue prxValue = new CSQLFloatValue(CSQLType.createFloat(15));
            // A short vector fails at one of these reads before executeUpdate, and the finally
            // block still restores auto-commit.
            prxValue.setFloatValue(pointOfRotation[0]);

            CSQLFloatValue pryValue = new CSQLFloatValue(CSQLType.createFloat(15));
            pryValue.setFloatValue(pointOfRotation[1]);

            CSQLFloatValue przValue = new CSQLFloatValue(CSQLType.createFloat(15));
            przValue.setFloatValue(pointOfRotation[2]);

            CSQLFloatValue vpxValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vpxValue.setFloatValue(viewPosition[0]);

            CSQLFloatValue vpyValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vpyValue.setFloatValue(viewPosition[1]);

            CSQLFloatValue vpzValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vpzValue.setFloatValue(viewPosition[2]);

            CSQLFloatValue vupxValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vupxValue.setFloatValue(viewUpDirection[0]);

            CSQLFloatValue vupyValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vupyValue.setFloatValue(viewUpDirection[1]);

            CSQLFloatValue vupzValue = new CSQLFloatValue(CSQLType.createFloat(15));
            vupzValue.setFloatValue(viewUpDirection[2]);

            CSQLVarcharValue descriptionValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
            descriptionValue.setVarcharValue(data.getDescription());

            // The view's enabled flag has no column, so it is not stored, and a reloaded view does
            // not get back the value passed to createCameraViewData.
            insert.addFieldValue(cameraViewsField[0], idValue);
            insert.addFieldValue(cameraViewsField[1], fovValue);
            insert.addFieldValue(cameraViewsField[2], viewAngleValue);
            insert.addFieldValue(cameraViewsField[3], prxValue);
            insert.addFieldValue(cameraViewsField[4], pryValue);
            insert.addFieldValue(cameraViewsField[5], przValue);
            insert.addFieldValue(cameraViewsField[6], vpxValue);
            insert.addFieldValue(cameraViewsField[7], vpyValue);
            insert.addFieldValue(cameraViewsField[8], vpzValue);
            insert.addFieldValue(cameraViewsField[9], vupxValue);
            insert.addFieldValue(cameraViewsField[10], vupyValue);
            insert.addFieldValue(cameraViewsField[11], vupzValue);
            insert.addFieldValue(cameraViewsField[12], descriptionValue);

            ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
        } finally {
            ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
        }
    }
}
