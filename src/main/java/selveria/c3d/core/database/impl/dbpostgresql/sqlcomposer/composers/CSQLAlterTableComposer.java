/*
 * Turns a CSQLAlterTable into a PostgreSQL ALTER TABLE statement appended to the caller's buffer.
 * init looks up four context helpers and must finish first, because compose dereferences all of
 * them. compose writes the table through the table source helper, then picks a branch by action:
 * drop columns, alter columns, or add columns for any other action value. Each branch renders the
 * add list in order as comma-separated clauses, quoting names through the database adapter and
 * handing types and defaults to the type and value helpers.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLAlterTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;

public class CSQLAlterTableComposer extends CAppObject implements ISQLAlterTableComposer{
	/**
	 * These are context handles, not the helpers themselves; compose calls getObject on a handle
	 * each time it needs that helper.
	 */
	private IContextObject sqlTableSourceHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;

	@Override
    public void init() throws Exception
    {
		super.init();
		
		// The lookups stop at the first missing key: the exception names that helper, and the
		// fields after it stay null.
		sqlTableSourceHelper  = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Source Helper");
			throw ex;
		}
		
		sqlTypeHelper  = getContextObject("SQL_TYPE_HELPER");
		if (sqlTypeHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Type Helper");
			throw ex;
		}
		
		sqlValueHelper  = getContextObject("SQL_VALUE_HELPER");
		if (sqlValueHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Value Helper");
			throw ex;
		}

		dbAdapter  = getContextObject("DB_ADAPTER");
		if (dbAdapter == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Adapter");
			throw ex;
		}
    }

	@Override
    public void compose(StringBuffer query, CSQLAlterTable sqlAlterTable) throws Exception
    {
		// compose only appends, so anything already in the caller's buffer stays in front of the
		// statement.
		query.append("ALTER TABLE ");
		ISQLTableSourceHelper tableSourceHelper = (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
		tableSourceHelper.compose(query, sqlAlterTable.getTable());
		
		// All three branches read the same add list; in drop mode only each field's name is used.
		ArrayList<CSQLCreateTableField> fields = sqlAlterTable.getAddList();
		int action = sqlAlterTable.getAction();
		// Action 1 drops columns. Each name gets its own DROP COLUMN clause, and the clauses are
		// comma-separated. An empty list leaves only "ALTER TABLE" and the table.
		if (action == CSQLAlterTable.ACTION_DROP)
		{
			for (int i=0;i<fields.size();++i)
			{
				// Every field opens its own clause, and every later clause is separated by a comma.
				query.append(i == 0 ? " DROP COLUMN " : ", DROP COLUMN ");
				CSQLCreateTableField field = fields.get(i);	
				query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
			}
		}
		else if (sqlAlterTable.getAction() == CSQLAlterTable.ACTION_ALTER)
		{
			CSQLCreateTableField primaryColumn = sqlAlterTable.getPrimaryField();

			for (int i=0;i<fields.size();++i)
			{
				query.append(i == 0 ? " ALTER COLUMN " : ", ALTER COLUMN ");
				CSQLCreateTableField field = fields.get(i);	
				query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
				query.append(" SET DATA TYPE ");
				ISQLTypeHelper typeHelper = (ISQLTypeHelper) sqlTypeHelper.getObject();
				typeHelper.compose(query, field.getSQLType());

				// Auto-increment fields get SERIAL after the type and skip the default and
				// nullability clauses below.
				if (field.getIsAutoIncrement())
				{
					query.append(' ');
					query.append("SERIAL");
				}
				else
				{
					// PostgreSQL takes one property change per ALTER COLUMN action, so the default
					// and the nullability each repeat the column name in a clause of their own.
					CSQLConstantValue defaultValue = field.getDefaultValue();
					if (defaultValue != null)
					{
						query.append(", ALTER COLUMN ");
						query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
						query.append(" SET DEFAULT ");
						ISQLValueHelper valueHelper = (ISQLValueHelper) sqlValueHelper.getObject();
						valueHelper.compose(query, defaultValue);
					}
					query.append(' ');
					query.append(", ALTER COLUMN ");
					query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
					query.append("  ");
					// Example: a nullable field a with default d yields ALTER COLUMN a SET DATA
					// TYPE t, ALTER COLUMN a SET DEFAULT d , ALTER COLUMN a  DROP NOT NULL, with a
					// quoted by the adapter.
					query.append(field.getIsNull() ? "DROP NOT NULL" : "SET NOT NULL");
				}
				
				// The primary key is a table constraint of its own clause, as ALTER COLUMN takes none.
				if (primaryColumn != null && field.getFieldName().equalsIgnoreCase(primaryColumn.getFieldName()))
				{
					query.append(", ADD PRIMARY KEY (");
					query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
					query.append(')');
				}
			}
		}
		else
		{
			// Any action other than drop or alter adds columns, and IF NOT EXISTS lets a column
			// that is already present pass without an error.
			CSQLCreateTableField primaryColumn = sqlAlterTable.getPrimaryField();

			for (int i=0;i<fields.size();++i)
			{
				query.append(i == 0 ? " ADD COLUMN IF NOT EXISTS " : ", ADD COLUMN IF NOT EXISTS ");
				CSQLCreateTableField field = fields.get(i);	
				query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
				query.append(' ');

				// An auto-increment field is written as SERIAL alone, with no type, default or
				// nullability, since PostgreSQL's SERIAL brings its own integer type and sequence
				// default.
				if (field.getIsAutoIncrement())
				{
					query.append(' ');
					query.append("SERIAL");
				}
				else
				{
					ISQLTypeHelper typeHelper = (ISQLTypeHelper) sqlTypeHelper.getObject();
					typeHelper.compose(query, field.getSQLType());

					// Example: a non-null field a of type t with default d yields ADD COLUMN IF
					// NOT EXISTS a t DEFAULT d NOT NULL, with a quoted by the adapter.
					CSQLConstantValue defaultValue = field.getDefaultValue();
					if (defaultValue != null)
					{
						query.append(" DEFAULT ");
						ISQLValueHelper valueHelper = (ISQLValueHelper) sqlValueHelper.getObject();
						valueHelper.compose(query, defaultValue);
					}

					query.append(' ');
					query.append(field.getIsNull() ? "NULL" : "NOT NULL");
				}
				
				if (primaryColumn != null && field.getFieldName().equalsIgnoreCase(primaryColumn.getFieldName()))
					;
			}
		}
    }

}
