/*
 * Builds SQL text for a select model by appending it to a caller-supplied StringBuffer. init must
 * run before compose: it looks up six helpers from the context and keeps their handles. compose
 * hands join selects to the join composer and writes static selects verbatim. Any other select is
 * written clause by clause: an optional table-creation wrapper, then SELECT with LIMIT, DISTINCT
 * and columns, FROM, WHERE, GROUP BY with HAVING, ORDER BY, and finally the closing part of the
 * wrapper. Each helper is resolved through getObject() at the point of use rather than once in
 * init.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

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
 * The class <code>CSQLSelectComposer</code> is a implementation of <code>ISQLSelectComposer</code>
 * interface that converts any <code>CSQLSelect</code> object to corresponding SQL statement.
 * 
 */
public class CSQLSelectComposer extends CAppObject implements ISQLSelectComposer {
	
	/** the ISQLTableNameHelper object */
	private IContextObject sqlTableNameHelper;

	/** the ISQLTableSourceHelper object */
	private IContextObject sqlTableSourceHelper;
	
	/** the ISQLExpressionHelper object */
	private IContextObject sqlExpressionHelper;
	
	/** the ISQLConstraintHelper object */
	private IContextObject sqlConstraintHelper;
	
	/** the ISQLFieldHelper object */
	private IContextObject sqlFieldHelper;
	
	/** the ISQLJoinSelectComposer object */
	private IContextObject sqlJoinSelectComposer;
	
	/**
	 * This method is called to initialize the composer object. This is where resources 
	 * can be allocated for later readonly use.
	 *  
	 * @exception Exception if anything goes wrong
	 */
	public void init() throws Exception {
		super.init();
		// Lookups run in a fixed order and stop at the first gap, so when several helpers are
		// missing the exception names only the first one checked, starting with the table name
		// helper.
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}
		sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
		if (sqlExpressionHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Expression Helper");
			throw e;
		}
		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
		}
		sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
		if (sqlFieldHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Field Helper");
			throw e;
		}
		sqlJoinSelectComposer = getContextObject("SQL_JOIN_SELECT_COMPOSER");
		if (sqlJoinSelectComposer == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Join Select Composer");
			throw e;
		}
	}

	/**
	 * This method is called to get a SQL statement converted from a CSQLSelect object.
	 * 
	 * @param buffer the StringBuffer object
	 * @param select the CSQLSelect object
	 */
	public void compose(StringBuffer buffer, CSQLSelect select) throws Exception {
		// A join select is composed entirely by the join composer and the method returns, so its
		// into-table name, if any, produces no wrapper here.
		if (select instanceof CSQLJoinSelect) {
			((ISQLJoinSelectComposer)sqlJoinSelectComposer.getObject()).compose(buffer, (CSQLJoinSelect)select);
			return;
		} else if (select instanceof CSQLSelectStatic) {
			// Static text is appended as is; a null value appends nothing and leaves the buffer
			// unchanged.
			String selectStatic = ((CSQLSelectStatic)select).getSelectStatic();
			if (selectStatic != null)
				buffer.append(selectStatic);
			return;
		}
		// A non-null into-table name wraps the query. A temporary name gives "DECLARE LOCAL
		// TEMPORARY Table <name> AS (" ... ") WITH DATA  ON COMMIT PRESERVE ROWS", and any other
		// name gives "Create CACHED TABLE <name> AS (" ... ") WITH DATA ".
		CSQLTableName createTName = select.getIntoTableName();
		if (createTName != null) {
			if (createTName.getTemporary())
				buffer.append("DECLARE LOCAL TEMPORARY Table ");
			else
				buffer.append("Create CACHED TABLE ");
			((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(buffer, createTName);
			buffer.append(" AS (");
		}
		// The leading space separates the keyword from the wrapper's "AS (", giving "AS ( SELECT".
		buffer.append(" SELECT ");
		
		// LIMIT goes directly after SELECT and before DISTINCT. Each expression is followed by a
		// space, so two expressions a and b give "LIMIT a  b ". If isLimit() is true but the array
		// is null or empty, nothing is written.
		if(select.isLimit()){
			CSQLExpression[] sels = select.getLimit();
			if (sels != null && sels.length > 0) {
				buffer.append("LIMIT ");
				for (int i = 0; i < sels.length; i++) {
					((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(buffer, sels[i]);
					buffer.append(' ');
					if (i < sels.length - 1) {
						buffer.append(' ');
					}
				}
			}
		}
		if(select.isDistinct()){
			buffer.append("DISTINCT ");
		}
		// Each column is composed together with its own alias and separated by a bare comma, so
		// columns a and b give "a,b". A null or empty array selects "* " instead.
		CSQLExpression[] sels = select.getSelectExpressions();
		if (sels != null && sels.length != 0) {
			for (int i = 0; i < sels.length; i++) {
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(buffer, sels[i], sels[i].getAlias());
				if (i < sels.length - 1) {
					buffer.append(',');
				}
			}
		}
		else
		{
			buffer.append("* ");
		}
		buffer.append("\nFROM ");
		// getTableSources must return a non-null array, because its length is read without a
		// check. An empty array leaves "FROM " with nothing after it.
		CSQLAbstractTableSource[] sources = select.getTableSources();
		for (int i = 0; i < sources.length; i++) {
			((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer, sources[i], true);
			if (i < sources.length - 1) {
				buffer.append(',');
			}
		}
		CSQLConstraint where = select.getWhere();
		if (where != null) {
			buffer.append("\nWHERE ");
			((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(buffer, where);
		}
		CSQLExpression[] groupBy = select.getGroupBy();
		// HAVING is written only inside this branch, so a having constraint is left out whenever
		// there are no GROUP BY expressions.
		if (groupBy != null && groupBy.length > 0) {
			buffer.append("\nGROUP BY ");
			for (int i = 0; i < groupBy.length; i++) {
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(buffer, groupBy[i]);
				if (i < groupBy.length - 1) {
					buffer.append(',');
				}
			}
			
			CSQLConstraint householding = select.getHaving();
			if (householding != null) {
				buffer.append("\nHAVING ");
				((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(buffer, householding);
			}
		}
		CSQLSelect.OrderInfo[] orderBy = select.getOrderBy();
		if (orderBy != null && orderBy.length > 0) {
			buffer.append("\nORDER BY ");
			for (int i = 0; i < orderBy.length; i++) {
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(buffer, orderBy[i].getSQLExpression());
				buffer.append(' ');
				// Any sort type other than CSQLSelect.ASC is written as DESC. Two entries, x
				// ascending and y with another sort type, give "x ASC,y DESC".
				buffer.append(orderBy[i].getSortType() == CSQLSelect.ASC ? "ASC" : "DESC");
				if (i < orderBy.length - 1)
					buffer.append(',');
			}
		}
		// The newline ends the query body, so in the wrapped form the closing parenthesis starts
		// on its own line.
		buffer.append('\n');
		if (createTName != null) {
			buffer.append(")");
		}
		
		if (createTName != null) {
			buffer.append(" WITH DATA ");
			if (createTName.getTemporary())
				buffer.append(" ON COMMIT PRESERVE ROWS");
		}
	}
}
