/*
 * Table binder whose handlers write rows that carry a timeline ID. insert and update both walk
 * every SQL field of the table, copy the mapped object's non-null attribute strings as typed
 * constant values, and fill a null field named timeline_id from the timeline manager, or from a
 * fixed fallback ID when no manager is configured. update then restricts the statement to the
 * object's primary key values. Both run the statement on the inherited DB engine and wrap any
 * failure in CTableHandlerException.
 */
package selveria.c3d.core.project.projectcontroller.tablebinder;

import selveria.c3d.core.binder.table.CTableBinder;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CTableBinderException;
import com.selveria.c3d.core.binder.xml.CTableHandlerException;
import com.selveria.c3d.core.binder.xml.IObjectMapper;
import com.selveria.c3d.core.binder.xml.ITableHandler;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.timeline.ITimelineManager;

public class CProjectTableBinder extends CTableBinder {

    IContextObject timelineManager;

    @Override
    public void init() throws Exception {
        super.init();
        // No null check here: a missing TIMELINE_MANAGER leaves this null, which the handlers
        // treat as a cue to use the fixed fallback ID.
        timelineManager = getContextObject("TIMELINE_MANAGER");
    }

    @Override
    public ITableHandler register(CSQLTable sqlTable, IObjectMapper objectMapper) throws CTableBinderException {
        // Built up front but thrown only when a parameter is null.
        CTableBinderException exception = new CTableBinderException();
        if (sqlTable == null || objectMapper == null) {
            String msg = CI18n.getString("Unable to register table! Invalid parameters!");
            exception.setMessage(msg);

            throw exception;
        }

        return new CProjectTableHandler(sqlTable, objectMapper);
    }

    protected class CProjectTableHandler extends CTableBinder.CTableHandler {
        public CProjectTableHandler(CSQLTable sqlTable, IObjectMapper objectMapper) {
            super(sqlTable, objectMapper);
        }

        /**
         * Returns the row count reported by executeUpdate. Fields whose attribute is null are left
         * out of the insert entirely, except timeline_id; for example, with id set and timeline_id
         * null, the insert gets id plus the manager's current timeline ID.
         */
        @Override
        public int insert(Object obj) throws CTableHandlerException {
            CTableHandlerException exception = new CTableHandlerException();
            try {
                CSQLInsert sqlInsert = new CSQLInsert(sqlTable);

                CSQLField[] sqlFields = sqlTable.getSQLFields();
                for (int i = 0; i < sqlFields.length; i++) {
                    String strValue = objectMapper.getAttribute(obj, sqlFields[i].getName());
                    if (strValue != null) {
                        CSQLConstantValue value = CSQLValueFactory
                                .createSQLValue(sqlFields[i].getSQLType());
                        value.setValue(strValue);
                        sqlInsert.addFieldValue(sqlFields[i], value);
                    } else {
                        // Matches only a field named exactly timeline_id, not the configurable
                        // field name used by the XML binder.
                        if (sqlFields[i].getName().equals("timeline_id")) {
                        	String timelineId = timelineManager == null ? "scenarioX00000000" : ((ITimelineManager)timelineManager.getObject()).getTimelineId();
                            // When the manager returns null the field is omitted, so the column
                            // gets whatever value the database supplies.
                            if ( timelineId != null) {

                                CSQLConstantValue value = CSQLValueFactory.createSQLValue(sqlFields[i].getSQLType());

                                value.setValue(timelineId);

                                sqlInsert.addFieldValue(sqlFields[i], value);
                            }

                        }

                    }
                }

                // Any exception, including a failed cast or SQL error, lands in the catch below
                // and is rethrown wrapped with the cause kept.
                return ((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);
            } catch (Exception ex) {
                String msg = CI18n.getString("Unable to insert table data!");
                exception.setMessage(msg);
                exception.setPreviousException(ex);

                throw exception;
            }
        }

        @Override
        public int update(Object obj) throws CTableHandlerException {
            CTableHandlerException exception = new CTableHandlerException();

            try {
                CSQLUpdate sqlUpdate = new CSQLUpdate(sqlTable);

                CSQLField[] sqlFields = sqlTable.getSQLFields();
                for (int i = 0; i < sqlFields.length; i++) {
                    String strValue = objectMapper.getAttribute(obj, sqlFields[i].getName());
                    if (strValue != null) {
                        CSQLConstantValue value = CSQLValueFactory
                                .createSQLValue(sqlFields[i].getSQLType());

                        value.setValue(strValue);

                        sqlUpdate.addFieldExpression(sqlFields[i],
                                new CSQLConstantExpression(value));
                    } else {
                        if (sqlFields[i].getName().equals("timeline_id")) {
                            String timelineId = timelineManager == null ? "scenarioX00000000" : ((ITimelineManager)timelineManager.getObject()).getTimelineId();
                            if (timelineId != null) {

                                CSQLConstantValue value = CSQLValueFactory.createSQLValue(sqlFields[i].getSQLType());

                                value.setValue(timelineId);

                                sqlUpdate.addFieldExpression(sqlFields[i], new CSQLConstantExpression(value));
                            }

                        }

                    }
                }

                // Key values are read in the mapper's primary key order; for keys {"id"} and an
                // object whose id is "p1", keys becomes {"p1"}, which getKeyConstraint turns into
                // the WHERE clause.
                String[] primaryKeys = objectMapper.getPrimaryKeys();
                String[] keys = new String[primaryKeys.length];

                for (int i = 0; i < keys.length; i++) {
                    keys[i] = objectMapper.getAttribute(obj, primaryKeys[i]);
                }

                sqlUpdate.setWhereClause(getKeyConstraint(keys));

                // Returns the number of rows updated, which is zero when no row matches the keys.
                return ((IDBEngine) dbEngine.getObject()).executeUpdate(sqlUpdate);
            } catch (Exception ex) {
                String msg = CI18n.getString("Unable to update table data!");
                exception.setMessage(msg);
                exception.setPreviousException(ex);

                throw exception;
            }
        }
    }
}
