/*
 * Renders SQL function calls into a StringBuffer by testing the function object's class in turn
 * and writing the matching SQL keyword around its arguments. Argument expressions are written by
 * the expression helper, and CAST target types by the type helper. Both helpers are fetched from
 * the context in init, which must run before compose. An optional alias wraps the whole call in
 * parentheses followed by AS and the alias.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFunctionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLAvgFunction;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.function.CSQLCoalesceFunction;
import com.selveria.c3d.core.sql.function.CSQLConcatFunction;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.function.CSQLExtractFunction;
import com.selveria.c3d.core.sql.function.CSQLFunction;
import com.selveria.c3d.core.sql.function.CSQLMaxFunction;
import com.selveria.c3d.core.sql.function.CSQLMinFunction;
import com.selveria.c3d.core.sql.function.CSQLRowNumberFunction;
import com.selveria.c3d.core.sql.function.CSQLSubStringFunction;
import com.selveria.c3d.core.sql.function.CSQLSumFunction;
import com.selveria.c3d.core.sql.function.CSQLTrimFunction;

/**
 * Description: Function Helper
 */

public class CSQLFunctionHelper extends CAppObject
        implements
            ISQLFunctionHelper
{

    /* Expression helper object */
    protected IContextObject sqlExpressionHelper;
    /**
     * Resolved in init and used only by composeSQLCastFunction to write the target type.
     */
    protected IContextObject sqlTypeHelper;

    /**
     * Fetches the expression helper first and the type helper second, throwing
     * CObjectMissingException named after the first one that is absent.
     */
    public void init() throws Exception
    {
        super.init();

        sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
        if (sqlExpressionHelper == null)
        {
            CObjectMissingException error = new CObjectMissingException();
            error.setObjectName("SQL Expression Helper"); //$NON-NLS-1$
            throw error;
        }

        sqlTypeHelper = getContextObject("SQL_TYPE_HELPER");
        if (sqlTypeHelper == null)
        {
            CObjectMissingException error = new CObjectMissingException();
            error.setObjectName("SQL Type Helper"); //$NON-NLS-1$
            throw error;
        }
    }

    public void compose(StringBuffer sqlBuffer, CSQLFunction function)
            throws Exception
    {

        // Shorthand for composing without an alias.
        compose(sqlBuffer, function, null);
    }

    public void compose(StringBuffer sqlBuffer, CSQLFunction function, String funcAlias)
            throws Exception
    {

        // parenthesize with parens if an alias should be added
        boolean useAlias = (funcAlias != null) ? true : false;

        // Parentheses are opened before dispatch and closed after it, so the alias applies to the
        // whole call; for example, alias total on a SUM gives (SUM(...)) AS total.
        if (useAlias)
        {
            sqlBuffer.append('(');
        }

        // Check the function type in order to call the
        // appropriate
        // sub method.
        if (function instanceof CSQLAvgFunction)
        {
            // The first matching instanceof wins, so branch order only matters if one function
            // class extends another.
            composeSQLAvgFunction(sqlBuffer, (CSQLAvgFunction) function);
        }
        else if (function instanceof CSQLCastFunction)
        {
            composeSQLCastFunction(sqlBuffer, (CSQLCastFunction) function);
        }
        else if (function instanceof CSQLSubStringFunction)
        {
            composeSQLSubStringFunction(sqlBuffer, (CSQLSubStringFunction) function);
        }
        else if (function instanceof CSQLCountFunction)
        {
            composeSQLCountFunction(sqlBuffer, (CSQLCountFunction) function);
        }
        else if (function instanceof CSQLMaxFunction)
        {
            composeSQLMaxFunction(sqlBuffer, (CSQLMaxFunction) function);
        }
        else if (function instanceof CSQLMinFunction)
        {
            composeSQLMinFunction(sqlBuffer, (CSQLMinFunction) function);
        }
        else if (function instanceof CSQLSumFunction)
        {
            composeSQLSumFunction(sqlBuffer, (CSQLSumFunction) function);
        }
        else if (function instanceof CSQLTrimFunction)
        {
            composeSQLTrimFunction(sqlBuffer, (CSQLTrimFunction) function);
        }
        /* Coalesce function */
        else if (function instanceof CSQLCoalesceFunction)
        {
            composeSQLCoalesceFunction(sqlBuffer, (CSQLCoalesceFunction) function);
        }

        /* Concatenation function */
        else if (function instanceof CSQLConcatFunction)
        {
            composeSQLConcatFunction(sqlBuffer, (CSQLConcatFunction) function);
        }

        /* Extract function */
        else if (function instanceof CSQLExtractFunction)
        {
            composeSQLExtractFunction(sqlBuffer, (CSQLExtractFunction) function);
        }
        else if (function instanceof CSQLRowNumberFunction)
        {
            // A function type that matches none of the branches writes nothing; with an alias, the
            // output is then just () followed by AS and the alias.
            composeSQLRowNumberFunction(sqlBuffer, (CSQLRowNumberFunction) function);
        }

        if (useAlias)
        {
            sqlBuffer.append(')');
            addAlias(sqlBuffer, funcAlias);
        }
    }

    /**
     * Emits ROWNUM() with surrounding spaces and does not read the function object; ordered
     * ROW_NUMBER output for CSQLRowNumberExpression is written by CSQLRowNumberHelper.
     */
    protected void composeSQLRowNumberFunction(StringBuffer sqlBuffer, CSQLRowNumberFunction function)
    {
        sqlBuffer.append(" ROWNUM() "); //$NON-NLS-1$
    }

    /**
     * Appends the alias exactly as given, without quoting, so callers must pass text that is
     * already a valid SQL identifier.
     */
    protected void addAlias(StringBuffer sqlBuffer, String alias)
    {
        sqlBuffer.append(" AS ");
        sqlBuffer.append(alias);
    }

    /* ------------------------ */
    /* -- SQL92 functions -- */
    /* ------------------------ */

    protected void composeSQLAvgFunction(StringBuffer sqlBuffer, CSQLAvgFunction function)
            throws Exception
    {

        // The single argument is written by the expression helper between AVG( and the closing
        // parenthesis; COUNT, MAX, MIN, SUM and TRIM below follow the same pattern.
        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("AVG("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLCastFunction(StringBuffer sqlBuffer, CSQLCastFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();
        // Output has the form CAST(<expression> as <type>), where the type text comes entirely
        // from the type helper.
        CSQLType sqlType = function.getSQLType();

        sqlBuffer.append("CAST("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(" as "); //$NON-NLS-1$
        // use type helper to generate type in buffer
        ((ISQLTypeHelper) sqlTypeHelper.getObject()).compose(sqlBuffer, sqlType);
        sqlBuffer.append(')');
    }

    protected void composeSQLSubStringFunction(StringBuffer sqlBuffer, CSQLSubStringFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();
        // Start and end are appended as decimal integers after the expression, with spaces around
        // each comma; for example, start 2 and end 5 give SUBSTRING(<expr> , 2 , 5).
        int start = function.getStartIndex();
        int end = function.getEndIndex();
        sqlBuffer.append("SUBSTRING("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(" , " + start + " , " + end); //$NON-NLS-1$ //$NON-NLS-2$

        sqlBuffer.append(')');
    }

    protected void composeSQLCountFunction(StringBuffer sqlBuffer, CSQLCountFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("COUNT("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLMaxFunction(StringBuffer sqlBuffer, CSQLMaxFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("MAX("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLMinFunction(StringBuffer sqlBuffer, CSQLMinFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("MIN("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLSumFunction(StringBuffer sqlBuffer, CSQLSumFunction function)
            throws Exception
    {

        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("SUM("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLTrimFunction(StringBuffer sqlBuffer, CSQLTrimFunction function)
            throws Exception
    {

        // TRIM receives only the expression, with no trim specification or trim character.
        CSQLExpression sqlExpression = function.getSQLExpression();

        sqlBuffer.append("TRIM("); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpression);
        sqlBuffer.append(')');
    }

    protected void composeSQLCoalesceFunction(StringBuffer sqlBuffer, CSQLCoalesceFunction function)
            throws Exception
    {
        // At least one expression is required. An empty array makes the final index -1 and throws
        // ArrayIndexOutOfBoundsException, and a null array throws when its length is read.
        CSQLExpression[] sqlExpressions = function.getSQLExpressions();
        sqlBuffer.append("COALESCE("); //$NON-NLS-1$

        // Every expression except the last is followed by a comma, and the last is written after
        // the loop, so a, b, c give COALESCE(a,b,c) with no trailing comma.
        for (int i = 0; i < (sqlExpressions.length - 1); i++)
        {
            ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpressions[i]);
            sqlBuffer.append(',');
        }

        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpressions[sqlExpressions.length - 1]);
        sqlBuffer.append(')');
    }

    protected void composeSQLConcatFunction(StringBuffer sqlBuffer, CSQLConcatFunction function)
            throws Exception
    {
        // Uses the same layout and the same non-empty requirement as COALESCE; a single expression
        // yields CONCAT(a).
        CSQLExpression[] sqlExpressions = function.getSQLExpressions();
        sqlBuffer.append("CONCAT("); //$NON-NLS-1$

        for (int i = 0; i < (sqlExpressions.length - 1); i++)
        {
            ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpressions[i]);
            sqlBuffer.append(',');
        }

        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, sqlExpressions[sqlExpressions.length - 1]);
        sqlBuffer.append(')');
    }

    /* Extract function */
    protected void composeSQLExtractFunction(StringBuffer sqlBuffer, CSQLExtractFunction function) throws Exception
    {
        // The unit is appended verbatim between EXTRACT( and FROM, so it must already be valid SQL
        // text; for example, unit YEAR gives EXTRACT(YEAR FROM <expr>).
        String unitValue = function.getUnitValue();

        CSQLExpression expression = function.getExpression();

        sqlBuffer.append("EXTRACT("); //$NON-NLS-1$
        sqlBuffer.append(unitValue);
        sqlBuffer.append(" FROM "); //$NON-NLS-1$
        // use expression helper to generate expression in buffer
        ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(sqlBuffer, expression);
        sqlBuffer.append(')');
    }
}
