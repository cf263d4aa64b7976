/*
 * Renders one SQL field reference into a caller-supplied StringBuffer, handling raw string fields,
 * all-fields markers and ordinary named fields differently. The public compose overloads fill in
 * defaults and all funnel into one protected compose, which dispatches by field type and can wrap
 * the result in parentheses followed by a column alias. Table or view prefixes come from the table
 * source or table name helper, and field names are quoted by the database adapter. All three
 * helpers are looked up from the context by init, which must run before any compose call.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLAllFields;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLFieldHelper extends CAppObject
        implements
            ISQLFieldHelper
{
    /**
     * Context handles resolved in init; each use calls getObject() to reach the live helper, so
     * all three must be set before any compose call.
     */
    protected IContextObject dbAdapter;
    protected IContextObject sqlTableSourceHelper;
    protected IContextObject tableNameHelper;

    /**
     * Looks up the collaborators in a fixed order and stops at the first missing one, throwing
     * CObjectMissingException named after it, so fields fetched before the failure stay set.
     */
    public void init() throws Exception
    {
        super.init();

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null)
        {
            CObjectMissingException error = new CObjectMissingException();
            error.setObjectName("SQL Table Source Helper"); //$NON-NLS-1$
            throw error;
        }

        dbAdapter = getContextObject("DB_ADAPTER");
        if (dbAdapter == null)
        {
            CObjectMissingException error = new CObjectMissingException();
            error.setObjectName("DB Adapter"); //$NON-NLS-1$
            throw error;
        }

        tableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (tableNameHelper == null)
        {
            CObjectMissingException error = new CObjectMissingException();
            error.setObjectName("Table Name Helper"); //$NON-NLS-1$
            throw error;
        }
    }

    /**
     * These overloads default qualifyFieldName to true unless it is given, and columnAlias to
     * null, so only the four-argument form can request a column alias.
     */
    public void compose(StringBuffer sqlBuffer, CSQLField field) throws Exception
    {
        // delegate without any alias
        compose(sqlBuffer, field, null, null);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField field, boolean qualifyFieldName)
            throws Exception
    {
        // delegate with base case
        compose(sqlBuffer, field, null, null, qualifyFieldName);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField field, String fieldAlias)
            throws Exception
    {
        // delegate without column alias
        compose(sqlBuffer, field, fieldAlias, null);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField field, String fieldAlias, String columnAlias)
            throws Exception
    {
        // delegate with qualified field name
        compose(sqlBuffer, field, fieldAlias, columnAlias, true);
    }

    /**
     * CSQLFieldString returns early, so neither alias is applied to it; for other fields the alias
     * wrapping surrounds whichever branch runs.
     */
    protected void compose(StringBuffer sqlBuffer, CSQLField field, String fieldAlias, String columnAlias, boolean qualifyFieldName)
            throws Exception
    {
        // handle string case
        if (field instanceof CSQLFieldString)
        {
            // delegate with given buffer and named field SQL object
            composeSQLFieldString(sqlBuffer, (CSQLFieldString) field, qualifyFieldName);
            return;
        }

        // A column alias is ignored for all-fields markers, since a star cannot carry an alias;
        // for example, field price with alias p and qualification on yields (<table>.<quoted
        // price>) AS p.
        boolean useAlias = (columnAlias != null) && !(field instanceof CSQLAllFields);
        if (useAlias)
        {
            sqlBuffer.append('(');
        }
        // handle all fields variant
        if (field instanceof CSQLAllFields)
        {
            composeSQLAllFields(sqlBuffer, (CSQLAllFields) field, fieldAlias, qualifyFieldName);
        }
        else
        {
            // handle regular field
            composeSQLField(sqlBuffer, field, fieldAlias, qualifyFieldName);
        }
        if (useAlias)
        {
            sqlBuffer.append(')');
            addAlias(sqlBuffer, columnAlias);
        }
    }

    /**
     * Writes a field given as a raw string; a null field name throws NullPointerException on
     * either branch.
     */
    protected void composeSQLFieldString(StringBuffer sqlBuffer, CSQLFieldString field, boolean qualifyFieldName)
    {
        CSQLTableName tableSource = field.getTableName();
        // The string is written verbatim only when there is no table name, it contains a dot and
        // it does not start with an underscore: s.name passes through unchanged, while name or
        // _x.y get quoted. Because the dot test runs first, charAt(0) is never reached for an
        // empty string.
        String string = field.getFieldName();

        // check if this field is to be quoted
        if ((tableSource == null) && (string.indexOf(".") != -1) && string.charAt(0) != '_')
        {
            // no quoting -> simply append string
            sqlBuffer.append(string);
        }
        else
        {
            // if needed, append qualified table name
            if (qualifyFieldName && (tableSource != null))
            {
                // The table name helper declares checked exceptions but this method does not, so
                // any failure is rethrown wrapped in a RuntimeException.
                try
                {
                    ((ISQLTableNameHelper) tableNameHelper.getObject()).compose(sqlBuffer, tableSource);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                sqlBuffer.append('.');
            }

            // if raw string is asterisk just append it, else do quoting
            if (string.equals("*"))
            {
                // The star is appended bare, since a quoted star would be read as a column
                // literally named *.
                sqlBuffer.append(string);
            }
            else
            {
                sqlBuffer.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(string));
            }
        }
    }

    protected void addAlias(StringBuffer sqlBuffer, String alias)
    {
        sqlBuffer.append(" AS ");
        sqlBuffer.append(alias);
    }

    /**
     * Renders the table or view prefix through the table source helper, passing true as its first
     * argument.
     */
    protected void addSQLView(StringBuffer sysviewsqlBuffer, CSQLView view, String alias) throws Exception
    {
        if (view instanceof CSQLTable)
        {
            // generate name via table source helper
            ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(true, sysviewsqlBuffer, view);
        }
        else
        {
            // generate view via table source helper
            ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(true, sysviewsqlBuffer, view);
        }
    }

    /**
     * Produces * or, when qualification is requested, the table source prefix followed by .* for
     * the field's table source.
     */
    protected void composeSQLAllFields(StringBuffer sqlBuffer, CSQLAllFields field, String tableAlias, boolean qualifyFieldName)
            throws Exception
    {
        // qualify with view name if requested
        if (qualifyFieldName)
        {
            // add view name
            addSQLView(sqlBuffer, field.getSQLTableSource(), tableAlias);
            sqlBuffer.append('.');
        }

        // append asterisk
        sqlBuffer.append('*');
    }

    /**
     * Uses the same star and quoting rule as composeSQLFieldString, but takes the name from
     * getName() and the prefix from the field's table source.
     */
    protected void composeSQLField(StringBuffer sqlBuffer, CSQLField field, String tableAlias, boolean qualifyFieldName)
            throws Exception
    {
        // handle qualified fields first
        if (qualifyFieldName)
        {
            // get view and prepend its name
            CSQLView sqlTable = field.getSQLTableSource();
            // A field without a table source is written unqualified even when qualification is
            // requested.
            if (sqlTable != null)
            {
                addSQLView(sqlBuffer, sqlTable, tableAlias);
                sqlBuffer.append('.');
            }
        }

        // generate SQL name as string
        String fieldName = field.getName();

        // check for star
        if (fieldName.equals("*"))
        {
            // do not quote asterisk
            sqlBuffer.append(fieldName);
        }
        else
        {
            // delegate quoting to database adapter
            sqlBuffer.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(fieldName));
        }
    }
}
