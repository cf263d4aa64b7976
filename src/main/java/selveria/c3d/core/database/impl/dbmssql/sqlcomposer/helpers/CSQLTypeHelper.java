/*
 * Maps JDBC type codes to SQL Server column type names and falls back to the generic helper for
 * any code not listed.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

@SuppressWarnings("rawtypes")
public class CSQLTypeHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTypeHelper {

    @Override
    protected String getTypeString(int type) {

    	String result;
    	switch (type) {
    	// Text and large-object codes map to Unicode and MAX forms, and all three date and time
    	// codes map to datetime.
    	case java.sql.Types.VARCHAR : result ="nvarchar"; break;
    	case java.sql.Types.CLOB : result ="nvarchar(MAX)"; break;
    	case java.sql.Types.BLOB : result ="varBinary(MAX)"; break;
    	case java.sql.Types.TIME : result ="datetime"; break;
    	case java.sql.Types.TIMESTAMP : result ="datetime"; break;
    	case java.sql.Types.DATE : result ="datetime"; break;
    	default:
    		result = super.getTypeString(type);
		}
	
        return result;
    }
}
