/*
 * Appends the text of a SELECT statement, described by a CSQLSelect object, to a caller's
 * StringBuffer. init must run before compose. It looks up helper objects in the application
 * context by key, and the lookup stops with a CObjectMissingException at the first key that is
 * missing. compose resolves each helper through getObject() every time it needs one and hands it
 * the matching fragment: table name, expression, table source or constraint. Join selects go to
 * the join composer and static selects are copied unchanged. Every other select is written clause
 * by clause in fixed SQL order: an optional CREATE TABLE ... AS prefix, then SELECT, FROM, WHERE,
 * GROUP BY with HAVING, and ORDER BY.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLJoinSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.sql.CSQLJoinSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLSelectComposer extends CAppObject implements ISQLSelectComposer
	{
	private IContextObject							sqlTableNameHelper;
	private IContextObject							sqlTableSourceHelper;
	private IContextObject							sqlExpressionHelper;
	private IContextObject							sqlConstraintHelper;
	private IContextObject							sqlFieldHelper;
	private IContextObject							sqlTypeHelper;
	private IContextObject							sqlJoinSelectComposer;
	private IDBSessionManager						dBSessionManager;
	public void init() throws Exception
		{
		super.init();
		sqlTableNameHelper=getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
			}
		sqlTableSourceHelper=getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
			}
		sqlExpressionHelper=getContextObject("SQL_EXPRESSION_HELPER");
		if (sqlExpressionHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Expression Helper");
			throw e;
			}
		sqlConstraintHelper=getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
			}
		sqlFieldHelper=getContextObject("SQL_FIELD_HELPER");
		if (sqlFieldHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Field Helper");
			throw e;
			}
		sqlTypeHelper=getContextObject("SQL_TYPE_HELPER");
		if (sqlTypeHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Type Helper");
			throw e;
			}
		sqlJoinSelectComposer=getContextObject("SQL_JOIN_SELECT_COMPOSER");
		if (sqlJoinSelectComposer==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Join Select Composer");
			throw e;
			}
		// The session manager is fetched with getObjectNoError, so it may be null, and compose
		// allows for that before using it.
		dBSessionManager=getObjectNoError(IDBSessionManager.class);
		}
	public void compose(StringBuffer sql,CSQLSelect select) throws Exception
		{
		// Join selects are tested first and handed over whole, so none of the clause building
		// below applies to them, including the closing newline.
		if (select instanceof CSQLJoinSelect)
			{
			((ISQLJoinSelectComposer)sqlJoinSelectComposer.getObject()).compose(sql,(CSQLJoinSelect)select);
			return;
			}
		if (select instanceof CSQLSelectStatic)
			{
			String s=((CSQLSelectStatic)select).getSelectStatic();
			// If the static text is null, nothing is appended and the buffer is left unchanged.
			if (s!=null) sql.append(s);
			return;
			}
		CSQLTableName into=select.getIntoTableName();
		if (into!=null)
			{
			sql.append("Create ");
			// TEMPORARY is written only when the target table is marked temporary and there is
			// either no session manager or no current session id. With an active session id the
			// result is "Create Table x AS", even for a temporary table.
			if (into.getTemporary()  && (dBSessionManager==null || dBSessionManager.getCurrentSessionId()==null)) sql.append("Temporary ");
			sql.append("Table ");
			((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(sql,into);
			sql.append(" AS ");
			}
		sql.append("\nSELECT ");
		if (select.isDistinct()) sql.append("DISTINCT ");
		CSQLExpression[] expressions=select.getSelectExpressions();
		// A null or empty expression list gives "SELECT * ", which selects every column.
		if (expressions==null || expressions.length==0)
			{
			sql.append("* ");
			}
		else
			{
			for (int i=0;i<expressions.length;i++)
				{
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sql,expressions[i],expressions[i].getAlias(),true);
				// Commas go only between items, so three expressions a, b and c give "a,b,c" with
				// no trailing comma.
				if (i<expressions.length-1) sql.append(',');
				}
			}
		sql.append("\nFROM ");
		CSQLAbstractTableSource[] tableSources=select.getTableSources();
		// The table-source array is read without a null check, so it must be present. An empty
		// array leaves "FROM " with nothing after it.
		for (int i=0;i<tableSources.length;i++)
			{
			((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(sql,tableSources[i],true);
			if (i<tableSources.length-1) sql.append(',');
			}
		CSQLConstraint c=select.getWhere();
		if (c!=null)
			{
			sql.append("\nWHERE ");
			((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(sql,c);
			}
		expressions=select.getGroupBy();
		if (expressions!=null && expressions.length>0)
			{
			sql.append("\nGROUP BY ");
			for (int i=0;i<expressions.length;i++)
				{
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sql,expressions[i]);
				if (i<expressions.length-1) sql.append(',');
				}
			// HAVING is read only inside the GROUP BY branch, so a having constraint is ignored
			// when the group-by list is null or empty.
			c=select.getHaving();
			if (c!=null)
				{
				sql.append("\nHAVING ");
				((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(sql,c);
				}
			}
		CSQLSelect.OrderInfo[] orders=select.getOrderBy();
		if (orders!=null && orders.length>0)
			{
			sql.append("\nORDER BY ");
			for (int i=0;i<orders.length;i++)
				{
				((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sql,orders[i].getSQLExpression());
				sql.append(' ');
				// Any sort type other than CSQLSelect.ASC is written as DESC.
				sql.append(orders[i].getSortType()==CSQLSelect.ASC?"ASC":"DESC");
				if (i<orders.length-1) sql.append(',');
				}
			}
		// Every composed statement ends with a newline, so text appended later starts on a new
		// line.
		sql.append('\n');
		} 
	}
