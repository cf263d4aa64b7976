/*
 * Builds a single-table DELETE statement with an optional WHERE clause into the caller's buffer.
 * init requires three context helpers and throws CObjectMissingException naming the first one
 * absent. compose renders the table through the table source helper and the condition through the
 * constraint helper.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;

public class CSQLDeleteComposer extends CAppObject implements ISQLDeleteComposer{
	IContextObject sqlTableSourceHelper;
	IContextObject sqlTableNameHelper;
	IContextObject sqlConstraintHelper;

	@Override
    public void init() throws Exception
    {
		super.init();
        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Source Helper");
			throw ex;
		}
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Name Helper");
			throw ex;
		}

		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Constraint Helper");
			throw ex;
		}
    }

	@Override
    public void compose(StringBuffer query, CSQLDelete sqlDelete) throws Exception
    {
		query.append("DELETE ");
		
		// A table that is a CSQLSelectTableSource gets its name in square brackets between DELETE
		// and FROM, while any other table source goes straight to FROM.
		if (sqlDelete.getTable() instanceof CSQLSelectTableSource)
		{
			query.append("[" + sqlDelete.getTable().getName() + "] ");
		}
		
		query.append("FROM ");
		ISQLTableSourceHelper tableSourceHelper = (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
		tableSourceHelper.compose(query, sqlDelete.getTable());
		CSQLConstraint whereClause = sqlDelete.getWhereClause();
		// Without a where clause the statement has no WHERE and so deletes every row of the table.
		if (whereClause != null)
		{
			// Example: table t with condition c gives DELETE FROM t, a newline, then WHERE c, with
			// t and c as the helpers render them.
			query.append("\nWHERE ");
			ISQLConstraintHelper constraintHelper = (ISQLConstraintHelper) sqlConstraintHelper.getObject();
			constraintHelper.compose(query, whereClause);
		}
    }
}
