/*
 * Turns SQL field objects into SQL text for PostgreSQL. init fetches three context objects (table
 * source helper, DB adapter, table name helper) and throws CObjectMissingException naming the
 * first one missing, so it must run before any compose call. The public compose overloads funnel
 * into the five-argument compose, which branches on the field class: string fields, all-fields
 * markers and ordinary fields. Qualifiers are written by the table source or table name helper,
 * and field names are quoted by the DB adapter, except "*".
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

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

/**
 * Class responsible to translate a SQL Field into text representation
 */
public class CSQLFieldHelper extends CAppObject implements ISQLFieldHelper
{

    /**
     * Field "DB Adapter"
     */
    protected IContextObject dbAdapter;

    /**
     * Field "SQL Table Source Helper"
     */
    protected IContextObject sqlTableSourceHelper;

    /**
     * Field "Table Name Helper"
     */
    protected IContextObject tableNameHelper;

    /**
     * Init object
     */
    public void init() throws Exception
    {
        super.init();
        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("SQL Table Source Helper");
            throw ome;
        }
        dbAdapter = getContextObject("DB_ADAPTER");
        if (dbAdapter == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("DB Adapter");
            throw ome;
        }
        tableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (tableNameHelper == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Table Name Helper");
            throw ome;
        }
    }

    public void compose(StringBuffer sqlBuffer, CSQLField sqlField) throws Exception
    {
        // No view prefix and no alias, so whether the name is qualified is decided by the UPDATE
        // check in the four-argument overload.
        compose(sqlBuffer, sqlField, null, null);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField sqlField, boolean fullName) throws Exception
    {
        // Bypasses the UPDATE check: the caller's fullName flag is used directly, with no prefix
        // and no alias.
        compose(sqlBuffer, sqlField, null, null, fullName);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField sqlFieldExpression, String viewPrefix) throws Exception
    {
        compose(sqlBuffer, sqlFieldExpression, viewPrefix, null);
    }

    public void compose(StringBuffer sqlBuffer, CSQLField sqlFieldExpression, String viewPrefix, String holdAlias)
            throws Exception
    {
        // UPDATE statements take unqualified field names
        if (sqlBuffer.toString().startsWith("UPDATE"))
        {
            // The test reads the whole buffer built so far, so it matches only when the statement
            // text starts exactly with "UPDATE". Lowercase text or leading whitespace takes the
            // qualified branch below.
            compose(sqlBuffer, sqlFieldExpression, viewPrefix, holdAlias, false);
        } else
        {
            compose(sqlBuffer, sqlFieldExpression, viewPrefix, holdAlias, true);
        }

    }

    protected void compose(StringBuffer sqlBuffer, CSQLField sqlFieldExpression, String viewPrefix, String holdAlias,
            boolean composeFullName) throws Exception
    {
        // String fields receive only the full-name flag; any view prefix or alias given is not
        // applied to them.
        if (sqlFieldExpression instanceof CSQLFieldString)
        {
            composeSQLFieldString(sqlBuffer, (CSQLFieldString)sqlFieldExpression, composeFullName);
        } else
        {
            // An alias wraps the field in parentheses and appends AS alias, for example "(<field>)
            // AS a". All-fields markers never get the parentheses or alias, even when one is
            // passed.
            boolean deffered = ((holdAlias != null) && !(sqlFieldExpression instanceof CSQLAllFields));
            if (deffered)
            {
                sqlBuffer.append('(');
            }
            if (sqlFieldExpression instanceof CSQLAllFields)
            {
                composeSQLAllFields(sqlBuffer, (CSQLAllFields)sqlFieldExpression, viewPrefix, composeFullName);
            } else
            {
                composeSQLField(sqlBuffer, sqlFieldExpression, viewPrefix, composeFullName);
            }
            if (deffered)
            {
                sqlBuffer.append(')');
                addAlias(sqlBuffer, holdAlias);
            }
        }
    }

    /**
     * Method compose from CSQLFieldString
     * 
     * @param sqlBuffer
     * @param sqlFieldString
     * @param composeFullName
     */
    protected void composeSQLFieldString(StringBuffer sqlBuffer, CSQLFieldString sqlFieldString, boolean composeFullName)
    {
        CSQLTableName tableName = sqlFieldString.getTableName();
        String name = sqlFieldString.getFieldName();
        // A dotted name with no table set, whose first character is not an underscore, is taken as
        // already qualified and appended unquoted. For example "t.col" is written as t.col, while
        // "_a.b" goes through the quoting path below.
        if ((tableName == null) && (name.indexOf(".") != -1) && (name.charAt(0) != '_'))
        {
            // Name already contains a dot, append it as is
            sqlBuffer.append(name);
        } else
        {
            if (composeFullName && (tableName != null))
            {
                // The table name helper throws checked exceptions, but this method declares none,
                // so they are wrapped in RuntimeException.
                try
                { // errors while composing the table name are passed on
                    ((ISQLTableNameHelper)tableNameHelper.getObject()).compose(sqlBuffer, tableName);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
                sqlBuffer.append('.');
            }
            // "*" is written raw; every other name is quoted by the adapter's quoteFieldName.
            if (name.equals("*"))
            {
                sqlBuffer.append(name);
            } else
            {
                sqlBuffer.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(name));
            }
        }
    }

    /**
     * The alias goes into the SQL exactly as given, with no quoting or escaping.
     */
    protected void addAlias(StringBuffer bufExpression, String strAlias)
    {
        bufExpression.append(" AS ");
        bufExpression.append(strAlias);
    }

    protected void addSQLView(StringBuffer bufExpression, CSQLView sqlView, String viewPrefix) throws Exception
    {
        if (sqlView instanceof CSQLTable)
        {
            ((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(true, bufExpression, sqlView);
        } else
        {
            ((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(true, bufExpression, sqlView);
        }
    }

    protected void composeSQLAllFields(StringBuffer bufExpression, CSQLAllFields sqlAllFields, String viewPrefix,
            boolean composeFullName) throws Exception
    {
        // Without full names only "*" is written; with them the table source text, a dot, and then
        // "*".
        if (composeFullName)
        {
            CSQLView sqlView = sqlAllFields.getSQLTableSource();
            addSQLView(bufExpression, sqlView, viewPrefix);
            bufExpression.append('.');
        }
        bufExpression.append('*');
    }

    protected void composeSQLField(StringBuffer bufExpression, CSQLField sqlField, String viewPrefix,
            boolean composeFullName) throws Exception
    {
        String str;
        if (composeFullName)
        {
            CSQLView sqlView = sqlField.getSQLTableSource();
            // A field without a table source stays unqualified even when full names are requested.
            if (sqlView != null)
            {
                addSQLView(bufExpression, sqlView, viewPrefix);
                bufExpression.append('.');
            }
        }
        str = sqlField.getName();

        // A field named "*" stays unquoted; any other name goes through the adapter's
        // quoteFieldName.
        if (str.equals("*"))
        {
            bufExpression.append(str);
        } else
        {
            bufExpression.append(((IDBAdapter)dbAdapter.getObject()).quoteFieldName(str));
        }
    }
}
