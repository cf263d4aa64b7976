/*
 * Appends an UPDATE statement for a CSQLUpdate to a StringBuffer. init must run first; it fetches
 * four helpers from the context by key and throws CObjectMissingException at the first one that is
 * missing. compose copies static updates unchanged. Otherwise it writes the target table, a SET
 * list of field=expression pairs, an optional FROM list and an optional WHERE clause, handing each
 * fragment to the matching helper.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLUpdateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.CSQLUpdateStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

@SuppressWarnings("serial")
public class CSQLUpdateComposer extends CAppObject implements ISQLUpdateComposer
	{
	IContextObject									sqlTableSourceHelper;
	IContextObject									sqlExpressionHelper;
	IContextObject									sqlFieldHelper;
	IContextObject									sqlConstraintHelper;
	public void init() throws Exception
		{
		super.init();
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
		sqlFieldHelper=getContextObject("SQL_FIELD_HELPER");
		if (sqlFieldHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Field Helper");
			throw e;
			}
		sqlConstraintHelper=getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
			}
		}
	public void compose(StringBuffer sql,CSQLUpdate update) throws Exception
		{
		if (update instanceof CSQLUpdateStatic)
			{
			String s=((CSQLUpdateStatic)update).getUpdateString();
			// The static text is appended without a null check, so a null string adds the four
			// characters "null" through StringBuffer.append.
			sql.append(s);
			return;
			}
		sql.append("UPDATE ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(sql,update.getTable());
		sql.append("\nSET ");
		CSQLUpdate.FieldExpression[] fieldExpressions=update.getFieldExpressions();
		// The field-expression array must not be null. Two pairs give "SET a=1,b=2", and an empty
		// array leaves "SET " with nothing after it.
		for (int i=0;i<fieldExpressions.length;i++)
			{
			((ISQLFieldHelper)sqlFieldHelper.getObject()).compose(sql,fieldExpressions[i].getField());
			sql.append('=');
			((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sql,fieldExpressions[i].getExpression());
			if (i<fieldExpressions.length-1) sql.append(',');
			}
		CSQLView[] tables=update.getFromTables();
		// FROM is written only when there is at least one extra table, so an empty array adds
		// nothing. The array itself must not be null.
		if (tables.length>0) sql.append("\nFROM ");
		for (int i=0;i<tables.length;i++)
			{
			((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(sql,tables[i]);
			if (i<tables.length-1) sql.append(',');
			}
		CSQLConstraint c=update.getWhereClause();
		// Without a where constraint no WHERE is written, and the statement applies to every row
		// of the target table.
		if (c!=null)
			{
			sql.append("\nWHERE ");
			((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(sql,c);
			}
		}
	}
