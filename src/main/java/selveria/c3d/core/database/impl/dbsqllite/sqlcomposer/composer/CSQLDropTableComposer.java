/*
 * Writes "DROP TABLE IF EXISTS <name>" and a newline into the buffer, with the name formatted by
 * the table name helper. init resolves that helper from the context and throws
 * CObjectMissingException when it is absent, so compose depends on init having run first.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTableComposer extends CAppObject implements ISQLDropTableComposer
{
	IContextObject sqlTableNameHelper;

	public CSQLDropTableComposer( ) {

	}

	@Override
	public void init( ) throws Exception {
		super.init( );
		this.sqlTableNameHelper = getContextObject( "SQL_TABLE_NAME_HELPER" );
		if ( this.sqlTableNameHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Table Name Helper" );
			throw e;
		}
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLDropTable dropTable ) throws Exception {
		final CSQLTableName sqlTableName = dropTable.getSQLTableName( );
		// IF EXISTS makes SQLite treat dropping a table that does not exist as a no-op instead of
		// an error.
		sb.append( "DROP TABLE IF EXISTS " );
		( (ISQLTableNameHelper) this.sqlTableNameHelper.getObject( ) ).compose( sb, sqlTableName );
		sb.append( '\n' );
	}
}
