/*
 * Turns a select model into SQL Server SELECT text and appends it to the caller's buffer. init
 * fetches six helper handles from the application context and throws CObjectMissingException,
 * naming the first one that is absent, so init must run before compose. Each helper is resolved
 * through getObject() at the point of use. Join selects are handed off whole to the join composer,
 * and static selects are copied as they are. Every other select is written clause by clause:
 * SELECT, DISTINCT, TOP, columns, INTO, FROM, the read-uncommitted hint, WHERE, GROUP BY with
 * HAVING, ORDER BY, then a closing newline.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLJoinSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLJoinSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * An object of this class composes a CSQLSelect object to SQL select statement.
 * 
 */
public class CSQLSelectComposer extends CAppObject implements ISQLSelectComposer {

	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTableSourceHelper;
	private IContextObject sqlExpressionHelper;
	private IContextObject sqlConstraintHelper;
	private IContextObject sqlFieldHelper;
	private IContextObject sqlJoinSelectComposer;

	public void init() throws Exception {
		super.init();
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Table Name Helper");
			throw coex;
		}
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
		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Constraint Helper");
			throw coex;
		}
		sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
		if (sqlFieldHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Field Helper");
			throw coex;
		}
		sqlJoinSelectComposer = getContextObject("SQL_JOIN_SELECT_COMPOSER");
		if (sqlJoinSelectComposer == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Join Select Composer");
			throw coex;
		}
	}

	/**
	 * Compose the CSQLSelect object to a string
	 * 
	 * @param buffer
	 *            StringBuffer object to which the string of the SQLSelect will
	 *            be appended.
	 * @param select
	 *            CSQLSelect object to compose.
	 * @exception: Any
	 *                exception that may occur during operation.
	 */
	public void compose(StringBuffer buffer, CSQLSelect select) throws Exception {
		// A join select is composed entirely by the join composer, so none of this method's
		// clauses, including the trailing newline, are added here.
		if (select instanceof CSQLJoinSelect) {
			((ISQLJoinSelectComposer) sqlJoinSelectComposer.getObject()).compose(buffer, (CSQLJoinSelect) select);
			return;
		}
		// Static select text goes in verbatim with no trailing newline, and null text appends
		// nothing.
		if (select instanceof CSQLSelectStatic) {
			String str = ((CSQLSelectStatic) select).getSelectStatic();
			if (str != null)
				buffer.append(str);
			return;
		}
		buffer.append("SELECT ");
		if (select.isDistinct()) { // Distinct
			buffer.append("DISTINCT ");
		}
		// Get the top records and order by field
		int top = select.getTop();
		// The order-by list is read here only to choose the TOP form; it is read again when the
		// ORDER BY clause is written.
		CSQLSelect.OrderInfo orderbys[] = select.getOrderBy();
		// An explicit limit wins, so top 10 with DISTINCT gives "SELECT DISTINCT TOP 10 ". With no
		// limit but an ORDER BY, "TOP 100 PERCENT" is added, because SQL Server rejects ORDER BY
		// in views, derived tables and subqueries unless TOP is present.
		if (top != -1) {
			buffer.append("TOP " + top + " ");
		} else if (orderbys != null && orderbys.length > 0) {
			buffer.append("TOP 100 PERCENT ");
		}
		// Select expressions
		CSQLExpression expressions[] = select.getSelectExpressions();
		// A null or empty expression list selects every column.
		if (expressions == null || expressions.length == 0) // Select All
		{
			buffer.append("* ");
		} else {
			// Each expression is written with its own alias, and a comma goes between items but
			// not after the last.
			for (int i = 0; i < expressions.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(buffer, expressions[i], expressions[i].getAlias());
				if (i < expressions.length - 1) {
					buffer.append(',');
				}
			}
		}
		// Into Table, in case this Select is a SELECT INTO statement.
		CSQLTableName intoTableName = select.getIntoTableName();
		// When an INTO table is set, the statement becomes SELECT ... INTO table FROM ..., which
		// creates the table from the result.
		if (intoTableName != null) {
			buffer.append("\nINTO ");
			((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(buffer, intoTableName);
		}
		// From Table
		buffer.append("\nFROM ");
		CSQLAbstractTableSource tableSources[] = select.getTableSources();
		for (int i = 0; i < tableSources.length; i++) {
			((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(buffer, tableSources[i], true);
			if (i < tableSources.length - 1) {
				buffer.append(',');
			}
		}

        // The hint is appended after the whole FROM list, so in the output it follows the last
        // table source.
        if(select.isReadUncommitted())
        {
            buffer.append("\nWITH (READUNCOMMITTED) ");
        }

		// Where Clause
		CSQLConstraint cst = select.getWhere();
		if (cst != null) {
			buffer.append("\nWHERE ");
			((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(buffer, cst);
		}
		// Group By
		CSQLExpression groupbys[] = select.getGroupBy();
		// A HAVING constraint is written only inside this block, so it appears only when there is
		// at least one GROUP BY expression.
		if (groupbys != null && groupbys.length > 0) {
			buffer.append("\nGROUP BY ");
			for (int i = 0; i < groupbys.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(buffer, groupbys[i]);
				if (i < groupbys.length - 1) {
					buffer.append(',');
				}
			}
			// Having
			cst = select.getHaving();
			if (cst != null) {
				buffer.append("\nHAVING ");
				((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(buffer, cst);
			}

		}
		// Order By
		orderbys = select.getOrderBy();
		if (orderbys != null && orderbys.length > 0) {
			buffer.append("\nORDER BY ");
			for (int i = 0; i < orderbys.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(buffer, orderbys[i].getSQLExpression());
				buffer.append(' ');
				// Any sort type other than ASC is written as DESC.
				buffer.append(orderbys[i].getSortType() == CSQLSelect.ASC ? "ASC" : "DESC");
				if (i < orderbys.length - 1) {
					buffer.append(',');
				}
			}
		}
		// The closing newline separates this statement from whatever the caller appends next.
		buffer.append('\n');
	}
}
