/*
 * Writes an Oracle TRUNCATE TABLE statement and passes the statement's table to the table-source
 * helper that init resolves from the context. init must run first, and it throws
 * CObjectMissingException when that helper is absent.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTruncateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLTruncate;

public class CSQLTruncateComposer extends CAppObject
								implements ISQLTruncateComposer {

	IContextObject sqlTableSourceHelper;

	@Override
	public void init() throws Exception {
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}
	}
	
	@Override
	public void compose(StringBuffer out, CSQLTruncate sql)
			throws Exception {
		// No newline follows the table text, so whatever the caller appends next continues on the
		// same line.
		out.append("TRUNCATE TABLE ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(out, sql.getTable());
	}

}
