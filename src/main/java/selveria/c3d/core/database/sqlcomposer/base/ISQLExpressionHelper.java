package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * This interface defines an implementation for the ISQL Expression helpers.
 * The expression helpers take the appropiate expressions as distinguished
 * later in "compose" functions and compose the corresponding string for a SQL statement.
 */

public interface ISQLExpressionHelper
{
	public static final String ID = "SQL_EXPRESSION_HELPER";

	/**
	 * The shorter forms take no default data source. The longest form adds a fullAlias flag as
	 * well.
	 */
	public void compose(StringBuffer out, CSQLExpression expression) throws Exception;

	public void compose(StringBuffer out, CSQLExpression expression, String defaultDataSource) throws Exception;

	public void compose(StringBuffer out, CSQLExpression expression, String defaultDataSource, boolean fullAlias) throws Exception;
}
