/*
 * Turns expression objects into SQL text appended to a shared StringBuffer, dispatching on each
 * expression's runtime type. The one- and two-argument compose overloads fill in a null alias and
 * false, so every call ends in the four-argument form. That form can wrap the result in
 * parentheses followed by an AS alias. Operators, values, fields, functions, subselects and
 * row-number expressions each go to their own helper, and alias quoting goes to the database
 * adapter. All seven are looked up in init, which must run before any compose call and throws
 * CObjectMissingException naming the first one missing.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFunctionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLOperatorHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.expression.CSQLArithmeticExpression;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;
import com.selveria.c3d.core.sql.expression.CSQLSelectExpression;

public class CSQLExpressionHelper extends CAppObject implements ISQLExpressionHelper
{
  /**
   * Context handles resolved once in init and cast to the needed interface via getObject() at each
   * use.
   */
  protected IContextObject sqlOperatorHelper;
  protected IContextObject sqlValueHelper;
  protected IContextObject sqlFieldHelper;
  protected IContextObject sqlFunctionHelper;
  protected IContextObject sqlSelectComposer;
  protected IContextObject dbAdapter;
  protected IContextObject sqlRowNumberHelper;

  @Override
  public void init()
    throws Exception
  {
    super.init();

    sqlOperatorHelper = getContextObject("SQL_OPERATOR_HELPER");
    if(sqlOperatorHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Operator Helper");

      throw exc;
    }

    sqlValueHelper = getContextObject("SQL_VALUE_HELPER");
    if(sqlValueHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Value Helper");

      throw exc;
    }

    sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
    if(sqlFieldHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Field Helper");

      throw exc;
    }

    sqlFunctionHelper = getContextObject("SQL_FUNCTION_HELPER");
    if(sqlFunctionHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Function Helper");

      throw exc;
    }

    sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
    if(sqlSelectComposer == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Select Composer");

      throw exc;
    }

    // In the shown code the adapter is used only by addAlias for quoting. Even so, init fails when
    // it is missing, including for callers that never pass an alias.
    dbAdapter = getContextObject("DB_ADAPTER");
    if(dbAdapter == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("DB Adapter");
      throw exc;
    }

    sqlRowNumberHelper = getContextObject("SQL_ROW_NUMBER_HELPER");
    if(sqlRowNumberHelper == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Row Number");

      throw exc;
    }
  }

  @Override
  public void compose(StringBuffer stringBuffer,
                      CSQLExpression sqlExpression)
    throws Exception
  {
    // Defaults to no alias, which also means no enclosing parentheses.
    compose(stringBuffer, 
            sqlExpression,
            null);
  }

  @Override
  public void compose(StringBuffer stringBuffer,
                      CSQLExpression sqlExpression,
                      String outerAlias)
    throws Exception
  {
    // prependTableName defaults to false on this path.
    compose(stringBuffer, 
            sqlExpression,
            outerAlias,
            false);
  }

  @Override
  public void compose(StringBuffer stringBuffer,
                      CSQLExpression sqlExpression,
                      String outerAlias,
                      boolean prependTableName)
    throws Exception
  {
    // An alias puts parentheses around the whole expression before AS. For example, an arithmetic
    // a + b with alias total becomes (a + b) AS followed by the adapter's quoted form of total.
    if(outerAlias != null)
    {
      stringBuffer.append('(');
    }

    // The first matching instanceof wins. An expression of an unlisted type appends nothing,
    // though the alias parentheses and AS clause are still written around the empty text.
    if(sqlExpression instanceof CSQLExpressionStatic)
    {
      composeSQLExpressionStatic(stringBuffer,
                                 (CSQLExpressionStatic)sqlExpression,
                                 prependTableName);
    }
    else if(sqlExpression instanceof CSQLArithmeticExpression)
    {
      composeSQLArithmeticExpression(stringBuffer,
                                     (CSQLArithmeticExpression)sqlExpression,
                                     prependTableName);
    }
    else if(sqlExpression instanceof CSQLConstantExpression)
    {
      composeSQLConstantExpression(stringBuffer,
                                   (CSQLConstantExpression)sqlExpression,
                                   prependTableName);
    }
    else if(sqlExpression instanceof CSQLPlaceholderExpression)
    {
      composeSQLPlaceholderExpression(stringBuffer, 
                                      (CSQLPlaceholderExpression)sqlExpression);
    }
    else if(sqlExpression instanceof CSQLFieldExpression)
    {
      composeSQLFieldExpression(stringBuffer,
                                (CSQLFieldExpression)sqlExpression,
                                prependTableName);
    }
    else if(sqlExpression instanceof CSQLFunctionExpression)
    {
      composeSQLFunctionExpression(stringBuffer,
                                   (CSQLFunctionExpression)sqlExpression,
                                   prependTableName);
    }
    else if(sqlExpression instanceof CSQLSelectExpression)
    {
      composeSQLSelectExpression(stringBuffer,
                                 (CSQLSelectExpression)sqlExpression,
                                 prependTableName);
    }
    else if(sqlExpression instanceof CSQLRowNumberExpression)
    {
      // The cast makes the compiler pick the overload taking CSQLRowNumberExpression. That
      // overload sends the expression to the row-number helper, not the select composer, despite
      // the shared method name.
      composeSQLSelectExpression(stringBuffer,
                                 (CSQLRowNumberExpression)sqlExpression,
                                 prependTableName);
    }

    if(outerAlias != null)
    {
      stringBuffer.append(')');
      addAlias(stringBuffer,
               outerAlias);
    }
    // This check runs after the alias, so the star follows the alias instead of sitting inside the
    // parentheses. With isAddStar set, a row-number expression aliased rn ends as (...) AS
    // quoted-rn,* followed by a space.
    if(sqlExpression instanceof CSQLRowNumberExpression && 
       ((CSQLRowNumberExpression)sqlExpression).isAddStar() )
    {
      stringBuffer.append(",* ");
    }
  }

  protected void composeSQLExpressionStatic(StringBuffer stringBuffer,
                                            CSQLExpressionStatic sqlExpressionStatic,
                                            boolean prependTableName)
    throws Exception
  {
    // A null static text appends nothing.
    String sql = sqlExpressionStatic.getExpressionStatic();
    if(sql != null)
    {
      stringBuffer.append(sql);
    }
  }

  protected void composeSQLArithmeticExpression(StringBuffer stringBuffer,
                                                CSQLArithmeticExpression sqlArithmeticExpression,
                                                boolean prependTableName)
    throws Exception
  {
    // Operands go through the one-argument overload, so they get no alias and are composed with
    // prependTableName false, whatever this call received. No parentheses are added around them,
    // so a nested arithmetic operand is written flat, as in a + b * c.
    compose(stringBuffer, 
            sqlArithmeticExpression.getLeftExpression());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlArithmeticExpression.getOperator());

    stringBuffer.append(' ');

    compose(stringBuffer, 
            sqlArithmeticExpression.getRightExpression());
  }

  /**
   * Constants and placeholders both go to the value helper; they differ only in which value the
   * expression supplies.
   */
  protected void composeSQLConstantExpression(StringBuffer stringBuffer,
                                              CSQLConstantExpression sqlConstantExpression,
                                              boolean prependTableName)
    throws Exception
  {
    ((ISQLValueHelper)sqlValueHelper.getObject()).
      compose(stringBuffer, 
              sqlConstantExpression.getConstantValue());
  }

  protected void composeSQLPlaceholderExpression(StringBuffer stringBuffer,
                                                 CSQLPlaceholderExpression placeholderExpression)
    throws Exception
  {
    ((ISQLValueHelper)sqlValueHelper.getObject()).
      compose(stringBuffer, 
              placeholderExpression.getPlaceholderValue());

  }

  protected void composeSQLFieldExpression(StringBuffer stringBuffer,
                                           CSQLFieldExpression sqlFieldExpression,
                                           boolean prependTableName)
    throws Exception
  {
    ((ISQLFieldHelper)sqlFieldHelper.getObject()).
      compose(stringBuffer,
              sqlFieldExpression.getField());
  }

  protected void composeSQLFunctionExpression(StringBuffer stringBuffer,
                                              CSQLFunctionExpression sqlFunctionExpression,
                                              boolean prependTableName)
    throws Exception
  {
    ((ISQLFunctionHelper)sqlFunctionHelper.getObject()).
      compose(stringBuffer,
              sqlFunctionExpression.getFunction());
  }

  /**
   * The nested select goes to the select composer, which writes into the same buffer. Parentheses
   * around it come only from an outer alias or from the caller.
   */
  protected void composeSQLSelectExpression(StringBuffer stringBuffer,
                                            CSQLSelectExpression sqlSelectExpression,
                                            boolean prependTableName)
    throws Exception
  {
    ((ISQLSelectComposer)sqlSelectComposer.getObject()).
      compose(stringBuffer,
              sqlSelectExpression.getSelect());
  }

  /**
   * Selected by the static argument type. The whole row-number expression, not a part of it, is
   * handed to the row-number helper.
   */
  protected void composeSQLSelectExpression(StringBuffer stringBuffer,
                                            CSQLRowNumberExpression sqlSelectExpression,
                                            boolean prependTableName)
    throws Exception
  {
    ((ISQLRowNumberHelper)sqlRowNumberHelper.getObject()).
      compose(stringBuffer,
              sqlSelectExpression);
  }

  protected void addAlias(StringBuffer stringBuffer,
                          String alias)
  {
    stringBuffer.append(" AS ");
    // The alias passes through the adapter's quoteFieldName, so the adapter's quoting decides the
    // exact text after AS.
    stringBuffer.append( ((IDBAdapter)dbAdapter.getObject()).quoteFieldName(alias));
  }

}
