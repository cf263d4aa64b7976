/*
 * Turns a CSQLCreateTable into a PostgreSQL CREATE TABLE statement appended to the caller's
 * buffer. init fetches four required helpers, failing on the first missing one, plus an optional
 * session manager. compose writes the primary column first, then an optional foreign-key column,
 * then every remaining field, separates the columns with a comma and newline, and closes the
 * column list. Column names go through the adapter's quoting, while types, defaults and table
 * names go through the type, value and table name helpers.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

public class CSQLCreateTableComposer extends CAppObject implements ISQLCreateTableComposer{
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;
	/**
	 * This manager is optional; whether a session is current decides whether a table marked
	 * temporary is created as temporary.
	 */
	private IDBSessionManager dBSessionManager;

	@Override
    public void init() throws Exception
    {
		super.init();
		sqlTableNameHelper  = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Name Helper");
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
		
		// Unlike the helpers above, this may be null; compose then treats it as no current session.
		dBSessionManager = getObjectNoError(IDBSessionManager.class);
    }

	@Override
    public void compose(StringBuffer query, CSQLCreateTable sqlCreateTable) throws Exception
    {
		// Set to true once a column is written, so each later column is preceded by a comma and
		// nothing comes before the first one.
		boolean commandValue = false;
		
		CSQLCreateTableField primaryColumn = sqlCreateTable.getPrimaryField();

		final CSQLCreateTableField[] fields = sqlCreateTable.getFields();
		// A missing or empty field array is rejected before anything is appended, so the buffer is
		// left untouched.
		if (fields == null || fields.length == 0)
			throw new CSQLSyntaxException();

        final CSQLTableName tableName = sqlCreateTable.getTableName();

        query.append("Create ");
        // Temporary is written only when no session is current; inside a session a table marked
        // temporary is created as a regular table.
        if (tableName.getTemporary() && (dBSessionManager == null || dBSessionManager.getCurrentSessionId() == null))
            query.append("Temporary ");
		query.append("Table ");
        ISQLTableNameHelper tableNameHelper = (ISQLTableNameHelper) sqlTableNameHelper.getObject();
		tableNameHelper.compose(query, tableName);
		query.append("(\n");

		// The primary column comes from getPrimaryField and gets PRIMARY KEY but never NULL, NOT
		// NULL or DEFAULT; auto-increment makes it SERIAL instead of the helper's type.
		if (primaryColumn != null)
		{
			commandValue = true;
			query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(primaryColumn.getFieldName()));
            if (primaryColumn.getIsAutoIncrement())
            {
                query.append(' ');
                query.append("SERIAL");
            } else {
                query.append(' ');
                ISQLTypeHelper typeHelper = (ISQLTypeHelper) sqlTypeHelper.getObject();
                typeHelper.compose(query, primaryColumn.getSQLType());
            }

			query.append(" PRIMARY KEY");
		}

		CSQLCreateTableField foreignColumn = sqlCreateTable.getForeignField();
		String foreignReferenceColumn = sqlCreateTable.getReferenceField();
		// The foreign column needs a reference table and a reference column. It is also written
		// only when there is no primary column or it has a different name from the primary column.
		if (foreignColumn != null && sqlCreateTable.getReferenceTable() != null && 
				foreignReferenceColumn != null && (primaryColumn == null || !foreignColumn.getFieldName().equalsIgnoreCase( 
				primaryColumn.getFieldName())))
		{
			if (commandValue)
				query.append(",\n");
			
			commandValue = true;
			query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(foreignColumn.getFieldName()));
			query.append(' ');
            ISQLTypeHelper typeHelper = (ISQLTypeHelper) sqlTypeHelper.getObject();
            typeHelper.compose(query, foreignColumn.getSQLType());

			query.append(' ');
			query.append(foreignColumn.getIsNull() ? "NULL" : "NOT NULL");
			
			// The reference table goes through the table name helper and the reference column
			// through the adapter, giving for example fk t NOT NULL FOREIGN KEY REFERENCES parent
			// (ref).
			query.append(" FOREIGN KEY REFERENCES ");
			ISQLTableNameHelper tableNameHelper2 = (ISQLTableNameHelper) sqlTableNameHelper.getObject();
			tableNameHelper2.compose(query, sqlCreateTable.getReferenceTable());
			query.append(" (");
			query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(foreignReferenceColumn));
			query.append(')');
		}
		
		for (int i=0;i<fields.length;++i)
		{
			// Fields equal to the primary column, or to a foreign column with its reference, are
			// skipped here.
			if (fields[i].equals(primaryColumn) || (fields[i].equals(foreignColumn) && sqlCreateTable.getReferenceTable() != null && foreignReferenceColumn != null))
				continue;
			
			if (commandValue)
				query.append(",\n");
			
			commandValue = true;
			query.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(fields[i].getFieldName()));
            // Unlike the primary column, a SERIAL field here still gets NULL or NOT NULL and an
            // optional DEFAULT after it.
            if (fields[i].getIsAutoIncrement()) {
                query.append(' ');
                query.append("SERIAL");
            }
            else
            {
                query.append(' ');
                ISQLTypeHelper typeHelper = (ISQLTypeHelper) sqlTypeHelper.getObject();
                typeHelper.compose(query, fields[i].getSQLType());
            }

            query.append(' ');
			query.append(fields[i].getIsNull() ? "NULL" : "NOT NULL");			

			CSQLConstantValue defaultValue = fields[i].getDefaultValue();
			if (defaultValue != null)
			{
				query.append(" DEFAULT ");
                ISQLValueHelper valueHelper = (ISQLValueHelper) sqlValueHelper.getObject();
                valueHelper.compose(query, defaultValue);
			}
		}
		
		// Example: an auto-increment primary id and one nullable field name of type t give Create
		// Table, the table name, then (, id SERIAL PRIMARY KEY, name t NULL and ), with newlines
		// after the opening parenthesis, after each comma and around the closing one.
		query.append("\n)\n");
	}
}
