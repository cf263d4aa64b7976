/*
 * Composer contract that appends a CSQLEnableAllIndexs statement to the given StringBuffer; ID is
 * its identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;

public interface ISQLEnableAllIndexsComposer
{
	public static final String ID = "SQL_ENABLE_ALL_INDEX_COMPOSER";

	public void compose(StringBuffer out, CSQLEnableAllIndexs enableAllIndexs) throws Exception;
}
