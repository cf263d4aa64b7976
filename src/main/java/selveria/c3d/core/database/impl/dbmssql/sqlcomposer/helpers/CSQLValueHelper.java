/*
 * Writes varchar values as SQL Server Unicode string literals.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

public class CSQLValueHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLValueHelper {

    @Override
    protected void composeVarchar(StringBuffer sb, CSQLVarcharValue sqlValue) {
    	// The N prefix goes directly before the adapter's quoted string, so the literal is read as
    	// nvarchar.
    	sb.append('N');
    	sb.append(((IDBAdapter)dbAdapter.getObject()).quoteString(sqlValue.getValue().toString()));
    }

}
