package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.value.CSQLValue;

/**
 * This interface defines an implementation for the ISQL Value helper.
 * The helper takes the appropiate value and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLValueHelper
{
	public static final String ID = "SQL_VALUE_HELPER";

	/**
	 * Every value goes through this single method, with no extra options.
	 */
	public void compose(StringBuffer out, CSQLValue value) throws Exception;
}
