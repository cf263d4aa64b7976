/*
 * Builds a DELETE statement for one table with an optional WHERE clause. init looks up three
 * helpers and throws CObjectMissingException for the first one missing; compose uses only the
 * table source and constraint helpers. When the target is a nested select, compose replaces it on
 * the delete object with the table found three select levels down, so the caller's object is
 * changed.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

public class CSQLDeleteComposer extends CAppObject implements ISQLDeleteComposer {

	IContextObject  sqlTableSourceHelper;
	IContextObject  sqlTableNameHelper;
	IContextObject  sqlConstraintHelper;

	public void init() throws Exception{
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if(sqlTableSourceHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if(sqlTableNameHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if(sqlConstraintHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
		}
}

	public void compose(StringBuffer buffer, CSQLDelete delete) throws Exception {
		buffer.append("DELETE ");
		buffer.append("FROM ");
		// a delete from a nested query is redirected to the underlying base table
		if(delete.getTable() instanceof CSQLSelectTableSource)
		{
			// Each level must be a select table source whose first table source is the next level,
			// and the third level's first source must be a CSQLTable; any other shape fails a
			// cast. Sources after the first at each level are ignored.
			CSQLSelectTableSource source = (CSQLSelectTableSource)delete.getTable();
			source = (CSQLSelectTableSource)source.getSQLSelect().getTableSources()[0];
			source = (CSQLSelectTableSource)source.getSQLSelect().getTableSources()[0];
			// Because the table is stored back, a second compose call on the same delete finds a
			// plain table and skips this block.
			delete.setTable((CSQLTable)source.getSQLSelect().getTableSources()[0]);
		}
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer,delete.getTable());
		CSQLConstraint whereClause = delete.getWhereClause();
		if (whereClause != null) {
			// WHERE starts on a new line and is left out entirely when there is no where clause,
			// which leaves a delete of every row.
			buffer.append("\nWHERE ");
			((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(buffer,whereClause);
		}
	}

}
