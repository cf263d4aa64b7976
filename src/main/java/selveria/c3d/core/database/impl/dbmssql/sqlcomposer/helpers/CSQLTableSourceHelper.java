/*
 * Adapts table-source output for SQL Server: aliases are bracketed, and gateway tables are emitted
 * as their raw source string.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;

public class CSQLTableSourceHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTableSourceHelper {

    @Override
    protected void addAlias(StringBuffer sb, String alias, boolean nextLine) {
        // Alias x is written as ' AS [x] '; the nextLine flag has no effect here.
        sb.append(" AS ["+alias+"] ");
    }
    @Override
    protected void composeSQLGatewayTable(StringBuffer sb,
    		CSQLGatewayTable sqlTableName, boolean aliases, boolean nextLine)
            throws Exception {
    	sb.append(sqlTableName.getGatewaySourceString());
    }	
}
