/*
 * Builds the text of a CREATE [TEMPORARY] TABLE statement into a caller-supplied StringBuffer from
 * a CSQLCreateTable description. init must run first: it looks up four helpers from the context,
 * and compose then uses them to write table names, column types, default values and quoted column
 * names. compose writes the primary column first, then the foreign-key column, then the remaining
 * fields. A shared printedField flag puts ",\n" only between columns.
 */
package selveria.c3d.core.database.impl.dbmysql.sqlcomposer.composers;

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

	/**
	 * Each field holds the context wrapper, not the helper itself, and compose unwraps it with
	 * getObject at every use.
	 */
	private IContextObject dbAdapter;
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;

	/**
	 * Looks up the helpers in the order table name, type, value, adapter. The first one missing
	 * stops init with a CObjectMissingException naming it, so the later ones are never fetched.
	 */
	public void init() throws Exception {

		super.init();

		this.sqlTableNameHelper = super.getContextObject("SQL_TABLE_NAME_HELPER");
		if (this.sqlTableNameHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		
		this.sqlTypeHelper = super.getContextObject("SQL_TYPE_HELPER");
		if (this.sqlTypeHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Type Helper");
			throw e;
		}

		this.sqlValueHelper = super.getContextObject("SQL_VALUE_HELPER");
		if (this.sqlValueHelper == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Value Helper");
			throw e;
		}
		
		this.dbAdapter = super.getContextObject("DB_ADAPTER");
		if (this.dbAdapter == null) {

			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Adapter");
			throw e;
		}
	}

	/**
	 * A null or empty field array throws CSQLSyntaxException before anything is appended, so sb is
	 * left untouched in that case.
	 */
	public void compose(StringBuffer sb, CSQLCreateTable createTable) throws Exception {

		// Separators are written before a column, never after, so no trailing comma can appear
		// before the closing parenthesis.
		boolean printedField = false;

		CSQLCreateTableField primaryField = createTable.getPrimaryField();
		CSQLCreateTableField[] fields = createTable.getFields();
		if (fields == null || fields.length == 0) {

			throw new CSQLSyntaxException();
		}

		CSQLTableName tableName = createTable.getTableName();

		sb.append("Create ");
		if (tableName.getTemporary()) {

			sb.append("Temporary ");
		}
		sb.append("Table ");
		((ISQLTableNameHelper)this.sqlTableNameHelper.getObject()).compose(sb, tableName);
		sb.append("(\n");

		// The primary column gets its type, an optional AUTO_INCREMENT and PRIMARY KEY, but no
		// NULL/NOT NULL or DEFAULT clause, unlike the ordinary columns below.
		if (primaryField != null) {

			sb.append(((IDBAdapter)this.dbAdapter.getObject()).quoteFieldName(primaryField.getFieldName()));
			sb.append(' ');
			((ISQLTypeHelper)this.sqlTypeHelper.getObject()).compose(sb, primaryField.getSQLType());
			if (primaryField.getIsAutoIncrement()) {

				sb.append(' ');
				sb.append("AUTO_INCREMENT");
			}
			sb.append(" PRIMARY KEY");
			printedField = true;
		}

		CSQLCreateTableField foreignField = createTable.getForeignField();
		String referenceField = createTable.getReferenceField();

		// All three of foreign field, reference table and reference column must be set; otherwise
		// the foreign field is treated as an ordinary column in the loop below.
		if (foreignField != null && createTable.getReferenceTable() != null
				&& referenceField != null) {

			// When a primary field exists, the foreign column is written here only if its name
			// differs from the primary field's name, compared case-insensitively.
			if (primaryField == null ||
				!foreignField.getFieldName().equalsIgnoreCase(primaryField.getFieldName())) {

				if (printedField) {

					sb.append(",\n");
				}

				sb.append(((IDBAdapter)this.dbAdapter.getObject()).quoteFieldName(foreignField.getFieldName()));
				sb.append(' ');
				((ISQLTypeHelper)this.sqlTypeHelper.getObject()).compose(sb, foreignField.getSQLType());
				sb.append(' ');
				sb.append(foreignField.getIsNull() ? "NULL" : "NOT NULL");
				sb.append(" FOREIGN KEY REFERENCES ");
				((ISQLTableNameHelper)this.sqlTableNameHelper.getObject()).compose(sb, createTable.getReferenceTable());
				sb.append(" (");
				sb.append(((IDBAdapter)this.dbAdapter.getObject()).quoteFieldName(referenceField));
				sb.append(')');
				printedField = true;
			}
		}

		// Example: fields [id, parentId, name] with id as primary and parentId as a foreign field
		// with its reference set give the column order id, parentId, name. The loop itself writes
		// only name.
		for (int i = 0; i < fields.length; i++) {

			// The primary and foreign fields are matched with equals and are not written by this
			// loop, unless the foreign field lacks its reference table or column.
			if (fields[i].equals(primaryField)) {

				continue;
			}

			// This skip uses the same reference-table and reference-column test as the
			// foreign-column block above, so a column written there is not written a second time
			// here.
			if (fields[i].equals(foreignField) && createTable.getReferenceTable() != null && referenceField != null) {

				continue;
			}

			if (printedField) {

				sb.append(",\n");
			}
			printedField = true;

			sb.append(((IDBAdapter)this.dbAdapter.getObject()).quoteFieldName(fields[i].getFieldName()));
			sb.append(' ');
			((ISQLTypeHelper)this.sqlTypeHelper.getObject()).compose(sb, fields[i].getSQLType());
			sb.append(' ');
			sb.append(fields[i].getIsNull() ? "NULL" : "NOT NULL");

			CSQLConstantValue defaultValue = fields[i].getDefaultValue();
			if (defaultValue != null) {

				sb.append(" DEFAULT ");
				((ISQLValueHelper)this.sqlValueHelper.getObject()).compose(sb, defaultValue);
			}
			if (fields[i].getIsAutoIncrement()) {

				sb.append(' ');
				sb.append("AUTO_INCREMENT");
			}
		}

		// The closing parenthesis goes on its own line after the last column, with no separator
		// before it.
		sb.append("\n)\n");
	}
}
