/*
 * Builds an Oracle CREATE TABLE statement from a CSQLCreateTable description and appends it to a
 * buffer the caller supplies. init looks up four helpers from the application context and throws
 * CObjectMissingException if any of them is absent. compose must run after init, because it reads
 * those handles on every call. Column text comes from the adapter's quoting, the type helper and
 * the value helper, and table names come from the table-name helper. A temporary table becomes a
 * GLOBAL TEMPORARY table whose rows are kept across commits.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.composers;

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

public class CSQLCreateTableComposer extends CAppObject
								implements ISQLCreateTableComposer {
	
	/**
	 * Context handles that only init fills; compose calls getObject on them each time it needs a
	 * helper.
	 */
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;

	@Override
	public void init() throws Exception {
		super.init();
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		sqlTypeHelper = getContextObject("SQL_TYPE_HELPER");
		if (sqlTypeHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Type Helper");
			throw e;
		}
		sqlValueHelper = getContextObject("SQL_VALUE_HELPER");
		if (sqlValueHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Value Helper");
			throw e;
		}
		dbAdapter = getContextObject("DB_ADAPTER");
		if (dbAdapter == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Adapter");
			throw e;
		}
	}
	
	@Override
	public void compose(StringBuffer out, CSQLCreateTable sql)
			throws Exception {
		CSQLTableName tableName;
		CSQLCreateTableField primaryField;
		CSQLCreateTableField foreignField;
		String referenceField;
		CSQLCreateTableField[] fields;
		boolean comma;
		primaryField = sql.getPrimaryField();
		fields = sql.getFields();
		// A table with no columns is rejected before anything is appended, so the buffer is left
		// untouched on this failure.
		if (fields == null || fields.length == 0) {
			throw new CSQLSyntaxException();
		}
		
		tableName = sql.getTableName();

		out.append("Create ");
		if (tableName.getTemporary()) {
			out.append(" GLOBAL Temporary ");
		}
		out.append("Table ");

		((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(out, tableName);
		out.append("(\n");
		// Records whether a column has been written yet, so the first column gets no prefix and
		// each later one is prefixed with a comma and newline.
		comma = false;	
		
		// The primary key column is written first, with its type and an inline PRIMARY KEY; it
		// gets no NULL or DEFAULT clause.
		if (primaryField != null) {
			comma = true;
			out.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(primaryField.getFieldName()));
			out.append(' ');
			((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(out, primaryField.getSQLType());
			primaryField.getIsAutoIncrement();
			out.append(" PRIMARY KEY");
		}
		foreignField = sql.getForeignField();
		referenceField = sql.getReferenceField();
		// A foreign key column is written only when the foreign field, reference table and
		// reference column are all set, and it comes second; for example, foreign parentId
		// referencing parent (id) gives "parentId <type> NOT NULL FOREIGN KEY REFERENCES parent
		// (id)", with the names quoted by the adapter.
		if (foreignField != null && sql.getReferenceTable() != null && referenceField != null) {
			// A foreign field whose name matches the primary key's, ignoring case, is not written
			// again, since the primary key line already declared that column.
			if (primaryField == null || !foreignField.getFieldName().equalsIgnoreCase(primaryField.getFieldName())) {
				if (comma) {
					out.append(",\n");
				}
				comma = true;
				out.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(foreignField.getFieldName()));
				out.append(' ');
				((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(out, foreignField.getSQLType());
				out.append(' ');
				out.append(foreignField.getIsNull() ? "NULL" : "NOT NULL");
				out.append(" FOREIGN KEY REFERENCES ");
				((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(out, sql.getReferenceTable());
				out.append(" (");
				out.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(referenceField));
				out.append(')');
			}
		}
				
		for (int i = 0; i < fields.length; i++) {
			// The remaining columns keep their array order and skip the primary field, and also
			// the foreign field when the foreign key is fully set, both matched with equals; with
			// fields [id, parentId, name], primary id and foreign parentId, the output order is
			// id, parentId, name.
			if (!fields[i].equals(primaryField) && !(fields[i].equals(foreignField) && sql.getReferenceTable() != null && referenceField != null)) {
				if (comma) {
					out.append(",\n");
				}
				comma = true;
				out.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(fields[i].getFieldName()));
				out.append(' ');
				((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(out, fields[i].getSQLType());
				out.append(' ');
				// A default value goes between the type and the nullability, giving "<type>
				// DEFAULT <value> NOT NULL".
				CSQLConstantValue value = fields[i].getDefaultValue();
				if (value != null) {
					out.append("DEFAULT ");
					((ISQLValueHelper)sqlValueHelper.getObject()).compose(out, value);
					out.append(' ');
				}
				out.append(fields[i].getIsNull() ? "NULL" : "NOT NULL");
				fields[i].getIsAutoIncrement();
			}
		}

		out.append("\n)\n");
		// The ON COMMIT clause has to follow the closing parenthesis of the column list, so it is
		// appended last.
		if (tableName.getTemporary()) {
			out.append(" ON COMMIT PRESERVE ROWS ");
		}
	}
}
