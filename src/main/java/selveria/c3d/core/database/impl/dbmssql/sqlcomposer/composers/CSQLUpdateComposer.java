/*
 * Turns an update model into SQL Server UPDATE text and appends it to the caller's buffer. init
 * fetches four helper handles from the application context and throws CObjectMissingException for
 * the first one missing, so init must run before compose. Static updates are appended verbatim.
 * Otherwise compose writes the target table, optional lock hints, the SET list, an optional FROM
 * list and an optional WHERE clause, using the matching helper for each part. No trailing newline
 * is added.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLUpdateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLLock;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.CSQLUpdateStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLUpdateComposer extends CAppObject implements ISQLUpdateComposer {
	IContextObject sqlTableSourceHelper;
	IContextObject sqlExpressionHelper;
	IContextObject sqlFieldHelper;
	IContextObject sqlConstraintHelper;

	public void init() throws Exception {
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Table Source Helper");
			throw coex;
		}
		sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
		if (sqlExpressionHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Expression Helper");
			throw coex;
		}
		sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
		if (sqlFieldHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Field Helper");
			throw coex;
		}
		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Constraint Helper");
			throw coex;
		}

	}

	/**
	 * compose the SQL update statement.
	 * 
	 * @param buffer
	 *            StringBuffer object to which the string of the SQLUpdate
	 *            object will be appended.
	 * @param update
	 *            CSQLUpdate object to compose.
	 */
	public void compose(StringBuffer buffer, CSQLUpdate update) throws Exception {
		if (update instanceof CSQLUpdateStatic) {
			buffer.append(((CSQLUpdateStatic) update).getUpdateString());
			return;
		}

		buffer.append("UPDATE ");
		((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(buffer, update.getTable());
		// A lock value of -1 means no hints; any other value is read as bit flags. With both
		// ROW_LOCK and UPD_LOCK set, the output is " with (rowlock,updlock)". If neither bit is
		// set, isWithAdded stays false and nothing is appended.
		if (update.getLock() != -1) {
			boolean isWithAdded = false;
			// Bit 1: row lock
			if ((update.getLock() & CSQLLock.ROW_LOCK) == CSQLLock.ROW_LOCK) {
				buffer.append(" with (");
				buffer.append("rowlock");
				isWithAdded = true;
			}
			// Bit 2: update lock
			if ((update.getLock() & CSQLLock.UPD_LOCK) == CSQLLock.UPD_LOCK) {
				// When the row-lock hint has already opened the "with (" list, a comma separates
				// the next hint; otherwise the list is opened here.
				buffer.append(isWithAdded ? ',' : " with (");
				buffer.append("updlock");
				isWithAdded = true;
			}
			if (isWithAdded) {
				buffer.append(')');
			}
		}
		buffer.append("\nSET ");
		// Update Field List
		CSQLUpdate.FieldExpression fieldExprs[] = update.getFieldExpressions();
		for (int i = 0; i < fieldExprs.length; i++) {
			((ISQLFieldHelper) sqlFieldHelper.getObject()).compose(buffer, fieldExprs[i].getField());
			buffer.append('=');
			// The parentheses keep a subquery or compound expression together as one value, as in
			// price=(price*2).
			buffer.append('(');
			((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(buffer, fieldExprs[i].getExpression());
			buffer.append(')');
			if (i < fieldExprs.length - 1)
				buffer.append(',');
		}
		CSQLView fromTables[] = update.getFromTables();
		// The FROM keyword is written only when there are extra tables to join against. With none,
		// the loop below runs zero times.
		if (fromTables.length > 0) {
			buffer.append("\nFROM ");
		}
		for (int j = 0; j < fromTables.length; j++) {
			((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(buffer, fromTables[j]);
			if (j < fromTables.length - 1)
				buffer.append(',');
		}
		// Where Clause
		CSQLConstraint cst = update.getWhereClause();
		// Without a where constraint, the statement updates every row of the target table.
		if (cst != null) {
			buffer.append("\nWHERE ");
			((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(buffer, cst);
		}
	}
}
