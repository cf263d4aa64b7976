/*
 * Overrides trim composition for PostgreSQL by nesting LTRIM inside RTRIM around the inner
 * expression. That expression is written by the inherited expression helper context object, so an
 * expression e comes out as RTRIM(LTRIM(e)).
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;

import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLTrimFunction;

public class CSQLFunctionHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLFunctionHelper
{

    protected void composeSQLTrimFunction(StringBuffer bufExpression, CSQLTrimFunction sqlFunction) throws Exception
    {
        CSQLExpression sqlExpression = sqlFunction.getSQLExpression();
        bufExpression.append("RTRIM(LTRIM(");
        ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(bufExpression, sqlExpression);
        bufExpression.append("))");
    }

}
