/*
 * Writes a T-SQL DELETE that joins the main table with a second table and filters rows by the
 * tree's join constraint. init must run first; it resolves the table source, table name and
 * constraint helpers and throws CObjectMissingException for the first one missing, but compose
 * uses only the constraint helper.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCompositeDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;

public class CSQLCompositeDeleteComposer extends CAppObject implements ISQLCompositeDeleteComposer {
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
  public void compose(StringBuffer code, CSQLCompositeDelete tree) throws Exception {
    // The doubled FROM is the T-SQL DELETE ... FROM ... FROM form, in which the first FROM names
    // the target and the second lists the joined tables; main table t and join table j give
    // 'DELETE FROM t FROM t,j WHERE ' followed by the constraint, with both names inserted by
    // plain string concatenation.
    code.append("DELETE" +
        " FROM " + tree.getMainTable().getName() + " FROM " + tree.getMainTable().getName() + "," + tree.getJoinTable() + " WHERE ");
    // WHERE is already written, so the join constraint supplies the whole condition.
    CSQLConstraint where = tree.getJoinConstraint();
    ((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(code, where);
  }


}
