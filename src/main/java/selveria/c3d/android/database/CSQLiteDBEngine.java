/*
 * Wraps the database engine registered in the application context under "DB_ENGINE" and puts
 * itself in that slot, so every engine call made through the context passes through this class.
 * init does the swap, and every method afterwards forwards to the captured engine. Only ALTER
 * TABLE statements that add two or more fields are changed on the way. Those are split into one
 * statement per field and run together with auto-commit off, rolling back if any part fails.
 */
package selveria.c3d.android.database;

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
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.ArrayList;
import java.util.HashMap;

public class CSQLiteDBEngine extends CAppObject implements IDBEngine
{
	/**
	 * The engine registered before init ran. It is null until init, and every forwarding method
	 * dereferences it.
	 */
	IDBEngine oldDBEngine;

	@Override
	public void init() throws Exception
	{
		super.init();

		// The old entry must be read before it is overwritten, or the wrapper would capture itself
		// and forward every call back into its own methods.
		oldDBEngine = (IDBEngine)this.getContextObject("DB_ENGINE").getObject();
		context.setObject("DB_ENGINE", this);

	}
	@Override
	public int executeUpdate(CSQLStatement statement) throws CDBEngineException
	{
		if (statement instanceof CSQLAlterTable) {
			CSQLAlterTable table = (CSQLAlterTable)statement;
			ArrayList<CSQLCreateTableField> alist = table.getAddList();
			int alistSize = alist.size();
			
			// With zero or one added field the statement is passed through untouched; it is split
			// only from two fields upward.
			if (table.getAddList().size() < 2) {
				return oldDBEngine.executeUpdate(statement);			
			} else {
				// Apply each added field as its own ALTER TABLE statement
				oldDBEngine.setAutoCommit(false);
				try {
				for (int i =0; i < alistSize; i ++) {
					// Each copy carries only the original's table and action plus a single field,
					// so three added fields become three single-field ALTER TABLE statements.
					CSQLAlterTable alterTable = new CSQLAlterTable(table.getTable(), table.getAction());
					alterTable.add(alist.get(i));
					oldDBEngine.executeUpdate(alterTable);
				}
				} catch (CDBEngineException e) {
					// A failure on any field rolls back the statements already applied for earlier
					// fields, then the exception reaches the caller.
					oldDBEngine.rollback();
					throw e;
				} finally {
					// Runs on success and on failure alike, so the delegate is always left with
					// auto-commit switched back on.
					oldDBEngine.setAutoCommit(true);
				}
				// Reports the number of fields added, e.g. 3 for three fields, not the counts
				// returned by the delegated updates.
				return alistSize;
			}
		} else {
			return oldDBEngine.executeUpdate(statement);
		}
	}

	/**
	 * From here on, every method forwards its arguments unchanged to the engine captured in init.
	 */
	@Override
	public IResultSet executeQuery(CSQLSelect select) throws CDBEngineException
	{
		return oldDBEngine.executeQuery(select);
	}

	@Override
	public boolean executeStoredProcedure(String p_name, Object[] params) throws CConnectionManagerException
	{
		return oldDBEngine.executeStoredProcedure(p_name, params);
	}

	@Override
	public boolean executeStoredProcedure(String p_name, Object[] params, HashMap<String, Object> outParams)
			throws CConnectionManagerException
	{
		return oldDBEngine.executeStoredProcedure(p_name, params, outParams);
	}

	@Override
	public IResultSet executeStoredProcedureWithResultSet(String p_name, Object[] params)
			throws CConnectionManagerException
	{
		return oldDBEngine.executeStoredProcedureWithResultSet(p_name, params);
	}

	@Override
	public IConnectionMetaData getConnectionMetaData() throws CDBEngineException
	{
		return oldDBEngine.getConnectionMetaData();
	}

	@Override
	public String[] getProcedureNames() throws CDBEngineException
	{
		return oldDBEngine.getProcedureNames();
	}

	@Override
	public IProcedureParameter[] getProcedureParameters(String procedureName) throws CDBEngineException
	{
		return oldDBEngine.getProcedureParameters(procedureName);
	}

	@Override
	public String[] getTableNames(String pattern, int nType) throws CDBEngineException
	{
		return oldDBEngine.getTableNames(pattern, nType);
	}

	@Override
	public void rollback() throws CDBEngineException
	{
		oldDBEngine.rollback();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws CDBEngineException
	{
		oldDBEngine.setAutoCommit(autoCommit);
	}

	@Override
	public void setConnection(IConnection conn) throws CDBEngineException
	{
		oldDBEngine.setConnection(conn);

	}
	@Override
	public void unsetConnection(IConnection conn) throws CDBEngineException
	{
		oldDBEngine.unsetConnection(conn);
	}

}
