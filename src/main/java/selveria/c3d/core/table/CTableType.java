/*
 * Wraps the context's table manager so that variables on the heap can appear as extra "param"
 * tables, each a named alias over an existing table. init looks up the original manager and builds
 * the wrapping TableManager, whose constructor puts the wrapper into the context under
 * "TABLE_MANAGER". start then registers a TableHeapObject with the heap manager, and adding or
 * removing a heap variable creates or drops a param table through the wrapper. The wrapper passes
 * most calls to the original manager. It also adds param tables to lookups, listings and removals,
 * and drops them when their base table is removed.
 */
package selveria.c3d.core.table;

import selveria.c3d.core.table.base.CTableData;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.table.CTableManagerEvent;
import com.selveria.c3d.core.table.CTableManagerException;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;
import com.selveria.c3d.core.table.ITableManagerListener;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CTableType extends CAppObject {
    /**
     * Context entry fetched in init; CTableVariable and TableHeapObject reach the table manager
     * through its getObject(), and start uses it to decide whether to publish to the heap.
     */
    private IContextObject tableManager; //Table manager type object - the default impl
    /**
     * The wrapper that owns all param-table state; TableHeapObject sends variable add and remove
     * calls here.
     */
    private TableManager newTableManager;


    /**
     * Must run before start, since start and the heap object rely on the fields set here.
     */
    public void init() throws Exception {
        super.init();
        tableManager = getContextObject("TABLE_MANAGER");
        // Building the wrapper has a side effect: it replaces the context's "TABLE_MANAGER" object
        // and subscribes to the original manager's events.
        newTableManager = new TableManager((ITableManager)tableManager.getObject());
    }
    @Override
    public void start() throws Exception {
        super.start();
        IContextObject heapManager = getContextObject("HEAP_MANAGER");
        // The heap object is registered only when both managers are present; otherwise tables are
        // never exposed as heap variables.
        if ((heapManager != null) && (tableManager != null)) { //publish to heap manager
            TableHeapObject heapObj = new TableHeapObject();
            ((IHeapManager)heapManager.getObject()).registerHeapObject(heapObj);
        }
    }
    /**
     * Type adapter that turns a table into a one-entry content map keyed "TABLEID" with the
     * table's name, and turns such a map back into a table by name lookup.
     */
    private class CTableVariable implements ITypeVariable {
        String TABLEID = "TABLEID";

        public Class getObjectClass() {
            return ITable.class;
        }

        /**
         * A CTableData is always accepted; an ITable is accepted only if the manager can find a
         * table with its name; anything else is rejected.
         */
        public boolean canHandleObject(Object Object) {
            if (Object instanceof CTableData) {
                return true;
            } else if (Object instanceof ITable) {
                ITable t = (ITable)Object;
                return (((ITableManager)tableManager.getObject()).findTable(t.getName()) != null);
            }
            return false;
        }

        /**
         * For example, an ITable named "orders" yields {"TABLEID"="orders"}; an object that is
         * neither ITable nor CTableData yields an empty-string id.
         */
        public Map getContentMap(Object Object) {
            String TableId;
            if (Object instanceof ITable) {
                TableId = ((ITable)Object).getName();
            } else {
                if (Object instanceof CTableData) {
                    TableId = ((CTableData)Object).getName();
                } else {
                    TableId = "";
                }
            }
            HashMap map = new HashMap();
            map.put(TABLEID, TableId);

            return map;
        }

        /**
         * Expects the entry to be an ITypeInstance wrapping the name string, not the raw string
         * that getContentMap writes. It returns null for a missing entry or a null name; otherwise
         * it returns whatever findTable gives, which can itself be null.
         */
        public Object getObjectValue(Map Map) {
            ITypeInstance o = (ITypeInstance)Map.get(TABLEID);
            if (o == null) {
                return null;
            }
            String tableId = (String)o.getObject();
            if (tableId == null) {
                return null;
            }
            ITableManager manager =
                    (ITableManager)(tableManager.getObject());

            return manager.findTable(tableId);
        }

        public String getObjectTypeName() {
            return "Table";
        }
    }

    // private inner class
    private class TableManager implements ITableManager {
        /**
         * Keys are base tables, never param tables, and each value lists the param tables built on
         * that base; a key is dropped once its list empties.
         */
        private HashMap newTables = new HashMap(); //oldTable->list of param tables
        /**
         * Checked first by findTable and removeTable, so a param table name shadows a table of the
         * same name in the original manager.
         */
        private HashMap idsToParams = new HashMap();  //newId->param tables
        /**
         * Only param-table ADDED and REMOVED events are sent to this list; the same listeners also
         * get the original manager's events directly.
         */
        private ArrayList listeners = new ArrayList();
        private ITableManager oldTableManager;

        public TableManager(ITableManager tableManagerObj) {
            // add the table manager to the context ... from now on it is our way of communicating
            oldTableManager = tableManagerObj;
            context.setObject("TABLE_MANAGER", this);
            // When the original manager reports a table REMOVED, every param table built on it is
            // removed too, each firing its own REMOVED event.
            oldTableManager.addTableManagerListener(new ITableManagerListener() {
                                                      public void tablesChanged(CTableManagerEvent e) {
                                                          // remove the param tables built on a removed table
                                                          ITable oldTable = e.getTable();
                                                          ArrayList r = (ArrayList)newTables.get(oldTable);
                                                          if (r != null) {
                                                              // Iterates over a copy because removeParamTable
                                                              // deletes entries from this same list and may drop
                                                              // the list from newTables.
                                                              Object[] tables = ((ArrayList)r.clone()).toArray();
                                                              int size = tables.length;
                                                              for (int i = 0; i < size; i++) {
                                                                  ParamTable t = (ParamTable)tables[i];
                                                                  if (t != null) {
                                                                      if (e.getEventType() == CTableManagerEvent.REMOVED) {
                                                                          removeParamTable(t.getName());
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }
                                                  });
        }

        private void reset() {
            newTables.clear();
            idsToParams.clear();
        }

        /**
         * Unwraps param tables recursively so a param table made from another param table still
         * points at the base: p2 over p1 over T gives T.
         */
        private ITable getOriginalTable(ITable t) {
            return (t instanceof ParamTable) ? getOriginalTable(((ParamTable)t).encapsulatedTable) : t;
        }

        /**
         * Files the new param table under its base table and under its id, then fires ADDED to
         * this wrapper's listeners only.
         */
        public void addParamTable(String tableId, ITable table) {
            ITable oldTable = getOriginalTable(table);
            ParamTable newTable = new ParamTable(tableId, oldTable);
            ArrayList a = (ArrayList)newTables.get(oldTable);
            if (a == null) {
                a = new ArrayList();
                newTables.put(oldTable, a);
            }
            a.add(newTable);
            idsToParams.put(tableId, newTable);
            fireEvent(CTableManagerEvent.ADDED, newTable);
        }

        /**
         * Returns null and fires nothing for an unknown id; REMOVED fires only if the table was
         * actually in its base's list.
         */
        public ITable removeParamTable(String paramTableId) {
            ParamTable t = (ParamTable)idsToParams.remove(paramTableId);
            if (t != null) {
                List a = (List)newTables.get(t.encapsulatedTable);
                if (a != null) {
                    if (a.remove(t)) {
                        fireEvent(CTableManagerEvent.REMOVED, t);
                    }
                    if (a.size() == 0) { // no param tables left
                        newTables.remove(t.encapsulatedTable); //remove list
                    }
                }
            }
            return t;
        }

        public ITable registerSystemTable(String tableName, CSQLTableName sqlTableName)
                throws CTableManagerException {
            return oldTableManager.registerSystemTable(tableName, sqlTableName);
        }

        public void unregisterSystemTable(String tableName) throws CTableManagerException {
            oldTableManager.unregisterSystemTable(tableName);
        }

        public boolean isSystemTable(String tableName) {
            return oldTableManager.isSystemTable(tableName);
        }

        public ITable findTable(String tableName) {
            //check internal param tables
            ITable res = (ITable)idsToParams.get(tableName);
            if (res != null) {
                return res;
            }
            //check external tables
            return oldTableManager.findTable(tableName);
        }

        public ITable createTable(String tableName, CSQLTableName sqlTableName)
                throws CTableManagerException {
            return oldTableManager.createTable(tableName, sqlTableName);
        }

        public ITable createTable(String tableName, CSQLTableName sqlTableName, boolean ToCreate)
                throws CTableManagerException {
            return oldTableManager.createTable(tableName, sqlTableName, ToCreate);
        }

        /**
         * A param table with that name is removed first; the original manager is asked only when
         * none exists.
         */
        public ITable removeTable(String tableName) throws CTableManagerException {
            ITable tmp = removeInternalTable(tableName);
            if (tmp == null) {
                return oldTableManager.removeTable(tableName);
            }
            return tmp;
        }

        public void modifyTable(String tableName, CSQLTableName sqlTableName)
                throws CTableManagerException {
            oldTableManager.modifyTable(tableName, sqlTableName);
        }

        /**
         * With no param tables the input array is returned unchanged, even when it is null.
         * Otherwise each param table is appended after the original tables, grouped by base: for
         * [A,B] where A has p1 and p2, the result is [A,B,p1,p2]. Param tables whose base is not
         * in the input are left out, and a null input gives an empty array.
         */
        private ITable[] mergeParam(ITable[] a) {
            if (idsToParams.size() == 0) {
                return a;
            }
            ArrayList result = new ArrayList();
            if (a != null && a.length > 0) {
                result.addAll(Arrays.asList(a));
            }
            for (int i = 0; a != null && i < a.length; i++) {
                List b = (List)newTables.get(a[i]);
                if (b != null) {
                    result.addAll(b);
                }
            }
            ITable[] ret = new ITable[result.size()];
            result.toArray(ret);
            return ret;
        }

        public ITable[] getTables() {
            return mergeParam(oldTableManager.getTables());
        }

        public boolean databaseTableExists(String tableName) {
            return oldTableManager.databaseTableExists(tableName);
        }

        public String[] getDatabaseTableNames() throws Exception {
            return oldTableManager.getDatabaseTableNames();
        }

        public String[] getDatabaseTableNames(boolean typesOnly) throws Exception {
            return oldTableManager.getDatabaseTableNames(typesOnly);
        }

        private ITable removeInternalTable(String tableId) {
            return removeParamTable(tableId);
        }

        /**
         * Registers the listener in both places, so it hears base-table changes from the original
         * manager and param-table changes from this wrapper.
         */
        public void addTableManagerListener(ITableManagerListener tableManagerListener) {
            oldTableManager.addTableManagerListener(tableManagerListener);
            listeners.add(tableManagerListener);
        }

        public void removeTableManagerListener(ITableManagerListener tableManagerListener) {
            oldTableManager.removeTableManagerListener(tableManagerListener);
            listeners.remove(tableManagerListener);
        }

        /**
         * Listeners are notified synchronously, in the order they were added.
         */
        private void fireEvent(int eventType, ITable newTable) {
            CTableManagerEvent event = new CTableManagerEvent(eventType, newTable);
            for (int i = 0, size = listeners.size(); i < size; i++) {
                ((ITableManagerListener)listeners.get(i)).tablesChanged(event);
            }
        }

        public CTableData toData(ITable table) {
            return oldTableManager.toData(table);
        }

        public ITable removeTableForced(String tableName) throws CTableManagerException {
            return oldTableManager.removeTableForced(tableName);
        }

        // private inner class
        private class ParamTable implements ITable {
            private String name;
            /**
             * Always a base table, because addParamTable unwraps its argument before building the
             * ParamTable; removal code uses it as the key into newTables.
             */
            private ITable encapsulatedTable;

            public ParamTable(String name, ITable encapsulatedTable) {
                this.name = name;
                this.encapsulatedTable = encapsulatedTable;
            }

            public String getName() {
                return name;
            }

            /**
             * The view and SQL come from the base table; only the name differs.
             */
            public CSQLView getSQLView() {
                return getSQLTable();
            }

            public CSQLTable getSQLTable() {
                return encapsulatedTable.getSQLTable();
            }

            public boolean isInvalid() {
                return encapsulatedTable.isInvalid();
            }

            public String toString() {
                return getName();
            }

            public String getDisplaySQLSelectString() throws Exception {
                return encapsulatedTable.getDisplaySQLSelectString();
            }

            public boolean isInner() {
                return false;
            }

            public void refresh() {

            }
        }
    }

    // private inner class
    private class TableHeapObject implements IHeapListObject {
        private CTableVariable tableVariable;

        public TableHeapObject() {
            tableVariable = new CTableVariable();
        }

        public ITypeObject getTypeObject() {
            return tableVariable;
        }

        /**
         * Lists tables through the context object's manager, including param tables if it is the
         * wrapper. The result is a fixed-size list backed by the array, or null when the manager
         * returns null.
         */
        public List getObjectList() {
            ITable[] tables = ((ITableManager)tableManager.getObject()).getTables();
            if (tables == null) {
                return null;
            }
            return Arrays.asList(tables);
        }

        /**
         * The heap variable's name becomes the param table id; the value must be an ITable.
         */
        public void addVariable(String varName, Object var) {
            newTableManager.addParamTable(varName, (ITable)var);
        }

        /**
         * Removal goes by name only; the value passed in is not used.
         */
        public void removeVariable(String varName, Object var) {
            newTableManager.removeParamTable(varName);
        }

        public String toString() {
            return getTypeObject().getObjectTypeName();
        }
    }

}
