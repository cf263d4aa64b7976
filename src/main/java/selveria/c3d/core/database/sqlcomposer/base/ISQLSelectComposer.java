package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLSelect;

/**
 * This interface defines an implementation for the ISQLSelect statement
 */

public interface ISQLSelectComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_SELECT_COMPOSER";

	public void compose(StringBuffer out, CSQLSelect select) throws Exception;
}
