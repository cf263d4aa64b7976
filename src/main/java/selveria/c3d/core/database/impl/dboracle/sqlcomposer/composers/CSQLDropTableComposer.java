/*
 * Writes an Oracle DROP TABLE statement for the given table, using the table-name helper that init
 * resolves and that init requires, throwing CObjectMissingException if it is absent. For a
 * temporary table it writes a query in place of the drop.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTableComposer extends CAppObject
								implements ISQLDropTableComposer {
	
	IContextObject sqlTableNameHelper;

	@Override
	public void init() throws Exception {
		super.init();
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
	}
	
	@Override
	public void compose(StringBuffer out, CSQLDropTable sql)
			throws Exception {
		CSQLTableName table = sql.getSQLTableName();
		// The temporary flag is read through the statement's table object, while the name written
		// comes from the statement's getSQLTableName.
		if (sql.getTable().getSQLTableName().getTemporary()) {
			// Temporary tables are not dropped; a harmless statement is emitted instead
			out.append("SELECT 2+2 FROM DUAL");
		} else {
			out.append("DROP TABLE ");
			((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(out, table);
			// Only the DROP form ends with a newline.
			out.append('\n');
		}
	}
}
