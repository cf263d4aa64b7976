/*
 * Builds SELECT statement text into a caller-supplied StringBuffer from a CSQLSelect. A join
 * select is handed whole to the join-select composer, and a static select is copied as-is. Any
 * other select is written clause by clause: an optional CREATE TABLE prefix, then SELECT, FROM,
 * WHERE, GROUP BY with HAVING, and ORDER BY, each clause starting on a new line. init must run
 * before compose so that the helper wrappers it fetches from the context are in place.
 */
package selveria.c3d.core.database.impl.dbmysql.sqlcomposer.composers;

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

public class CSQLSelectComposer extends CAppObject implements ISQLSelectComposer {

	private IContextObject sqlConstraintHelper;
	private IContextObject sqlExpressionHelper;
	private IContextObject sqlFieldHelper;
	private IContextObject sqlJoinSelectComposer;
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTableSourceHelper;

	/**
	 * Fetches six helpers in a fixed order. The first one missing ends init with a
	 * CObjectMissingException naming it, and the later lookups are skipped.
	 */
	public void init() throws Exception {

		super.init();

		this.sqlTableNameHelper = super.getContextObject("SQL_TABLE_NAME_HELPER");
		if (this.sqlTableNameHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		
		this.sqlTableSourceHelper = super.getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (this.sqlTableSourceHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}

		this.sqlExpressionHelper = super.getContextObject("SQL_EXPRESSION_HELPER");
		if (this.sqlExpressionHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Expression Helper");
			throw e;
		}
		
		this.sqlConstraintHelper = super.getContextObject("SQL_CONSTRAINT_HELPER");
		if (this.sqlConstraintHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
		}
		
		this.sqlFieldHelper = super.getContextObject("SQL_FIELD_HELPER");
		if (this.sqlFieldHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Field Helper");
			throw e;
		}

		this.sqlJoinSelectComposer = super.getContextObject("SQL_JOIN_SELECT_COMPOSER");
		if (this.sqlJoinSelectComposer == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Join Select Composer");
			throw e;
		}
	}

	public void compose(StringBuffer sb, CSQLSelect select) throws Exception {

		// A join select is composed entirely by the join composer, and nothing else is appended
		// here.
		if (select instanceof CSQLJoinSelect) {

			((ISQLJoinSelectComposer)this.sqlJoinSelectComposer.getObject()).compose(sb, (CSQLJoinSelect)select);
			return;
		}

		// Static text is appended verbatim, and a null string appends nothing. Either way no
		// SELECT keyword or clauses are added.
		if (select instanceof CSQLSelectStatic) {

			String selectStatic = ((CSQLSelectStatic)select).getSelectStatic();
			if (selectStatic != null) {

				sb.append(selectStatic);
			}
			return;
		}

		// With an into-table, the output becomes "Create [Temporary] Table name" followed by the
		// SELECT on the next line, forming a create-table-from-select statement.
		CSQLTableName intoTableName = select.getIntoTableName();
		if (intoTableName != null) {

			sb.append("Create ");
			if (intoTableName.getTemporary()) {

				sb.append("Temporary ");
			}
			sb.append("Table ");
			((ISQLTableNameHelper)this.sqlTableNameHelper.getObject()).compose(sb, intoTableName);
		}

		sb.append("\nSELECT ");
		if (select.isDistinct()) {

			sb.append("DISTINCT ");
		}

		CSQLExpression[] selectExpressions = select.getSelectExpressions();
		int i;

		// A null or empty expression list yields "* ", selecting every column.
		if (selectExpressions == null || selectExpressions.length == 0) {

			sb.append("* ");

		}else {

			// Each expression is composed with its own alias. A comma is written after every item
			// but the last, so three expressions give e1,e2,e3.
			for (i = 0; i < selectExpressions.length; i++) {

				((ISQLExpressionHelper)this.sqlExpressionHelper.getObject()).compose(sb, selectExpressions[i], selectExpressions[i].getAlias());
				if (i < selectExpressions.length - 1) {

					sb.append(',');
				}
			}
		}

		sb.append("\nFROM ");
		CSQLAbstractTableSource[] tableSources = select.getTableSources();
		// The table source array is not checked for null, so a null array raises a
		// NullPointerException. An empty array leaves "FROM " with nothing after it.
		for (i = 0; i < tableSources.length; i++) {

			 ((ISQLTableSourceHelper)this.sqlTableSourceHelper.getObject()).compose(sb, tableSources[i], true);
			 if (i < tableSources.length - 1) {

				sb.append(',');
			 }

		}

		CSQLConstraint where = select.getWhere();
		if (where != null) {

			sb.append("\nWHERE ");
			((ISQLConstraintHelper)this.sqlConstraintHelper.getObject()).compose(sb, where);
		}

		CSQLExpression[] groupBy = select.getGroupBy();
		if (groupBy != null && groupBy.length > 0) {

			sb.append("\nGROUP BY ");
			for (i = 0; i < groupBy.length; i++) {

				((ISQLExpressionHelper)this.sqlExpressionHelper.getObject()).compose(sb, groupBy[i]);
				if (i < groupBy.length - 1) {

					sb.append(',');
				}
			}

			// HAVING is written only inside a non-empty GROUP BY, so a having constraint on a
			// select without grouping is not emitted.
			CSQLConstraint having = select.getHaving();
			if (having != null) {

				sb.append("\nHAVING ");
				((ISQLConstraintHelper)this.sqlConstraintHelper.getObject()).compose(sb, having);
			}
		}

		CSQLSelect.OrderInfo[] orderBy = select.getOrderBy();
		if (orderBy != null && orderBy.length > 0) {

			sb.append("\nORDER BY ");
			for (i = 0; i < orderBy.length; i++) {

				((ISQLExpressionHelper)this.sqlExpressionHelper.getObject()).compose(sb, orderBy[i].getSQLExpression());
				sb.append(' ');
				// Only CSQLSelect.ASC maps to ASC; every other sort type value is written as DESC.
				sb.append(orderBy[i].getSortType() == CSQLSelect.ASC ? "ASC" : "DESC");
				if (i < orderBy.length - 1) {

					sb.append(',');
				}
			}
		}

		// The statement ends with a newline after the last clause.
		sb.append('\n');
	}
}
