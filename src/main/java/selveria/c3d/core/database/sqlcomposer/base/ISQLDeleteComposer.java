package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLDelete;

/**
 * This interface defines an implementation for the ISQLDelete statement
 */

public interface ISQLDeleteComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_DELETE_COMPOSER";

	public void compose(StringBuffer out, CSQLDelete delete) throws Exception;
}
