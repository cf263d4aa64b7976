package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTruncateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLTruncate;

/**
 * The class <code>CSQLTruncateComposer</code> is a implementation of <code>ISQLTruncateComposer</code>
 * interface that converts any <code>CSQLTruncate</code> object to corresponding SQL statement.
 */
public class CSQLTruncateComposer extends CAppObject implements ISQLTruncateComposer {
	
	/** the ISQLTableSourceHelper object */
	IContextObject sqlTableSourceHelper;
	
	/**
	 * This method is called to initialize the composer object. This is where resources 
	 * can be allocated for later readonly use.
	 *  
	 * @exception Exception if anything goes wrong
	 */
	public void init() throws Exception {
		// Initialisation fails with CObjectMissingException if the table source helper is absent,
		// so compose can use it unchecked.
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}
	}
	
	/**
	 * This method is called to get a SQL statement converted from a CSQLTruncate object.
	 * 
	 * @param buffer the StringBuffer object
	 * @param truncate the CSQLTruncate object
	 */
	public void compose(StringBuffer buffer, CSQLTruncate truncate) throws Exception {
		// The target goes through the table source helper, so its quoting and schema prefix are
		// the same as for a table in a FROM clause.
		buffer.append("TRUNCATE TABLE ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer, truncate.getTable());
	}
}
