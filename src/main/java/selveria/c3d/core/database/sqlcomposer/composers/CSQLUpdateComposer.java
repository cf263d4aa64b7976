/*
 * Renders an update model as SQL text appended to the caller's StringBuffer. init looks up four
 * helpers from the context and throws CObjectMissingException naming the first one it cannot find.
 * compose must run after init, because it casts each stored context object when used. It hands the
 * table, fields, expressions and constraint to those helpers in the order UPDATE, SET, FROM,
 * WHERE.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLUpdateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.CSQLUpdateStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLUpdateComposer extends CAppObject implements ISQLUpdateComposer
{
  /**
   * Set only in init, so calling compose before init fails with a NullPointerException on the
   * first helper it needs.
   */
  IContextObject sqlTableSourceHelper;
  IContextObject sqlExpressionHelper;
  IContextObject sqlFieldHelper;
  IContextObject sqlConstraintHelper;

  @Override
  public void init()
    throws Exception
  {
    super.init();

    sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
    if(sqlTableSourceHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Table Source Helper");
      throw exc;
    }

    sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
    if(sqlExpressionHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Expression Helper");
      throw exc;
    }

    sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
    if(sqlFieldHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Field Helper");
      throw exc;
    }

    sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
    if(sqlConstraintHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Constraint Helper");
      throw exc;
    }
  }

  @Override
  public void compose(StringBuffer stringBuffer,
                      CSQLUpdate sqlUpdate)
    throws Exception
  {
    // A static update carries its full text, so it is appended verbatim and no helper is
    // consulted.
    if(sqlUpdate instanceof CSQLUpdateStatic)
    {
      String sql = ((CSQLUpdateStatic)sqlUpdate).getUpdateString();
      stringBuffer.append(sql);
      return;
    }

    stringBuffer.append("UPDATE ");
    ((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).
      compose(stringBuffer, 
              sqlUpdate.getTable());
    stringBuffer.append("\nSET ");
    CSQLUpdate.FieldExpression[] fieldExpressions =
      sqlUpdate.getFieldExpressions();
    // Each assignment is written as field=(expression), with a comma only between entries. For two
    // entries the output is shaped like F1=(E1),F2=(E2). An empty array leaves the SET keyword
    // with nothing after it.
    for(int i = 0;i < fieldExpressions.length;++i)
    {
      ((ISQLFieldHelper)sqlFieldHelper.getObject()).
        compose(stringBuffer, 
                fieldExpressions[i].getField());

      stringBuffer.append("=(");	
      ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
        compose(stringBuffer, 
                fieldExpressions[i].getExpression());
      stringBuffer.append(")");

      if(i < (fieldExpressions.length - 1))
      {
        stringBuffer.append(',');
      }
    }

    // FROM is written only when at least one table is given. Tables are separated by commas the
    // same way as assignments, with none after the last.
    CSQLView[] tables = sqlUpdate.getFromTables();
    if(tables.length > 0)
    {
      stringBuffer.append("\nFROM ");
    }
    for(int i = 0;i < tables.length;++i)
    {
      ((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).
        compose(stringBuffer, tables[i]);

      if(i < (tables.length - 1))
      {
        stringBuffer.append(',');
      }
    }

    // A null where clause means no WHERE at all; otherwise the constraint helper writes the
    // condition right after the keyword.
    CSQLConstraint constraint = sqlUpdate.getWhereClause();
    if(constraint != null)
    {
      stringBuffer.append("\nWHERE ");
      ((ISQLConstraintHelper)sqlConstraintHelper.getObject()).
        compose(stringBuffer, constraint);

    }
  }
}
