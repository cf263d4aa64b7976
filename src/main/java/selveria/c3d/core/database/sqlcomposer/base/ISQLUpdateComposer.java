package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLUpdate;

/**
 * This interface defines an implementation for the ISQLUpdate statement
 */

public interface ISQLUpdateComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_UPDATE_COMPOSER";

	public void compose(StringBuffer out, CSQLUpdate update) throws Exception;
}
