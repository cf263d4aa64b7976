/*
 * Declares what an SQL snippet agent adds: listing the tables it can target, making a parameter
 * from one SQL field, and composing a statement from a table, parameters and the SET and WHERE
 * field lists, which can fail with CSnippetAgentException.
 */
package selveria.c3d.core.snippet.sql.base;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.table.ITable;

import java.util.ArrayList;

public interface ISQLSnippetAgent extends ISnippetAgent
{
    public ITable[] getAvailableTables();

    public CSnippetParameter createParameter(CSQLField sqlField);

    public String composeSQLStatement(String caption, ITable table,
        CSnippetParameter[] parameters, ArrayList<String> setFields, ArrayList<String> whereFields) throws CSnippetAgentException;
}
