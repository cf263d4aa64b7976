package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLOperator;

/**
 * This interface defines an implementation for the ISQL Operator helpers.
 * The operator helpers take the appropiate operator as distinguished
 * later in "compose" and compose the corresponding string for a SQL statement.
 *
 */

public interface ISQLOperatorHelper
{
	/**
	 * Identifier distinct from other IDs here. Every operator kind goes through the single compose
	 * method.
	 */
	public static final String ID = "SQL_OPERATOR_HELPER";

	public void compose(StringBuffer out, CSQLOperator operator) throws Exception;
}
