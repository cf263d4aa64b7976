/*
 * Appends a TRUNCATE TABLE statement for a CSQLTruncate to a StringBuffer and leaves the table
 * text to the table source helper. init must run first; it looks that helper up in the context and
 * throws CObjectMissingException if it is absent.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTruncateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLTruncate;

@SuppressWarnings("serial")
public class CSQLTruncateComposer extends CAppObject implements ISQLTruncateComposer
	{
	IContextObject									sqlTableSourceHelper;
	public void init() throws Exception
		{
		super.init();
		sqlTableSourceHelper=getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper==null)
			{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
			}
		}
	public void compose(StringBuffer sql,CSQLTruncate truncate) throws Exception
		{
		// No newline or terminator is added, so the buffer ends right after the table text.
		sql.append("TRUNCATE TABLE ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(sql,truncate.getTable());
		}
	}
