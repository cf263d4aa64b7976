package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTruncateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLTruncate;

/**
 * An object of this class composes the CSQLTruncate object into a SQL string.
 * compatible with SQL Server.
 * 
 */
public class CSQLTruncateComposer extends CAppObject implements ISQLTruncateComposer {
	/**
	 * Set only by init(). It must be set before compose() is called.
	 */
	IContextObject sqlTableSourceHelper;

	/**
	 * Initializes this object.
	 */
	public void init() throws Exception {
		// Fails with a CObjectMissingException if the table source helper is not registered in the
		// context.
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null) {
			CObjectMissingException coex = new CObjectMissingException();
			coex.setObjectName("SQL Table Source Helper");
			throw coex;
		}

	}

	/**
	 * Compose the SQL truncate statement
	 * 
	 * @param buffer
	 *            StringBuffer object to which the string of the SQLTruncate
	 *            object will be appended.
	 * @param truncate
	 *            CSQLTruncate object to compose.
	 */
	public void compose(StringBuffer buffer, CSQLTruncate truncate) throws Exception {
		// The table goes through the table source helper's two-argument compose, and no trailing
		// newline is appended.
		buffer.append("TRUNCATE TABLE ");
		((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(buffer, truncate.getTable());
	}
}
