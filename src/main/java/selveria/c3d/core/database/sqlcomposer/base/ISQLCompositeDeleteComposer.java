package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLCompositeDelete;

/**
 * This interface defines an implementation for the ISQLCompositeDelete statement
 */

public interface ISQLCompositeDeleteComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_COMPOSITE_DELETE_COMPOSER";

	public void compose(StringBuffer out, CSQLCompositeDelete delete) throws Exception;
}
