/*
 * Writes a T-SQL ALTER TABLE statement from a CSQLAlterTable tree into the caller's StringBuffer.
 * init must run first: it looks up the table source, type and value helpers and the DB adapter in
 * the context, and throws CObjectMissingException naming the first one that is absent. compose
 * later reaches each of them through getObject. The tree's action picks one of three layouts: a
 * single DROP COLUMN list, one ALTER TABLE per altered column with extra statements for defaults
 * and the primary key, or a single ADD list.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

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
  /**
   * These fields hold context handles, not the helpers themselves; compose calls getObject on a
   * handle each time it needs the helper.
   */
  private IContextObject sqlTableSourceHelper;
  private IContextObject sqlTypeHelper;
  private IContextObject sqlValueHelper;
  private IContextObject dbAdapter;

  @Override
  public void init() throws Exception {
    super.init();
    // The lookup order decides which missing dependency is reported, because init stops at the
    // first null.
    sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
    if (sqlTableSourceHelper == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL Table Source Helper");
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
  public void compose(StringBuffer code, CSQLAlterTable tree) throws Exception {
    // Every branch starts from this prefix, and the table name and its quoting come from the table
    // source helper.
    code.append("ALTER TABLE ");
    ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(code, tree.getTable());
    // The add list carries the columns for every action, including drops, where only each field's
    // name is read.
    ArrayList fields = tree.getAddList();
    // Action 1 drops columns, 2 alters columns, anything else adds columns
    if (tree.getAction() == CSQLAlterTable.ACTION_DROP) {
      // Dropped columns share one clause, so fields a and b give 'ALTER TABLE t DROP COLUMN a, b'
      // with names quoted by the adapter; an empty list leaves only 'ALTER TABLE t'.
      for (int i = 0; i < fields.size(); i++) {
        if (i == 0)
          code.append(" DROP COLUMN ");
        else
          code.append(", ");
        CSQLCreateTableField field = (CSQLCreateTableField) fields.get(i);
        code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
      }
    } else if (tree.getAction() == CSQLAlterTable.ACTION_ALTER) {
      CSQLCreateTableField primary = tree.getPrimaryField();
      // T-SQL ALTER COLUMN takes one column per statement, so each field after the first opens a
      // new semicolon-separated ALTER TABLE: 'ALTER TABLE t ALTER COLUMN a ...; ALTER TABLE t
      // ALTER COLUMN b ...'.
      for (int i = 0; i < fields.size(); i++) {
        if (i > 0) {
          code.append("; ALTER TABLE ");
          ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(code, tree.getTable());
        }
        code.append(" ALTER COLUMN ");
        CSQLCreateTableField field = (CSQLCreateTableField) fields.get(i);
        // The quoted name is kept because the DEFAULT ... FOR and PRIMARY KEY statements below
        // reuse it.
        String name = ((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName());
        code.append(name);
        code.append(' ');
        ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(code, field.getSQLType());
        // An identity column gets IDENTITY(0,1), with seed 0 and step 1, and skips the nullability
        // and default text.
        if (field.getIsAutoIncrement()) {
          code.append(' ');
          code.append("IDENTITY(0,1)");
        } else {
          code.append(' ');
          code.append(field.getIsNull() ? "NULL" : "NOT NULL");
          // ALTER COLUMN has no default clause, so a default is appended as a separate statement
          // that adds a default constraint for the column.
          CSQLConstantValue value = field.getDefaultValue();
          if (value != null) {
            code.append("; ALTER TABLE ");
            ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(code, tree.getTable());
            code.append(" ADD DEFAULT ");
            ((ISQLValueHelper) sqlValueHelper.getObject()).compose(code, value);
            code.append(" FOR ");
            code.append(name);
          }
        }
        // The primary field is matched by name, ignoring case, and not by object identity; the
        // matching column gets one more statement that adds a clustered primary key on it.
        if (primary != null && field.getFieldName().equalsIgnoreCase(primary.getFieldName())) {
          code.append("; ALTER TABLE ");
          ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(code, tree.getTable());
          code.append(" ADD PRIMARY KEY CLUSTERED (");
          code.append(name);
          code.append(')');
        }
      }
    } else {
      // Added columns share one ADD clause, so a and b give 'ADD a type NULL, b type DEFAULT v NOT
      // NULL'.
      CSQLCreateTableField primary = tree.getPrimaryField();
      for (int i = 0; i < fields.size(); i++) {
        if (i == 0)
          code.append(" ADD ");
        else
          code.append(", ");
        CSQLCreateTableField field = (CSQLCreateTableField) fields.get(i);
        code.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
        code.append(' ');
        ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(code, field.getSQLType());
        if (field.getIsAutoIncrement()) {
          code.append(' ');
          code.append("IDENTITY(0,1)");
        } else {
          // Unlike the ALTER COLUMN branch, the default goes inline here, before the nullability
          // keyword.
          CSQLConstantValue value = field.getDefaultValue();
          if (value != null) {
            code.append(" DEFAULT ");
            ((ISQLValueHelper) sqlValueHelper.getObject()).compose(code, value);
          }
          code.append(' ');
          code.append(field.getIsNull() ? "NULL" : "NOT NULL");
        }
        // Here the primary key constraint is written inline on the matching column definition.
        if (primary != null && field.getFieldName().equalsIgnoreCase(primary.getFieldName())) {
          code.append(" PRIMARY KEY CLUSTERED");
        }
      }
    }
  }

}
