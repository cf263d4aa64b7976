package selveria.c3d.core.database.impl.dbsqllite;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionMetaData;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.ArrayList;
import java.util.HashMap;

public class CSQLiteDBEngine extends CAppObject implements IDBEngine {

    /**
     * The wrapped engine, set in init. Until then it is null and every delegating method throws
     * NullPointerException.
     */
    IDBEngine oldDBEngine;

    public CSQLiteDBEngine() {
    }

    /**
     * @see IContextObject#init()
     */
    @Override
    public void init() throws Exception {
        super.init();
        // The old engine must be read before this object replaces it; swapping the two lines would
        // make the wrapper delegate to itself and recurse without end.
        oldDBEngine = (IDBEngine) getContextObject("DB_ENGINE").getObject();
        this.context.setObject("DB_ENGINE", this);
    }

    /**
     * Splits an ALTER TABLE with several added fields into one statement per
     * field, executed with auto-commit turned off.
     *
     * @see IDBEngine#executeUpdate(CSQLStatement)
     */
    @Override
    public int executeUpdate(CSQLStatement statement) throws CDBEngineException {

        if (statement instanceof CSQLAlterTable) {

            CSQLAlterTable cmd = (CSQLAlterTable) statement;
            ArrayList allAdds = cmd.getAddList();
            int count = allAdds.size();

            // Zero or one added field goes to the delegate unchanged, so only true multi-field
            // alters get split.
            if (cmd.getAddList().size() < 2) {
                return oldDBEngine.executeUpdate(statement);
            }

            // If any single add throws, the pending adds are rolled back and auto-commit is
            // switched back on before the exception propagates.
            oldDBEngine.setAutoCommit(false);

            try {
            for (int i = 0; i < count; i++) {
                // Each single statement copies the table and action of the original and carries
                // one field. E.g. three fields produce three ALTER TABLE statements, and the
                // method returns 3, the field count rather than any count from the delegate.
                CSQLAlterTable single = new CSQLAlterTable(cmd.getTable(), cmd.getAction());
                single.add((CSQLCreateTableField) allAdds.get(i));
                oldDBEngine.executeUpdate(single);
            }
            } catch (CDBEngineException e) {
                oldDBEngine.rollback();
                oldDBEngine.setAutoCommit(true);
                throw e;
            }

            // Reached only when every single add succeeded.
            oldDBEngine.setAutoCommit(true);

            return count;

        }

        // Any statement other than ALTER TABLE is forwarded as is.
        return oldDBEngine.executeUpdate(statement);
    }

    @Override
    public IResultSet executeQuery(CSQLSelect query) throws CDBEngineException {
        // From here on, each method forwards unchanged to the wrapped engine.
        return oldDBEngine.executeQuery(query);
    }

    @Override
    public boolean executeStoredProcedure(String storedProcedure, Object[] params) throws CConnectionManagerException {
        return oldDBEngine.executeStoredProcedure(storedProcedure, params);
    }

    @Override
    public boolean executeStoredProcedure(String storedProcedure, Object[] params, HashMap<String, Object> result) throws CConnectionManagerException {
        return oldDBEngine.executeStoredProcedure(storedProcedure, params, result);
    }

    @Override
    public IResultSet executeStoredProcedureWithResultSet(String storedProcedure, Object[] params) throws CConnectionManagerException {
        return oldDBEngine.executeStoredProcedureWithResultSet(storedProcedure, params);
    }

    @Override
    public IConnectionMetaData getConnectionMetaData() throws CDBEngineException {
        return oldDBEngine.getConnectionMetaData();
    }

    @Override
    public String[] getProcedureNames() throws CDBEngineException {
        return oldDBEngine.getProcedureNames();
    }

    @Override
    public IProcedureParameter[] getProcedureParameters(String proc) throws CDBEngineException {
        return oldDBEngine.getProcedureParameters(proc);
    }

    @Override
    public String[] getTableNames(String fileName, int tableType) throws CDBEngineException {
        return oldDBEngine.getTableNames(fileName, tableType);
    }

    @Override
    public void rollback() throws CDBEngineException {
        // Rollback and auto-commit go to the same delegate that executeUpdate uses, so outside
        // transaction control acts on the same engine.
        oldDBEngine.rollback();
    }

    @Override
    public void setAutoCommit(boolean autocommit) throws CDBEngineException {
        oldDBEngine.setAutoCommit(autocommit);
    }

    @Override
    public void setConnection(IConnection connection) throws CDBEngineException {
        oldDBEngine.setConnection(connection);
    }

    /**
     * Switches the connection back to synchronous = FULL before releasing it.
     *
     * @see IDBEngine#unsetConnection(IConnection)
     */
    @Override
    public void unsetConnection(IConnection connection) throws CDBEngineException {
        try {
            // Restores synchronous = FULL, which getConnection switched off; journal_mode is left
            // as set there. The delegate's unsetConnection runs even if this throws.
            connection.executeUpdate(new CSQLSelectStatic("PRAGMA synchronous = FULL;"));
        } catch (CConnectionManagerException e) {
            e.printStackTrace();
            System.err.println("SQLite database is not safe to use.");
        } finally {
            // Runs on every path, so the delegate always releases the connection, even when
            // another exception type propagates.
            oldDBEngine.unsetConnection(connection);
        }
    }

}
