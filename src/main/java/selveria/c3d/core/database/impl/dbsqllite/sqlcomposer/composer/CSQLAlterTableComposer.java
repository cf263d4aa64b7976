/*
 * Writes an ALTER TABLE statement for a CSQLAlterTable into a caller-supplied StringBuffer. init
 * must run before compose: it looks up four helpers in the context and throws
 * CObjectMissingException naming the first one that is absent. compose writes the table through
 * the table source helper, then picks one clause by the action: DROP COLUMN with quoted names,
 * ALTER COLUMN with type, identity or default and nullability, or ADD with a type name from
 * CLiteTypeHelper. Every branch reads its columns from the same add list.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper.CLiteTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLAlterTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;

public class CSQLAlterTableComposer extends CAppObject implements ISQLAlterTableComposer
{
	/**
	 * These context handles are filled only by init, and compose calls getObject on them at each
	 * use, so calling compose before init fails with a NullPointerException.
	 */
	private IContextObject sqlTableSourceHelper;
	private IContextObject sqlTypeHelper;
	private IContextObject sqlValueHelper;
	private IContextObject dbAdapter;
	/**
	 * Only the ADD branch uses this to turn a field's SQL type into type text; the ALTER branch
	 * goes through the context type helper instead.
	 */
	CLiteTypeHelper composerHelper = new CLiteTypeHelper( );

	public CSQLAlterTableComposer( ) {

	}

	@Override
	public void init( ) throws Exception {
		super.init( );
		this.sqlTableSourceHelper = getContextObject( "SQL_TABLE_SOURCE_HELPER" );
		if ( this.sqlTableSourceHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Table Source Helper" );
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
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "DB Adapter" );
			throw e;
		}
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLAlterTable alterTable ) throws Exception {
		sb.append( "ALTER TABLE " );
		// compose table information
		( (ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject( ) ).compose( sb, alterTable.getTable( ) );
		// DROP also takes its column names from the add list; an empty list leaves only "ALTER
		// TABLE <table>" with no clause at all.
		final ArrayList addList = alterTable.getAddList( );
		if ( alterTable.getAction( ) == CSQLAlterTable.ACTION_DROP ) {
			for ( int i = 0; i < addList.size( ); i++ ) {
				// The first item writes the clause keyword and later items write a comma, so
				// fields a and b give " DROP COLUMN a, b", with each name quoted by the adapter.
				sb.append( ( i == 0 ) ? " DROP COLUMN " : ", " );
				final CSQLCreateTableField createField = (CSQLCreateTableField) addList.get( i );
				sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( createField.getFieldName( ) ) );
			}

		} else if ( alterTable.getAction( ) == CSQLAlterTable.ACTION_ALTER ) {
			// Fetched once for the whole loop; any column whose name matches it, ignoring case,
			// gets " PRIMARY KEY CLUSTERED" after its other attributes.
			final CSQLCreateTableField primaryField = alterTable.getPrimaryField( );
			for ( int i = 0; i < addList.size( ); i++ ) {
				sb.append( ( i == 0 ) ? " ALTER COLUMN " : ", " );
				final CSQLCreateTableField createField = (CSQLCreateTableField) addList.get( i );
				sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( createField.getFieldName( ) ) );
				sb.append( ' ' );
				( (ISQLTypeHelper) this.sqlTypeHelper.getObject( ) ).compose( sb, createField.getSQLType( ) );

				// An auto-increment column gets IDENTITY(0,1) and none of the DEFAULT or NULL/NOT
				// NULL text that other columns get.
				if ( createField.getIsAutoIncrement( ) ) {
					sb.append( ' ' );
					sb.append( "IDENTITY(0,1)" );
				} else {
					final CSQLConstantValue sqlConstantValue = createField.getDefaultValue( );
					if ( sqlConstantValue != null ) {
						sb.append( " DEFAULT " );
						( (ISQLValueHelper) this.sqlValueHelper.getObject( ) ).compose( sb, sqlConstantValue );
					}
					sb.append( ' ' );
					sb.append( createField.getIsNull( ) ? "NULL" : "NOT NULL" );
				}
				if ( primaryField != null && createField.getFieldName( ).equalsIgnoreCase( primaryField.getFieldName( ) ) ) {
					sb.append( " PRIMARY KEY CLUSTERED" );
				}
			}
		} else {
			// Any action other than DROP or ALTER falls here and is written as an ADD clause.
			for ( int i = 0; i < addList.size( ); i++ ) {
				final CSQLCreateTableField createField = (CSQLCreateTableField) addList.get( i );
				sb.append( ( i == 0 ) ? " ADD " : ", " );
				sb.append( ( (IDBAdapter) this.dbAdapter.getObject( ) ).quoteFieldName( createField.getFieldName( ) ) );
				sb.append( ' ' );
				// The type name is kept in a variable because the implicit-default rule below
				// compares it.
				final String typeName = this.composerHelper.composeAffinity( createField.getSQLType( ) );
				sb.append( typeName );
				sb.append( ' ' );
				sb.append( createField.getIsNull( ) ? "NULL" : "NOT NULL" );
				final CSQLConstantValue sqlConstantValue = createField.getDefaultValue( );
				if ( sqlConstantValue != null ) {
					sb.append( " DEFAULT " );
					( (ISQLValueHelper) this.sqlValueHelper.getObject( ) ).compose( sb, sqlConstantValue );
				}
				// A column with no explicit default whose type name is "Integer", ignoring case,
				// gets " DEFAULT 0"; for example a NOT NULL column x of that type becomes "x
				// Integer NOT NULL DEFAULT 0".
				if ( sqlConstantValue == null ) {
					if ( typeName.equalsIgnoreCase( "Integer" ) ) {
						sb.append( ' ' );
						sb.append( "DEFAULT" );
						sb.append( ' ' );
						sb.append( String.valueOf( 0 ) );
					}
				}
			}
		}
	}
}
