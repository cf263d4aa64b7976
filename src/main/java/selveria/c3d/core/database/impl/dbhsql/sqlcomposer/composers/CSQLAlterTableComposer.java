/*
 * Builds the text of one ALTER TABLE statement into a caller-supplied buffer from a CSQLAlterTable
 * description. init must run before compose: it looks up four helper context objects by key and
 * stores them. compose writes the table through the table source helper, then walks the alter
 * table's add list once, using drop, alter or add syntax according to the action. Column names go
 * through the adapter's quoting, and types and default values go through their helpers.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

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

public class CSQLAlterTableComposer extends CAppObject implements ISQLAlterTableComposer {

	private IContextObject sqlTableSourceHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;
	
	
	/**
	 * Each lookup is checked right after it is made, so the first missing helper stops init with a
	 * CObjectMissingException naming that helper, and the fields after it stay unset.
	 */
	public void init() throws Exception{
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if(sqlTableSourceHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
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

	public void compose(StringBuffer buffer, CSQLAlterTable alterTable) throws Exception {
		buffer.append("ALTER TABLE ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer,alterTable.getTable());
		// All three actions read this same add list, so for a drop it holds the columns to remove;
		// each entry is cast to CSQLCreateTableField.
		ArrayList list = alterTable.getAddList();
		CSQLCreateTableField primaryField;
		CSQLCreateTableField field;
		CSQLConstantValue defaultValue;
		int i;

		// action 1 drops columns, action 2 alters columns, anything else adds columns
		if (alterTable.getAction() == CSQLAlterTable.ACTION_DROP) {
			for (i=0; i<list.size(); i++) {
				// The keyword is written only before the first entry and each later entry gets a
				// comma, so fields a and b give " DROP COLUMN a, b" with the names as the adapter
				// quotes them. An empty list leaves only "ALTER TABLE" and the table.
				buffer.append((i == 0 ? " DROP COLUMN " : ", "));
				field = (CSQLCreateTableField)list.get(i);
				buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
			}
		} else if (alterTable.getAction() == CSQLAlterTable.ACTION_ALTER) {
			primaryField = alterTable.getPrimaryField();
			for (i=0; i<list.size(); i++) {
				buffer.append((i == 0 ? " ALTER COLUMN " : ", "));
				field = (CSQLCreateTableField)list.get(i);
				buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
				buffer.append(' ');
				((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(buffer, field.getSQLType());
				// An auto-increment column gets IDENTITY and no default; in this branch no NULL or
				// NOT NULL is written for any column.
				if (field.getIsAutoIncrement()) {
					buffer.append(' ');
					buffer.append("IDENTITY");
				} else {
					defaultValue = field.getDefaultValue();
					if (defaultValue != null) {
						buffer.append(" DEFAULT ");
						((ISQLValueHelper)sqlValueHelper.getObject()).compose(buffer,defaultValue);
					}
					buffer.append(' ');
				}
				// The primary field is matched by name ignoring case, so a list entry named "ID"
				// matches a primary field named "id".
				if (primaryField != null && field.getFieldName().equalsIgnoreCase(primaryField.getFieldName()))
					buffer.append(" PRIMARY KEY ");
			}
		} else {
			primaryField = alterTable.getPrimaryField(); 
			for (i=0; i<list.size(); i++) {
				buffer.append((i == 0 ? " ADD " : ", "));
				field = (CSQLCreateTableField)list.get(i);
				buffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
				buffer.append(' ');
				((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(buffer, field.getSQLType());
				// IDENTITY is padded with spaces on both sides here, so the output has doubled
				// spaces, which SQL ignores.
				if (field.getIsAutoIncrement()) {
					buffer.append(' ');
					buffer.append(" IDENTITY ");
				} else {
					defaultValue = field.getDefaultValue();
					if (defaultValue != null) {
						buffer.append(" DEFAULT ");
						((ISQLValueHelper)sqlValueHelper.getObject()).compose(buffer,defaultValue);
					}
					buffer.append(' ');
					// Nullability is written only for non-identity columns, giving for example "x
					// INTEGER DEFAULT 0 NOT NULL".
					buffer.append((field.getIsNull() ? "NULL" : "NOT NULL"));
				}
				if (primaryField != null && 
					  field.getFieldName().equalsIgnoreCase(primaryField.getFieldName()))
					buffer.append(" PRIMARY KEY ");
			}
		}
	}

}
