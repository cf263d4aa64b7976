package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.helpers;

import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.tablesource.CSQLAliasedTable;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;

/**
 * The class <code>CSQLTableSourceHelper</code> is a implementation of <code>ISQLTableSourceHelper</code>
 * interface that converts any <code>CSQLAbstractTableSource</code> object to corresponding segment of SQL statement.
 * 
 */
public class CSQLTableSourceHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTableSourceHelper {
	/**
	 * This method is called to add a alias to the SQL statement.
	 *  
	 * @param buffer the StringBuffer object
	 * @param aliasName the alias name
	 * @param forward not used
	 */
	protected void addAlias(StringBuffer buffer, String aliasName, boolean forward) {
		// The alias is quoted and padded with a space on each side, so x becomes ' "x" '. The
		// forward flag has no effect here.
		buffer.append(" \"" + aliasName + "\" ");
	}

	/**
	 * This method is called to get a segment of SQL statement converted from a <code>CSQLJoin</code> object.
	 * 
	 * @param buffer the StringBuffer object
	 * @param join the CSQLJoin object
	 * @param formalJoin whether it's a ANSI formal join 
	 * @param treatSelectAsTable whether the CSQLSelect should be treated as table 
	 * @param first not used, always passed on as false
	 */
	protected void composeSQLJoin(StringBuffer buffer, CSQLJoin join, boolean formalJoin, boolean treatSelectAsTable, boolean first) throws Exception {
		// Whatever the caller passes as first, the parent always receives false.
		super.composeSQLJoin(buffer, join, formalJoin, treatSelectAsTable, false);
	}

	/**
	 * This method is called to get a segment of SQL statement converted from a <code>CSQLSelectTableSource</code> object.
	 * 
	 * @param upperCase whether only the quoted name of the source is written
	 * @param buffer the StringBuffer object
	 * @param sstable the CSQLSelectTableSource object 
	 * @param treatSelectAsTable whether the CSQLSelect should be treated as table
	 * @param first passed on to the full composition
	 */
	protected void composeSQLSelectTableSource(boolean upperCase, StringBuffer buffer, CSQLSelectTableSource sstable, boolean treatSelectAsTable, boolean first) throws Exception {
		// When upperCase is set, only the adapter-quoted source name is written, with no subquery
		// text. Otherwise the parent's full composition is used. dbAdapter is the inherited
		// adapter reference.
		if (upperCase) {
			buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(sstable.getName()));
		} else
			composeSQLSelectTableSource(buffer, sstable, treatSelectAsTable, first);
	}

	/**
	 * This method is called to get a segment of SQL statement converted from a <code>CSQLAliasedTable</code> object.
	 * 
	 * @param upperCase whether only the quoted name of the table is written
	 * @param buffer the StringBuffer object
	 * @param table the CSQLAliasedTable object 
	 * @param treatSelectAsTable passed on to the full composition
	 * @param first passed on to the full composition
	 */
	protected void composeSQLAliasedTable(boolean upperCase, StringBuffer buffer, CSQLAliasedTable table, boolean treatSelectAsTable, boolean first)
			throws Exception {
		// When upperCase is set, only the adapter-quoted table name is written.
		if (upperCase) {
			buffer.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(table.getName()));
		} else {
			// Without upperCase, the parent overload that lacks the flag composes the table in
			// full.
			composeSQLAliasedTable(buffer, table, treatSelectAsTable, first);
		}
	}
	
	
}
