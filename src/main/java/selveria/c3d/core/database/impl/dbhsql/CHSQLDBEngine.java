/*
 * Wraps the DB engine already registered in the context; init takes over the "DB_ENGINE" slot and
 * keeps the previous engine in oldDBEngine. Every call except executeUpdate is passed straight to
 * that engine. An ALTER TABLE that adds two or more fields is split into one ALTER TABLE per
 * field. The split statements run with auto-commit off and are rolled back if any of them fails.
 * init requires a DB_ENGINE object to be registered beforehand.
 */
package selveria.c3d.core.database.impl.dbhsql;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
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

public class CHSQLDBEngine extends CAppObject implements IDBEngine {
		
	/**
	 * Engine that held the DB_ENGINE slot before init; all work is delegated to it.
	 */
	IDBEngine oldDBEngine;
	
	public CHSQLDBEngine () {
	}
	
	@Override
	public void init() throws Exception  {
		super.init();
		IContextObject contextObj = getContextObject("DB_ENGINE");
		// Read before the slot is overwritten so this wrapper never delegates to itself; a missing
		// DB_ENGINE entry makes contextObj null here.
		oldDBEngine = (IDBEngine)contextObj.getObject();		
		context.setObject("DB_ENGINE", this);
		
	}

	@Override
	public int executeUpdate(CSQLStatement sql) throws CDBEngineException {
		if (sql instanceof CSQLAlterTable){
			CSQLAlterTable alter = (CSQLAlterTable) sql;
			ArrayList addList = alter.getAddList();	
			int size = addList.size();
			// Zero or one added field: the original statement is executed unchanged and its own
			// result returned.
			if (alter.getAddList().size() < 2) {
				return oldDBEngine.executeUpdate(sql);
			}
			// several added fields are executed as one ALTER TABLE per field
			oldDBEngine.setAutoCommit(false);
			boolean done = false;
			try {
			for (int i=0;i<size;i++){
				// Each copy keeps the table and action of the original and carries exactly one
				// field from the add list.
				CSQLAlterTable newAlter = new CSQLAlterTable(alter.getTable(),alter.getAction());
				newAlter.add((CSQLCreateTableField)addList.get(i));
				oldDBEngine.executeUpdate(newAlter);
			} 
			done = true;
			} finally {
				try {
					// done is still false only when a statement threw, so rollback happens solely
					// on failure.
					if (!done) {
						oldDBEngine.rollback();
					}
				} finally {
					// Nested finally restores auto-commit even if rollback itself throws.
					oldDBEngine.setAutoCommit(true);
				}
			}
			// Returns the number of fields added, not the engine's update counts; three added
			// fields return 3.
			return size;
		}
		return oldDBEngine.executeUpdate(sql);
	}

	@Override
	public IResultSet executeQuery(CSQLSelect sql) throws CDBEngineException {
		return oldDBEngine.executeQuery(sql);
	}

	@Override
	public boolean executeStoredProcedure(String spName, Object[] parameters) throws CConnectionManagerException  {
		return oldDBEngine.executeStoredProcedure(spName, parameters);
	}

	@Override
	public boolean executeStoredProcedure(String spName, Object[] parameters, HashMap<String, Object> returnValue) throws CConnectionManagerException  {
		return oldDBEngine.executeStoredProcedure(spName, parameters, returnValue);
	}

	@Override
	public IResultSet executeStoredProcedureWithResultSet(String spName, Object[] parameters) throws CConnectionManagerException  {
		return oldDBEngine.executeStoredProcedureWithResultSet(spName, parameters);
	}

	@Override
	public IConnectionMetaData getConnectionMetaData() throws CDBEngineException  {
		return oldDBEngine.getConnectionMetaData();
	}

	@Override
	public String[] getProcedureNames() throws CDBEngineException  {
		return oldDBEngine.getProcedureNames();
	}

	@Override
	public IProcedureParameter[] getProcedureParameters(String spName) throws CDBEngineException  {
		return oldDBEngine.getProcedureParameters(spName);
	}

	@Override
	public String[] getTableNames(String catalog, int mode) throws CDBEngineException {
		return oldDBEngine.getTableNames(catalog, mode);
	}

	@Override
	public void rollback() throws CDBEngineException  {
		oldDBEngine.rollback();
	}

	@Override
	public void setAutoCommit(boolean flag) throws CDBEngineException  {
		oldDBEngine.setAutoCommit(flag);
	}

	@Override
	public void setConnection(IConnection con) throws CDBEngineException  {
		oldDBEngine.setConnection(con);
	}

	@Override
	public void unsetConnection(IConnection con) throws CDBEngineException  {
		oldDBEngine.unsetConnection(con);
	}
}
