package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLType;

/**
 * This interface defines an implementation for the ISQL Type helper.
 * The helper takes the appropiate type and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLTypeHelper
{
	public static final String ID = "SQL_TYPE_HELPER";

	/**
	 * Every type goes through this single method, with no extra options.
	 */
	public void compose(StringBuffer out, CSQLType type) throws Exception;
}
