/*
 * Builds three kinds of INSERT statement into a StringBuffer: a single row with literal values,
 * INSERT … SELECT, and a batch insert that uses ? placeholders except where a constant is given
 * for a position. init resolves five helpers from the context and throws CObjectMissingException
 * for the first one missing. The overloads use the table source helper for the target, the field
 * helper for column names, the value helper for literals and the select composer for the query.
 * The helper fields and composeInsertFields are protected, so subclasses can reuse them.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper.CLiteTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLInsertComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLBatchInsert;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CSQLInsertComposer extends CAppObject implements ISQLInsertComposer
{
	protected IContextObject sqlTableSourceHelper;
	protected IContextObject sqlTableNameHelper;
	protected IContextObject sqlValueHelper;
	protected IContextObject sqlFieldHelper;
	protected IContextObject sqlSelectComposer;

	public CSQLInsertComposer( ) {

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
		this.sqlTableNameHelper = getContextObject( "SQL_TABLE_NAME_HELPER" );
		if ( this.sqlTableNameHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Table Name Helper" );
			throw e;
		}
		this.sqlValueHelper = getContextObject( "SQL_VALUE_HELPER" );
		if ( this.sqlValueHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Value Helper" );
			throw e;
		}
		this.sqlFieldHelper = getContextObject( "SQL_FIELD_HELPER" );
		if ( this.sqlFieldHelper == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Field Helper" );
			throw e;
		}
		this.sqlSelectComposer = getContextObject( "SQL_SELECT_COMPOSER" );
		if ( this.sqlSelectComposer == null ) {
			CObjectMissingException e = new CObjectMissingException( );
			e.setObjectName( "SQL Select Composer" );
			throw e;
		}
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLInsert insert ) throws Exception {
		new CLiteTypeHelper( );

		// Column names and values come from the same pair array, so the i-th value always lines up
		// with the i-th column, e.g. "INSERT INTO t(a,b) VALUES (1,2)".
		final CSQLInsert.FieldValue[] fieldValues = insert.getFieldValuesArray( );

		sb.append( "INSERT " );
		sb.append( "INTO " );

		( (ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject( ) ).compose( sb, insert.getTable( ) );
		sb.append( '(' );
		for ( int i = 0; i < fieldValues.length; i++ ) {
			( (ISQLFieldHelper) this.sqlFieldHelper.getObject( ) ).compose( sb, fieldValues[ i ].getField( ), false );
			// A comma follows every item except the last; an empty array still writes "()" for
			// both lists.
			if ( i < fieldValues.length - 1 ) {
				sb.append( ',' );
			}
		}
		sb.append( ')' );
		sb.append( " VALUES " );
		sb.append( '(' );
		for ( int i = 0; i < fieldValues.length; i++ ) {
			( (ISQLValueHelper) this.sqlValueHelper.getObject( ) ).compose( sb, fieldValues[ i ].getValue( ) );
			if ( i < fieldValues.length - 1 ) {
				sb.append( ',' );
			}
		}
		sb.append( ')' );
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLInsertSelect insert ) throws Exception {
		final CSQLSelect sqlSelect = insert.getSelect( );

		sb.append( "INSERT INTO " );

		/* table name */
		( (ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject( ) ).compose( sb, insert.getTable( ) );

		// The space and newline separate the table from the column list, or from the select when
		// no list is written.
		sb.append( ' ' );
		sb.append( '\n' );

		// fields stays null when the insert names no columns; composeInsertFields then writes no
		// list, and SQL fills the table's columns in declared order.
		CSQLField[ ] fields = null;
		if ( insert.getFields( ) != null && insert.getFields( ).size( ) > 0 ) {
			fields = new CSQLField[ insert.getFields( ).size( ) ];
			insert.getFields( ).toArray( fields );
		}

		// For a table named project_relations, ignoring case, with no explicit fields, the column
		// list is every table field except the first; table fields id, a, b give "(a,b)".
		if ( insert.getTable( ).getName( ).equalsIgnoreCase( "project_relations" ) ) {
			if ( fields == null ) {
				// all table fields except the first one
				final CSQLField[ ] tablefields = insert.getTable( ).getSQLFields( );
				fields = new CSQLField[ tablefields.length - 1 ];
				for ( int i = 0; i < fields.length; i++ ) {
					fields[ i ] = tablefields[ i + 1 ];
				}

			}
		}

		composeInsertFields( sb, insert, fields );

		( (ISQLSelectComposer) this.sqlSelectComposer.getObject( ) ).compose( sb, sqlSelect );
	}

	protected void composeInsertFields( final StringBuffer sb, final CSQLInsertSelect insert, final CSQLField[ ] fields ) throws Exception {
		// A null or empty array writes nothing, not even parentheses.
		if ( fields == null || fields.length <= 0 ) {
			return;
		}

		sb.append( '(' );
		for ( int i = 0; i < fields.length; i++ ) {
			if ( i != 0 ) {
				sb.append( ',' );
			}
			( (ISQLFieldHelper) this.sqlFieldHelper.getObject( ) ).compose( sb, fields[ i ], false );
		}
		sb.append( ')' );
	}

	@Override
	public void compose( final StringBuffer sb, final CSQLBatchInsert insert ) throws Exception {
		sb.append( "INSERT INTO " );
		/* table name */
		( (ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject( ) ).compose( sb, insert.getTable( ) );
		final ArrayList<CSQLField> fields = insert.getFieldsList( );
		sb.append( '(' );
		for ( int i = 0; i < fields.size( ); i++ ) {
			( (ISQLFieldHelper) this.sqlFieldHelper.getObject( ) ).compose( sb, fields.get( i ) );
			if ( i < fields.size( ) - 1 ) {
				sb.append( ',' );
			}
		}
		sb.append( ')' );

		// The constants are keyed by column position; a position with no entry becomes a ?
		// parameter, so three fields with only key 1 give "VALUES (?,<constant>,?)". The int index
		// is boxed to Integer for the lookup.
		final HashMap<Integer, CSQLConstantValue> constantValues = insert.getConstantMap( );
		sb.append( " VALUES " );
		sb.append( '(' );
		for ( int i = 0; i < fields.size( ); i++ ) {
			final CSQLConstantValue sqlConstantValue = constantValues.get( i );
			if ( sqlConstantValue == null ) {
				sb.append( '?' );
			} else {
				( (ISQLValueHelper) this.sqlValueHelper.getObject( ) ).compose( sb, sqlConstantValue );
			}

			if ( i < fields.size( ) - 1 ) {
				sb.append( ',' );
			}
		}
		sb.append( ')' );
	}
}
