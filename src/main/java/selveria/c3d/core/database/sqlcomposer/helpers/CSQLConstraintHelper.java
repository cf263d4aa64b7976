/*
 * Turns a tree of constraint objects into SQL condition text appended to a shared StringBuffer.
 * compose picks a renderer by the constraint's runtime type and recurses into itself for AND, OR
 * and NOT children, so every non-static node gets its own parentheses. Operands go to the
 * expression helper, operator tokens to the operator helper and subqueries to the select composer.
 * All of these are looked up in init, which must run before compose and throws
 * CObjectMissingException naming the first helper it cannot find.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLOperatorHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLBetweenConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLLikeConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

public class CSQLConstraintHelper extends CAppObject implements ISQLConstraintHelper
{
  /**
   * Context handles resolved in init; each use calls getObject() and casts to the helper interface
   * that call needs.
   */
  protected IContextObject sqlOperatorHelper;
  protected IContextObject sqlExpressionHelper;
  protected IContextObject sqlFieldHelper;
  protected IContextObject sqlSelectComposer;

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

    sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
    if(sqlSelectComposer == null)
    {
      CObjectMissingException exc = new CObjectMissingException();
      exc.setObjectName("SQL Select Composer");

      throw exc;
    }
  }

  @Override
  public void compose(StringBuffer stringBuffer,
                      CSQLConstraint sqlConstraint)
    throws Exception
  {
    // Static constraints return early without the surrounding parentheses, so their text must
    // already form a complete condition on its own.
    if(sqlConstraint instanceof CSQLConstraintStatic)
    {
      composeSQLConstraintStatic(stringBuffer,
                                 (CSQLConstraintStatic)sqlConstraint);

      return;
    }

    // Every other constraint is wrapped. If the operator helper writes AND, an AND of two
    // comparisons comes out as ((L1 op R1) AND (L2 op R2)), since each child passes back through
    // compose and gets its own pair.
    stringBuffer.append('(');

    // The chain takes the first branch whose instanceof test matches, so the order decides which
    // renderer a constraint matching several types gets. A type matching none still gets the
    // parentheses and yields ().
    if(sqlConstraint instanceof CSQLAndConstraint)
    {
      composeSQLANDConstraint(stringBuffer,
                              (CSQLAndConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLOrConstraint)
    {
      composeSQLORConstraint(stringBuffer,
                             (CSQLOrConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLCompareConstraint)
    {
      composeSQLCompareConstraint(stringBuffer,
                                  (CSQLCompareConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLLikeConstraint)
    {
      composeSQLLikeConstraint(stringBuffer,
                               (CSQLLikeConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLNotConstraint)
    {
      composeSQLNotConstraint(stringBuffer,
                              (CSQLNotConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLIsNullConstraint)
    {
      composeSQLIsNullConstraint(stringBuffer,
                                 (CSQLIsNullConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLBetweenConstraint)
    {
      composeSQLBetweenConstraint(stringBuffer,
                                  (CSQLBetweenConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLInSubQueryConstraint)
    {
      composeSQLInSubQueryConstraint(stringBuffer,
                                   (CSQLInSubQueryConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLInConstraint)
    {
      composeSQLInConstraintConstraint(stringBuffer,
                                       (CSQLInConstraint)sqlConstraint);
    }
    else if(sqlConstraint instanceof CSQLExistsConstraint)
    {
      composeSQLExistsConstraint(stringBuffer,
                                 (CSQLExistsConstraint)sqlConstraint);
    }

    stringBuffer.append(')');
  }

  protected void composeSQLConstraintStatic(StringBuffer stringBuffer,
                                            CSQLConstraintStatic sqlConstraintStatic)
  {
    // A null static text appends nothing. Used as a child of AND or OR, this leaves only the
    // spaces around the operator.
    String sql = sqlConstraintStatic.getConstraintStatic();
    if(sql != null)
    {
      stringBuffer.append(sql);
    }
  }

  protected void composeSQLANDConstraint(StringBuffer stringBuffer,
                                         CSQLAndConstraint sqlAndConstraint)
    throws Exception
  {
    // Left, operator and right are joined by single spaces. The operator token comes from the
    // constraint, so this method writes no AND keyword itself.
    compose(stringBuffer,
            sqlAndConstraint.getLeftConstraint());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer,
              sqlAndConstraint.getOperator());

    stringBuffer.append(' ');

    compose(stringBuffer, 
            sqlAndConstraint.getRightConstraint());
  }

  protected void composeSQLORConstraint(StringBuffer stringBuffer,
                                        CSQLOrConstraint sqlOrConstraint)
    throws Exception
  {
    // Same shape as the AND case: children recurse through compose, and the constraint supplies
    // the operator token.
    compose(stringBuffer,
            sqlOrConstraint.getLeftConstraint());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer,
              sqlOrConstraint.getOperator());

    stringBuffer.append(' ');

    compose(stringBuffer, 
            sqlOrConstraint.getRightConstraint());
  }

  /**
   * Both sides are expressions rather than constraints, so they go to the expression helper
   * unwrapped. The only parentheses come from the enclosing compose call, e.g. (a = 1).
   */
  protected void composeSQLCompareConstraint(StringBuffer stringBuffer,
                                             CSQLCompareConstraint sqlCompareConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlCompareConstraint.getLeftExpression());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlCompareConstraint.getOperator());

    stringBuffer.append(' ');

    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer, 
              sqlCompareConstraint.getRightExpression());
  }

  /**
   * Rendered exactly like a comparison: left expression, the constraint's operator token, then
   * right expression, separated by single spaces.
   */
  protected void composeSQLLikeConstraint(StringBuffer stringBuffer,
                                          CSQLLikeConstraint sqlLikeConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlLikeConstraint.getLeftExpression());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlLikeConstraint.getOperator());

    stringBuffer.append(' ');

    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer, 
              sqlLikeConstraint.getRightExpression());
  }

  /**
   * The operator is written before the inner constraint, which recurses through compose and so
   * gets its own parentheses. If the operator helper writes NOT, the result is (NOT (a = 1)).
   */
  protected void composeSQLNotConstraint(StringBuffer stringBuffer,
                                         CSQLNotConstraint sqlNotConstraint)
    throws Exception
  {
    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlNotConstraint.getOperator());

    stringBuffer.append(' ');

    compose(stringBuffer, 
            sqlNotConstraint.getConstraint());
  }

  protected void composeSQLIsNullConstraint(StringBuffer stringBuffer,
                                            CSQLIsNullConstraint sqlIsNullConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlIsNullConstraint.getExpression());

    // Unlike the other kinds, this keyword is fixed text here, so the result reads (expr IS NULL).
    stringBuffer.append(" IS NULL");
  }

  /**
   * Five parts separated by single spaces: left expression, first operator, first right
   * expression, second operator, second right expression. Both operator tokens come from the
   * constraint, so no keyword is hard-coded here.
   */
  protected void composeSQLBetweenConstraint(StringBuffer stringBuffer,
                                             CSQLBetweenConstraint sqlBetweenConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlBetweenConstraint.getLeftExpression());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlBetweenConstraint.getOperator1());

    stringBuffer.append(' ');
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer, 
              sqlBetweenConstraint.getRightExpression1());

    stringBuffer.append(' ');

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlBetweenConstraint.getOperator2());

    stringBuffer.append(' ');

    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer, 
              sqlBetweenConstraint.getRightExpression2());
  }

  protected void composeSQLInSubQueryConstraint(StringBuffer stringBuffer,
                                                CSQLInSubQueryConstraint sqlInSubQueryConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlInSubQueryConstraint.getLeftExpression());

    // IN and the opening parenthesis are two separate appends, leaving two spaces between them, so
    // the text reads x IN  (subquery) inside the outer parentheses.
    stringBuffer.append(" IN ");
    stringBuffer.append(" (");
    ((ISQLSelectComposer)sqlSelectComposer.getObject()).
      compose(stringBuffer, 
              sqlInSubQueryConstraint.getSubQuery());

    stringBuffer.append(')');
  }

  /**
   * Unlike the subquery form, the operator token here comes from the operator helper rather than
   * fixed text.
   */
  protected void composeSQLInConstraintConstraint(StringBuffer stringBuffer,
                                                  CSQLInConstraint sqlInConstraint)
    throws Exception
  {
    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
      compose(stringBuffer,
              sqlInConstraint.getLeftExpression());

    stringBuffer.append(" ");

    ((ISQLOperatorHelper)sqlOperatorHelper.getObject()).
      compose(stringBuffer, 
              sqlInConstraint.getOperator());

    stringBuffer.append(" (");
    // Values are joined by a comma and a space, with none after the last. Three expressions give
    // (e1, e2, e3), and an empty array yields ().
    CSQLExpression[] expressions = sqlInConstraint.getRightExpressionList();
    for(int i = 0; i < expressions.length; ++i)
    {
      ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).
        compose(stringBuffer, 
                expressions[i]);

      if(i < (expressions.length - 1))
      {
        stringBuffer.append(", ");
      }
    }

    stringBuffer.append(")");
  }

  protected void composeSQLExistsConstraint(StringBuffer stringBuffer,
                                            CSQLExistsConstraint sqlExistsConstraint)
    throws Exception
  {
    // No left operand is written. Inside compose's parentheses the result reads ( Exists
    // (subquery)), with the leading and doubled spaces coming from these two appends.
    stringBuffer.append(" Exists ");
    stringBuffer.append(" (");
    ((ISQLSelectComposer)sqlSelectComposer.getObject()).
      compose(stringBuffer, 
              sqlExistsConstraint.getSubQuery());

    stringBuffer.append(')');
  }
}
