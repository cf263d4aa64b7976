/*
 * Composer contract that appends a CSQLDropIndex statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLDropIndex;

public interface ISQLDropIndexComposer
{
	public static final String ID = "SQL_DROP_INDEX_COMPOSER";

	public void compose(StringBuffer out, CSQLDropIndex delete) throws Exception;
}
