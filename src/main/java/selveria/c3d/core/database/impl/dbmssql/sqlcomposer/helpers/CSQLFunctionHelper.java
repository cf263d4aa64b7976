/*
 * Renders trim and concatenation calls in SQL Server syntax, overriding the generic function
 * helper. Each argument is written by the shared expression helper from the inherited
 * sqlExpressionHelper context object, so nested expressions use the same dialect.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;

import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLConcatFunction;
import com.selveria.c3d.core.sql.function.CSQLTrimFunction;

@SuppressWarnings("rawtypes")
public class CSQLFunctionHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLFunctionHelper {

    @Override
    protected void composeSQLTrimFunction(StringBuffer sb, CSQLTrimFunction sqlFunction) throws Exception {
        CSQLExpression sqlExpression = sqlFunction.getSQLExpression();

        // Trim is written as nested right and left trims, so argument x produces RTRIM(LTRIM(x)).
        sb.append("RTRIM(LTRIM(");
        ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sb , sqlExpression);
        sb.append("))");
    }

    @Override
    protected void composeSQLConcatFunction(StringBuffer sb, CSQLConcatFunction sqlFunction) throws Exception {
        CSQLExpression[] sqlExpressions = sqlFunction.getSQLExpressions();
        // Arguments are joined with '+', the SQL Server string concatenation operator, inside one
        // pair of parentheses: a, b, c give (a+b+c), and an empty array gives ().
        sb.append('(');
        for(int i=0; i<sqlExpressions.length; i++) {
        	if(i>0){
        		sb.append('+');
        	}
        	((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(sb, sqlExpressions[i]);
        }
        sb.append(')');
	}
}
