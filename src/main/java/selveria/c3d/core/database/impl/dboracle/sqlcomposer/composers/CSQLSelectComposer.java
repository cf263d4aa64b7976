/*
 * Turns a CSQLSelect into Oracle SELECT text in the caller's buffer. Join selects are handed to a
 * separate composer, and static selects are written verbatim. Any other select gets its clauses in
 * SQL order: an optional CREATE TABLE ... AS prefix, the select list, FROM, WHERE, GROUP BY with
 * HAVING, and ORDER BY. Each expression, constraint and table source is delegated to a helper
 * looked up in init, so init must succeed before compose runs.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.composers;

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

public class CSQLSelectComposer extends CAppObject
								implements ISQLSelectComposer {

	private IContextObject sqlConstraintHelper;
	private IContextObject sqlExpressionHelper;
	private IContextObject sqlFieldHelper;
	private IContextObject sqlJoinSelectComposer;
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTableSourceHelper;
	
	/**
	 * All six helpers are required; the first one that is missing stops initialisation with a
	 * CObjectMissingException that names it.
	 */
	@Override
	public void init() throws Exception {
		super.init();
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
	
	@Override
	public void compose(StringBuffer out, CSQLSelect sql)
			throws Exception {
		CSQLTableName intoTableName;

		// A join select is composed entirely by the join composer, and nothing else is appended
		// here, not even the trailing newline.
		if (sql instanceof CSQLJoinSelect) {
			((ISQLJoinSelectComposer)sqlJoinSelectComposer.getObject()).compose(out, (CSQLJoinSelect)sql);
			return;
		} 
		if (sql instanceof CSQLSelectStatic) {
			String s = ((CSQLSelectStatic)sql).getSelectStatic();
			// A static select whose text is null writes nothing at all.
			if (s != null) {
				out.append(s);
			}
			return;
		}
		intoTableName = sql.getIntoTableName();
		// With an into table the query becomes CREATE TABLE name AS SELECT; for a temporary table
		// the ON COMMIT PRESERVE ROWS clause sits between the name and AS.
		if (intoTableName != null) {
			out.append("Create ");
			if (intoTableName.getTemporary()) {
				out.append("GLOBAL Temporary ");
			}
			out.append("Table ");
			((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(out, intoTableName);
			if (intoTableName.getTemporary()) {
				out.append(" on commit preserve rows ");
			}
			out.append(" AS ");
		}
		out.append(" SELECT ");

		if (sql.isDistinct()) {
			out.append("DISTINCT ");
		}

		CSQLExpression[] expressions = sql.getSelectExpressions();
		// A null or empty select list becomes *, so every column of the sources is returned.
		if (expressions == null || expressions.length == 0) {
			out.append("* ");
		} else {
			for (int i = 0; i < expressions.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(out, expressions[i], expressions[i].getAlias());
				if (i < expressions.length - 1) {
					out.append(',');
				}
			}
		}
		out.append("\nFROM ");
		CSQLAbstractTableSource[] tableSources = sql.getTableSources();
		// Table sources are listed in array order and separated by commas, with the same flag
		// passed for every source.
		for (int i = 0; i < tableSources.length; i++) {
			((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(out, tableSources[i], true);
			if (i < tableSources.length - 1) {
				out.append(',');
			}
		}
		CSQLConstraint where = sql.getWhere();
		if (where != null) {
			out.append("\nWHERE ");
			((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(out, where);
		}
		
		CSQLExpression[] groupBy = sql.getGroupBy();
		// HAVING is written only inside this block, so a having constraint produces no output when
		// the GROUP BY list is null or empty.
		if (groupBy != null && groupBy.length > 0) {
			out.append("\nGROUP BY ");
			for (int i = 0; i < groupBy.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(out, groupBy[i]);
				if (i < groupBy.length - 1) {
					out.append(',');
				}
			}
			CSQLConstraint having = sql.getHaving();
			if (having != null) {
				out.append("\nHAVING ");
				((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(out, having);
			}
		}
		CSQLSelect.OrderInfo[] orderBy = sql.getOrderBy();
		if (orderBy != null && orderBy.length > 0) {
			out.append("\nORDER BY ");
			for (int i = 0; i < orderBy.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(out, orderBy[i].getSQLExpression());
				out.append(' ');
				// Any sort type other than CSQLSelect.ASC is written as DESC; entries a ascending
				// and b descending give "a ASC,b DESC".
				out.append(orderBy[i].getSortType() == CSQLSelect.ASC ? "ASC" : "DESC");
				if (i < orderBy.length - 1) {
					out.append(',');
				}
			}
		}
		// Every non-join, non-static select ends with a newline after its last clause.
		out.append('\n');
	}

}
