/*
 * Builds a CREATE [TEMPORARY] TABLE statement for a CSQLCreateTable in a StringBuffer. init
 * resolves four helpers from the context and throws CObjectMissingException for the first one
 * missing. compose writes the name, then one parenthesized column list: the primary column first,
 * then the ordinary columns, then the foreign column with its REFERENCES clause. Column type text
 * comes from a CLiteTypeHelper created inside compose. One flag, set after each column is written,
 * decides whether the next column needs a ",\n" separator.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper.CLiteTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

public class CSQLCreateTableComposer extends CAppObject implements ISQLCreateTableComposer
{
	private IContextObject sqlTableNameHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;

	public CSQLCreateTableComposer( ) {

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
		this.sqlTypeHelper = getContextObject( "SQL_TYPE_HELPER" );
		if ( this.sqlTypeHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Type Helper" );
			throw e;
		}
		this.sqlValueHelper = getContextObject( "SQL_VALUE_HELPER" );
		if ( this.sqlValueHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Value Helper" );
			throw e;
		}
		this.dbAdapter = getContextObject( "DB_ADAPTER" );
		if ( this.dbAdapter == null ) {
			final CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "DB Adapter" );
			throw e;
		}
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLCreateTable createTable ) throws Exception {

		final CLiteTypeHelper composerHelper = new CLiteTypeHelper( );
		final CSQLCreateTableField primaryField = createTable.getPrimaryField( );
		int i = 0;
		final CSQLCreateTableField[] fields = createTable.getFields( );
		// A table with no fields throws CSQLSyntaxException before anything is appended, so the
		// buffer is left unchanged.
		if ( fields == null || fields.length == 0 ) {
			throw new CSQLSyntaxException( );
		}

		final CSQLTableName tableName = createTable.getTableName( );
		sb.append( "Create " );
		// The temporary flag is read from the table name object, and this is the only place it
		// changes the output.
		if ( tableName.getTemporary( ) ) {
			sb.append( "TEMPORARY " );
		}
		sb.append( "Table " );
		// compose table information
		( (ISQLTableNameHelper) this.sqlTableNameHelper.getObject( ) ).compose( sb, tableName );
		sb.append( "(" );
		sb.append( '\n' );
		// Set after the primary column and after every ordinary column, so it really means some
		// column is already written; each later column checks it before prepending ",\n".
		boolean isPrimaryDefined = false;

		// The primary column is written first as "name type PRIMARY KEY", plus AUTOINCREMENT when
		// flagged; its nullability and default are not written.
		if ( primaryField != null ) {
			sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( primaryField.getFieldName( ) ) );
			sb.append( ' ' );
			final String type = composerHelper.composeAffinity( primaryField.getSQLType( ) );
			sb.append( type );
			sb.append( ' ' );
			sb.append( "PRIMARY KEY" );
			sb.append( ' ' );
			if ( primaryField.getIsAutoIncrement( ) ) {
				sb.append( ' ' );
				sb.append( "AUTOINCREMENT" );
			}
			isPrimaryDefined = true;
		}

		final CSQLCreateTableField foreignField = createTable.getForeignField( );

		for ( ; i < fields.length; i++ ) {
			// primary and foreign fields are written separately
			if ( fields[ i ].equals( primaryField ) || ( fields[ i ].equals( foreignField ) && createTable.getReferenceTable( ) != null && createTable.getReferenceField( ) != null ) ) {
				continue;
			}

			if ( isPrimaryDefined ) {
				sb.append( ",\n" );
			}
			sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( fields[ i ].getFieldName( ) ) );
			sb.append( ' ' );
			final String type = composerHelper.composeAffinity( fields[ i ].getSQLType( ) );
			sb.append( type );
			// An auto-increment column becomes "PRIMARY KEY AUTOINCREMENT" only when the table has
			// no primary field; in either case its NULL/NOT NULL text is left out.
			if ( fields[ i ].getIsAutoIncrement( ) ) {
				if ( primaryField == null ) {
					sb.append( " PRIMARY KEY " );
					sb.append( "AUTOINCREMENT" );
				}
			} else {
				sb.append( ( fields[ i ].getIsNull( ) ) ? " " : " " );
				sb.append( ( fields[ i ].getIsNull( ) ) ? "NULL" : "NOT NULL" );
			}

			// A nullable column with no default gets an explicit " default NULL"; for example
			// nullable column x gives "x <type> NULL default NULL ".
			final CSQLConstantValue sqlConstantValue = fields[ i ].getDefaultValue( );
			if ( sqlConstantValue != null ) {
				sb.append( " DEFAULT " );
				( (ISQLValueHelper) this.sqlValueHelper.getObject( ) ).compose( sb, sqlConstantValue );
			} else if ( fields[ i ].getIsNull( ) ) {
				sb.append( " default " );
				sb.append( "NULL " );
			}

			isPrimaryDefined = true;
		}

		final String referenceField = createTable.getReferenceField( );
		// This uses the same condition that made the loop skip the foreign field, so the column
		// the loop skipped is written here instead.
		if ( foreignField != null && createTable.getReferenceTable( ) != null && referenceField != null ) {
			// The foreign column is written only when there is no primary field or it does not
			// have the primary field's name, ignoring case. A same-named column was already written
			// as the primary field above.
			if ( primaryField == null || !foreignField.getFieldName( ).equalsIgnoreCase( primaryField.getFieldName( ) ) ) {
				if ( isPrimaryDefined ) {
					sb.append( ",\n" );
				}
				sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( foreignField.getFieldName( ) ) );
				sb.append( ' ' );
				final String type = composerHelper.composeAffinity( foreignField.getSQLType( ) );
				sb.append( type );
				sb.append( ' ' );
				sb.append( ( foreignField.getIsNull( ) ) ? "NULL" : "NOT NULL" );
				// This gives text such as "fk <type> NOT NULL FOREIGN KEY REFERENCES <table>
				// (<field> )", with the table name formatted by the table name helper.
				sb.append( " FOREIGN KEY REFERENCES " );
				final CSQLTableName table = createTable.getReferenceTable( );

				( (ISQLTableNameHelper) this.sqlTableNameHelper.getObject( ) ).compose( sb, table );
				sb.append( " (" );
				sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( referenceField ) );
				sb.append( " )" );
			}
		}
		// The list is closed on a line of its own, matching the newline written after the opening
		// parenthesis.
		sb.append( "\n)" );
	}
}
