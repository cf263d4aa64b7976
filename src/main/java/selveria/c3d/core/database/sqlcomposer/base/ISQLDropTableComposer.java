/*
 * Composer contract that appends a CSQLDropTable statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLDropTable;

public interface ISQLDropTableComposer
{
	public static final String ID = "SQL_DROP_TABLE_COMPOSER";

	public void compose(StringBuffer out, CSQLDropTable delete) throws Exception;
}
