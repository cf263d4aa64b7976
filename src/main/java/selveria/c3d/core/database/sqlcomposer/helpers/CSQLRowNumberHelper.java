/*
 * Writes a ROW_NUMBER() window expression whose ORDER BY list comes from the expression's order
 * entries. Each entry is rendered by the expression helper taken from the context and is followed
 * by its sort direction. init must run first to resolve that helper.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

/**
 * Description: Helper object for SQL row number expressions
 * 
 */
public class CSQLRowNumberHelper extends CAppObject
        implements
            ISQLRowNumberHelper
{

    /**
     * Context handle for the expression helper; it is resolved in init and dereferenced once per
     * order entry.
     */
    private IContextObject sqlExpressionHelper;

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
    }

    public void compose(StringBuffer sqlBuffer, CSQLRowNumberExpression sqlExpression)
            throws Exception
    {
        sqlBuffer.append(" ROW_NUMBER() Over (ORDER BY "); //$NON-NLS-1$

        CSQLRowNumberExpression.OrderInfo[] orderInfoArray = sqlExpression.getOrderBy();
        // With a null or empty order list, a constant subquery is written so that the OVER clause
        // still has an ORDER BY, without ordering by any column.
        if (orderInfoArray == null || orderInfoArray.length <= 0)
        {
            sqlBuffer.append("(SELECT NULL)"); //$NON-NLS-1$
        }
        else
        {
            for (int i = 0; i < orderInfoArray.length; i++)
            {
                ((ISQLExpressionHelper) sqlExpressionHelper.getObject()).compose(
                        sqlBuffer, orderInfoArray[i].getSQLExpression());
                sqlBuffer.append(' ');
                // sort type 0 means ascending
                sqlBuffer.append(orderInfoArray[i].getSortType() == CSQLRowNumberExpression.ASC
                        ? "ASC" //$NON-NLS-1$
                        : "DESC"); //$NON-NLS-1$
                // Commas are placed only between entries, so a ascending and b descending give
                // ROW_NUMBER() Over (ORDER BY a ASC,b DESC).
                if (i < (orderInfoArray.length - 1))
                {
                    sqlBuffer.append(',');
                }
            }
        }
        sqlBuffer.append(")"); //$NON-NLS-1$

    }

}
