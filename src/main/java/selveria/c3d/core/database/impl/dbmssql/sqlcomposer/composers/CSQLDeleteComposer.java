/*
 * Writes a T-SQL DELETE for a CSQLDelete tree, with an optional WHERE clause. init must run first;
 * it resolves the table source, table name and constraint helpers and throws
 * CObjectMissingException naming the first one missing. compose uses the table source helper for
 * the FROM part and the constraint helper for the condition.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;

public class CSQLDeleteComposer extends CAppObject implements ISQLDeleteComposer {
  IContextObject sqlTableNameHelper;
  IContextObject sqlTableSourceHelper;
  IContextObject sqlConstraintHelper;

  public void init() throws Exception {
    super.init();

    sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
    if (sqlTableSourceHelper == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL Table Source Helper");
      throw e;
    }
    sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
    if (sqlTableNameHelper == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL Table Name Helper");
      throw e;
    }
    sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
    if (sqlConstraintHelper == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL Constraint Helper");
      throw e;
    }
  }

  @Override
  public void compose(StringBuffer code, CSQLDelete tree) throws Exception {
    CSQLConstraint where;

    code.append("DELETE ");
    // For a select table source, the bracketed source name is written as the delete target before
    // FROM.
    if (tree.getTable() instanceof CSQLSelectTableSource) {
      // For a select source named x the output begins 'DELETE [x] FROM ', and the helper then
      // writes the source itself after FROM.
      code.append("[" + tree.getTable().getName() + "] ");
    }
    code.append("FROM ");
    ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(code, tree.getTable());

    where = tree.getWhereClause();

    // Without a where clause no WHERE is written, and the statement applies to every row of the
    // source; when one is present, the condition starts on a new line.
    if (where != null) {
      code.append("\n" + "WHERE ");
      ((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(code, where);
    }
  }

}
