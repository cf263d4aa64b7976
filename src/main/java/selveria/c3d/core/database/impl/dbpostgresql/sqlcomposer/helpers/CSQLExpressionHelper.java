/*
 * PostgreSQL flavour of the expression helper. After the inherited init it looks up the SQL type
 * helper from the context and throws CObjectMissingException if it is absent, so init must run
 * before composing. Constant expressions are written through the inherited value helper. When an
 * alias is being held, the constant is followed by a PostgreSQL "::" cast whose type text comes
 * from the type helper.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;

public class CSQLExpressionHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLExpressionHelper
{

    /**
     * Field "SQL Type Helper"
     */
    private IContextObject sqlTypeHelper;

    /**
     * Init object
     */
    public void init() throws Exception
    {
        super.init();
        sqlTypeHelper = getContextObject("SQL_TYPE_HELPER");
        if (sqlTypeHelper == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("SQL Type Helper");
            throw ome;
        }
    }

    protected void composeSQLConstantExpression(StringBuffer sqlBuffer, CSQLConstantExpression sqlExpression,
            boolean composeHeldAlias) throws Exception
    {
        ((ISQLValueHelper)sqlValueHelper.getObject()).compose(sqlBuffer, sqlExpression.getConstantValue());
        // Without a held alias the constant is written bare. With one, the output is the value
        // text, then "::", then whatever the type helper writes for the expression's SQL type.
        if (composeHeldAlias)
        {
            // PostgreSQL type cast of the constant
            sqlBuffer.append("::");
            ((ISQLTypeHelper)sqlTypeHelper.getObject()).compose(sqlBuffer, sqlExpression.getSQLType());
        }
    }
}
