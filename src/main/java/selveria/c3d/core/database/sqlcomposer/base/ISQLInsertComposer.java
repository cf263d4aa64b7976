/*
 * Composer contract for three insert forms, batch, plain and insert-select, each appended to the
 * given StringBuffer; ID is its identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLBatchInsert;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;

/**
 * This interface defines an implementation for the ISQLInsert, ISQLInsertSelect, ISQLBatchInsert statements
 */

public interface ISQLInsertComposer
{
	public static final String ID = "SQL_INSERT_COMPOSER";

	/**
	 * Java picks the overload from the argument's declared type.
	 */
	public void compose(StringBuffer out, CSQLBatchInsert select) throws Exception;

	public void compose(StringBuffer out, CSQLInsert select) throws Exception;
	
	public void compose(StringBuffer out, CSQLInsertSelect select) throws Exception;
}
