/*
 * Writes a T-SQL CREATE TABLE statement from a CSQLCreateTable tree. init must run first: it
 * resolves the table name, type and value helpers and the DB adapter from the context, and throws
 * CObjectMissingException for the first one missing. compose emits column definitions in three
 * passes: the primary field, then the foreign-key field, then the remaining fields. A shared
 * hasField flag decides when a comma-newline separator is needed.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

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
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

public class CSQLCreateTableComposer extends CAppObject implements ISQLCreateTableComposer {
  private IContextObject sqlTableNameHelper;
  private IContextObject sqlTypeHelper;
  private IContextObject sqlValueHelper;
  private IContextObject dbAdapter;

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
  public void compose(StringBuffer code, CSQLCreateTable tree) throws Exception {
    // hasField records whether any column has been written, so separators go only between columns
    // and never before the first one.
    boolean hasField = false;
    CSQLCreateTableField primary = tree.getPrimaryField();
    CSQLCreateTableField[] fields = tree.getFields();

    // A tree with no fields is rejected before anything is appended, so the caller's buffer is
    // left unchanged.
    if (fields == null || fields.length == 0)
      throw new CSQLSyntaxException();

    code.append("CREATE TABLE ");
    ((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(code, tree.getTableName());
    code.append("(" + "\n");

    // Compose Primary Field
    if (primary != null) {
      hasField = true;
      // The primary column gets only its type, an optional IDENTITY(0,1) and an inline clustered
      // primary key, with no NULL, NOT NULL or DEFAULT text.
      code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(primary.getFieldName()));
      code.append(' ');
      ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(code, primary.getSQLType());
      if (primary.getIsAutoIncrement()) {
        code.append(' ');
        code.append("IDENTITY(0,1)");
      }
      code.append(" PRIMARY KEY CLUSTERED");
    }

    // Compose Foreign Field
    CSQLCreateTableField foreign = tree.getForeignField();
    String referenceField = tree.getReferenceField();
    // The foreign column is written inline only when the reference table and field are both set,
    // and either there is no primary or its name differs from the primary's (ignoring case).
    if (foreign != null && tree.getReferenceTable() != null && referenceField != null
        && (primary == null || !foreign.getFieldName().equalsIgnoreCase(primary.getFieldName()))) {
      if (hasField)
        code.append(",\n");
      hasField = true;
      // The foreign column carries its own inline reference clause, for example 'b int NULL
      // FOREIGN KEY REFERENCES r (id)'.
      code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(foreign.getFieldName()));
      code.append(' ');
      ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(code, foreign.getSQLType());
      code.append(' ');
      code.append(foreign.getIsNull() ? "NULL" : "NOT NULL");
      code.append(" FOREIGN KEY REFERENCES ");
      ((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(code, tree.getReferenceTable());
      code.append(" (");
      code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(referenceField));
      code.append(')');
    }

    // Compose All Fields
    for (int i = 0; i < fields.length; i++) {
      // Fields are compared with equals, so what counts as the primary or foreign field here
      // depends on CSQLCreateTableField.equals; the foreign field is skipped only when its
      // reference table and reference field are both set.
      if (!fields[i].equals(primary) && !(fields[i].equals(foreign) && tree.getReferenceTable() != null && referenceField != null)) {
        if (hasField)
          code.append(",\n");
        hasField = true;
        code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(fields[i].getFieldName()));
        code.append(' ');
        ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(code, fields[i].getSQLType());
        // In this pass the order is DEFAULT, then nullability, then IDENTITY(0,1), for example 'c
        // int DEFAULT 0 NOT NULL'.
        CSQLConstantValue value = fields[i].getDefaultValue();
        if (value != null) {
          code.append(" DEFAULT ");
          ((ISQLValueHelper) sqlValueHelper.getObject()).compose(code, value);
        }
        code.append(' ');
        code.append(fields[i].getIsNull() ? "NULL" : "NOT NULL");
        if (fields[i].getIsAutoIncrement()) {
          code.append(' ');
          code.append("IDENTITY(0,1)");
        }
      }
    }
    // The column list is closed with newlines, and no terminating semicolon is appended.
    code.append("\n" + ")" + "\n");
  }
}
