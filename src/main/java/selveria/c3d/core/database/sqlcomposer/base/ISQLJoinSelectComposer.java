package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLJoinSelect;

/**
 * This interface defines an implementation for the ISQLJoinSelect statement
 */

public interface ISQLJoinSelectComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_JOIN_SELECT_COMPOSER";

	public void compose(StringBuffer out, CSQLJoinSelect select) throws Exception;
}
