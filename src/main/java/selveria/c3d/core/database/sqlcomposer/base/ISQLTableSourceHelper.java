package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;

/**
 * This interface defines an implementation for the ISQL TableSource helpers.
 * Depending on the type of table source the helper is instantiated with it
 * in order to compose it.
 * The functions also expose a feature to avoid the composition of the alias if needed.
 * The keyword indicates whether or not to use the keyword
 */

public interface ISQLTableSourceHelper
{
	public static final String ID = "SQL_TABLE_SOURCE_HELPER";

	public void compose(StringBuffer  out, CSQLAbstractTableSource tableSource) throws Exception;

	/**
	 * The keyword flag always comes first and the withAlias flag always last. The two-argument
	 * form takes neither flag.
	 */
	public void compose(boolean keyword, StringBuffer out, CSQLAbstractTableSource tableSource) throws Exception;

	public void compose(StringBuffer out, CSQLAbstractTableSource tableSource, boolean withAlias) throws Exception;

	public void compose(boolean keyword, StringBuffer out, CSQLAbstractTableSource tableSource, boolean withAlias) throws Exception;
}
