/*
 * Builds a CREATE statement for a cached table or a local temporary table from a CSQLCreateTable.
 * init must run before compose and stores four helpers, throwing CObjectMissingException for the
 * first one missing. compose writes the primary field first, then an optional foreign-key column,
 * then each remaining field, and a flag decides where the ",\n" separators go. Names are quoted
 * through the adapter, and types and defaults go through their helpers.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

public class CSQLCreateTableComposer extends CAppObject implements ISQLCreateTableComposer {

	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject sqlTableNameHelper;
	private IContextObject dbAdapter;
	
	
	public void init() throws Exception{
		super.init();
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if(sqlTableNameHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		sqlTypeHelper = getContextObject("SQL_TYPE_HELPER");
		if(sqlTypeHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Type Helper");
			throw e;
		}
		sqlValueHelper = getContextObject("SQL_VALUE_HELPER");
		if(sqlValueHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Value Helper");
			throw e;
		}
		dbAdapter = getContextObject("DB_ADAPTER");
		if(dbAdapter==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Adapter");
			throw e;
		}
	}

	
	public void compose(StringBuffer buffer, CSQLCreateTable createTable) throws Exception {
		CSQLCreateTableField primaryField;
		boolean fFirst;
		
		primaryField = createTable.getPrimaryField();
		CSQLCreateTableField[] fields = createTable.getFields();
		// A table with no fields is rejected before any text is written, so the buffer is left
		// unchanged.
		if (fields == null || fields.length == 0)
			throw new CSQLSyntaxException();

		CSQLTableName tableName = createTable.getTableName();

		// The temporary flag of the table name chooses both the opening words and the ON COMMIT
		// PRESERVE ROWS suffix at the end.
		if (tableName.getTemporary())
			buffer.append("Declare LOCAL Temporary Table ");
			else
			buffer.append("Create CACHED Table ");

		((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(buffer, tableName);
		buffer.append("(\n");
		// fFirst becomes true once any column has been written, and only then is ",\n" placed
		// before the next column, so the first column written never gets a leading comma.
		fFirst = false;
		if (primaryField != null) {
			buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(primaryField.getFieldName()));
			buffer.append(' ');
			((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(buffer, primaryField.getSQLType());
			// The primary column gets no default and no nullability text, only IDENTITY when it
			// auto-increments and then PRIMARY KEY.
			if (primaryField.getIsAutoIncrement()) {
				buffer.append(' ');
				buffer.append(" IDENTITY ");
			}
			buffer.append(" PRIMARY KEY ");
			fFirst = true;
		}
		CSQLCreateTableField foreignField = createTable.getForeignField();
		String referenceField = createTable.getReferenceField();
		// The foreign-key column is written only when the foreign field, reference table and
		// reference field are all set. There must also be no primary field, or the primary field's
		// name must differ from the foreign field's name, ignoring case.
		if (foreignField != null && createTable.getReferenceTable() != null 
				&& referenceField != null &&
		    (primaryField == null || !foreignField.getFieldName().equalsIgnoreCase(primaryField.getFieldName()))) {
			if (fFirst)
				buffer.append(",\n");
			// This column carries its own reference clause, for example "parent_id INTEGER NOT
			// NULL FOREIGN KEY REFERENCES parent (id)".
			buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(foreignField.getFieldName()));
			buffer.append(' ');
			((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(buffer,foreignField.getSQLType());
			buffer.append(' ');
			buffer.append((foreignField.getIsNull() ? "NULL" : "NOT NULL"));
			buffer.append(" FOREIGN KEY REFERENCES ");
			((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(buffer, createTable.getReferenceTable());
			buffer.append(" (");
			buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(referenceField));
			buffer.append(')');
			fFirst = true;
		}
		
		for (int i=0; i<fields.length; i++) {
			// Fields are skipped by equals rather than by name, so only a field equal to the
			// primary or foreign field object is left out. The foreign field is skipped here even
			// when the condition above kept it from being written.
			if (!fields[i].equals(primaryField)) {
			if (fields[i].equals(foreignField)) {
				continue;
			}
			if (fFirst)
				buffer.append(",\n");
			buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(fields[i].getFieldName()));
			buffer.append(' ');
			((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(buffer, fields[i].getSQLType());
			if (fields[i].getIsAutoIncrement()) {
				buffer.append(' ');
				buffer.append(" IDENTITY ");
			} else {
				CSQLConstantValue defaultValue = fields[i].getDefaultValue();
				if (defaultValue != null) {
					buffer.append(" DEFAULT ");
					((ISQLValueHelper)sqlValueHelper.getObject()).compose(buffer, defaultValue);
				}
				buffer.append(' ');
				buffer.append((fields[i].getIsNull() ? "NULL" : "NOT NULL"));
			}
			fFirst = true;
			}
		}
		buffer.append("\n)");
		if (tableName.getTemporary())
			buffer.append(" ON COMMIT PRESERVE ROWS ");
	}

}
