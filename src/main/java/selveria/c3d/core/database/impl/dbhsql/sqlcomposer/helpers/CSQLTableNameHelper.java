package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;

/**
 * The class <code>CSQLTableNameHelper</code> is a implementation of <code>ISQLTableNameHelper</code>
 * interface that converts any <code>CSQLTableName</code> object to corresponding segment of SQL statement.
 *
 *
 */
public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper {
	/** the IContextObject object */
	private IContextObject dbEngine;
	
	/** the unique id */
	private String uniqueID;
	
	public CSQLTableNameHelper() {
		uniqueID = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * This method is called to initialize the composer object. This is where resources can be
	 * allocated for later readonly use.
	 * 
	 * @exception Exception if anything goes wrong
	 */
	@Override
	public void init() throws Exception {
		// Initialisation fails with CObjectMissingException when DB_ENGINE is missing from the
		// context.
		super.init();
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Engine");
			throw e;
		}
	}

	/**
	 * This method is called to get a segment of SQL statement converted from a CSQLTableName object.
	 * 
	 * @param buffer the StringBuffer object
	 * @param tName the CSQLTableName object
	 */
	public void compose(StringBuffer buffer, CSQLTableName tName) throws Exception {
		// View names are written quoted but without any schema prefix.
		if (tName instanceof CSQLViewName) {
			buffer.append("\"" + tName.getTableName() + "\"");
			return;
		}
		// Temporary tables are qualified with the MODULE schema and all others with PUBLIC. For
		// example, temporary T1 becomes "MODULE"."T1" and permanent T1 becomes "PUBLIC"."T1".
		buffer.append(tName.getTemporary() ? "\"MODULE\"." : "\"PUBLIC\".");
		buffer.append('"');
		buffer.append(tName.getTableName());
		buffer.append('"');
	}
}
